/*
 * Carries only the line ID, via LineIDEvent, of a hangup request.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallHangupUIEvent extends LineIDEvent {

	public CallHangupUIEvent(int lineID) {
		super(lineID);

	}

}
