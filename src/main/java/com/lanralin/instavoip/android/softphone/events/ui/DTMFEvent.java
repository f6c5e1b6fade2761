/*
 * Carries one dial-pad key pressed in DTMF mode. The one-argument constructor sets both flags
 * false. The three-argument form lets the sender mark the event for duration tracking and say
 * whether it is a button-down.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.dialpad.DialPadEnums;

/**
 * @class	DTMFEvent
 * 
 * @brief	UI Event for DTMF mode button presses
 * 
 *
 */
public class DTMFEvent {
	private DialPadEnums keyPressed;

	private boolean trackDuration = false;
	private boolean buttonDown = false;

	public DTMFEvent(DialPadEnums keyPressed) {
		this.keyPressed = keyPressed;
		this.trackDuration = false;
		this.buttonDown = false;
	}

	public DTMFEvent(DialPadEnums keyPressed, boolean trackDuration, boolean buttonDown) {
		this.keyPressed = keyPressed;
		this.trackDuration = trackDuration;
		this.buttonDown = buttonDown;
	}

	public DialPadEnums getKeyPressed() {
		return keyPressed;
	}

	public boolean isTrackDuration() {
		return trackDuration;
	}

	public boolean isButtonDown() {
		return buttonDown;
	}
}
