/*
 * Carries only a line ID, inherited from LineIDEvent, for answering.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class CallAnswerUIEvent extends LineIDEvent {

		public CallAnswerUIEvent(int lineID) {
			super(lineID);
		}
		
}
