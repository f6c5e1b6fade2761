package com.lanralin.instavoip.android.softphone.events.ui;

import android.view.KeyEvent;

/**
 * @class	MediaButtonHeadsetHookPressUIEvent
 * 
 * @brief	Wrapper for a headset hook or media button key event.
 * 
 */
public class MediaButtonHeadsetHookPressUIEvent {
	private KeyEvent keyEvent;
	
	public MediaButtonHeadsetHookPressUIEvent(KeyEvent keyEvent) {
		// The KeyEvent reference is stored as given, with no filtering by key code or action.
		this.keyEvent = keyEvent;
	}
	
	public KeyEvent getKeyEvent() {
		return keyEvent;
	}
}
