package com.lanralin.instavoip.android.softphone.events;

/**
 * Used to signal the program to load the new license file
 *
 */
public class LicenseFileUpdateEvent 
{
	/**
	 * No payload. The event type alone tells the listener to reload.
	 */
	public LicenseFileUpdateEvent()
	{
		
	}
}
