package com.lanralin.instavoip.android.softphone.events;

/**
 * Used to notify an activity that it needs to hide/show the debug ui elements
 * 
 */
public class ActivityDebugOptionsUIEvent
{
	
	/**
	 * Carries no data. Posting an instance is the whole signal.
	 */
	public ActivityDebugOptionsUIEvent()
	{
		
	}
}
