/*
 * Pairs a line ID with the mute state requested for it. Both values are fixed at construction.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallMuteUIEvent extends LineIDEvent {
	boolean muteState = false;
		
		public CallMuteUIEvent(int lineID, boolean muteState) {
			super(lineID);
			
			this.muteState = muteState;
		}
		
		public boolean getMuteState() {
			return muteState;
		}

}
