package com.lanralin.instavoip.android.softphone.events;

/**
 * Represents an event generated to indicate to subscribing objects that the ivservice has
 * connected/disconnected
 *
 */
public class ServiceConnectedEvent
{
	/**
	 * One class signals both connect and disconnect, so subscribers must check isConnected.
	 */
	private boolean mServiceConnected = false;

	public ServiceConnectedEvent(boolean connected)
	{
		mServiceConnected = connected;
	}

	public boolean isConnected()
	{
		return mServiceConnected;
	}
}
