/*
 * Carries only the line ID, via LineIDEvent, of a line-switch request.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSwitchLinesUIEvent extends LineIDEvent {
	public CallSwitchLinesUIEvent(int lineID) {
		super(lineID);
	}
}
