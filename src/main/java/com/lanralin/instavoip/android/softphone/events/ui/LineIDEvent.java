package com.lanralin.instavoip.android.softphone.events.ui;

/**
 * @class	LineIDEvent
 * 
 *
 */
public class LineIDEvent {
	/**
	 * Defaults to 0, but the only constructor overwrites it; no range check is made.
	 */
	protected int lineID = 0;
	 
	/**
	 * Superclass for all events that need a lineID to be associated with them 
	 * 
	 * @param 	lineID	The lineID to associate with this event
	 */
	public LineIDEvent(int lineID) {
		this.lineID = lineID;
	}

	/**
	 * Gets the attached lineID 
	 * 
	 * @return	The attached lineID
	 */
	public int getLineID() {
		return lineID;
	}
}
