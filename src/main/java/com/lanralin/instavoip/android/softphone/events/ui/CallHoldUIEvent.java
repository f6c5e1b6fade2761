/*
 * Pairs a line ID with the hold status to apply. The false default is always replaced by the
 * constructor argument.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallHoldUIEvent extends LineIDEvent {
	boolean holdStatus = false;
		
		public CallHoldUIEvent(int lineID, boolean holdStatus) {
			super(lineID);
			this.holdStatus = holdStatus;
		}
		
		public boolean getHoldStatus() {
			return holdStatus;
		}
		

}
