package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;

/**
 * Event class for ConnectionMonitor
 * Carries the type of network of the device 
 *
 */

public class NetworkTypeChangeEvent 
{
	/**
	 * Holds the type passed at construction. Nothing in this class changes it afterwards.
	 */
	private ConnectionMonitor.NetworkType networkType;
	
	public NetworkTypeChangeEvent(ConnectionMonitor.NetworkType networkType)
	{
		this.networkType = networkType;
	}

	public ConnectionMonitor.NetworkType getNetworkType()
	{
		return networkType;
	}
}
