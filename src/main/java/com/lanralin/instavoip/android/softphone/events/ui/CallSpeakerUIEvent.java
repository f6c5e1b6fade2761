/*
 * Carries the requested speaker on/off state. Unlike the call events around it, it holds no line
 * ID.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallSpeakerUIEvent {
	boolean speakerState = false;
		
		public CallSpeakerUIEvent(boolean speakerState) {	
			this.speakerState = speakerState;
		}
		
		public boolean getSpeakerState() {
			return speakerState;
		}

}
