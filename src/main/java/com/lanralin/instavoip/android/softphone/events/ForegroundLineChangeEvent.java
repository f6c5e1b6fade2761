/*
 * Signals which line ID became the foreground line, storing it through LineIDEvent.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.events.ui.LineIDEvent;

public class ForegroundLineChangeEvent extends LineIDEvent
{
	public ForegroundLineChangeEvent(int lineID) 
	{
		super(lineID);
	}
}
