/*
 * Carries only the line ID, via LineIDEvent, of a reject request.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallRejectUIEvent extends LineIDEvent {

	public CallRejectUIEvent(int lineID) {
		super(lineID);
	}
	
}
