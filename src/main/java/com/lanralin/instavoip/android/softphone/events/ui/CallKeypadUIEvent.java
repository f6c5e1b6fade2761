/*
 * Pairs a line ID with a flag saying whether the in-call keypad is enabled, set at construction.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallKeypadUIEvent extends LineIDEvent {
	boolean keypadEnabled = false;
	
	public CallKeypadUIEvent(int lineID, boolean keypadEnabled) {
		super(lineID);
		
		this.keypadEnabled = keypadEnabled;
	}
	
	public boolean getKeypadEnabled() {
		return keypadEnabled;
	}

}
