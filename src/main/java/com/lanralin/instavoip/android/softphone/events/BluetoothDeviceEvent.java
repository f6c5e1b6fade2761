/*
 * Wraps a list of Bluetooth device strings. The list passed in is stored as given, replacing the
 * empty default, and getDeviceCount returns its size.
 */
package com.lanralin.instavoip.android.softphone.events;

import java.util.ArrayList;

public class BluetoothDeviceEvent 
{
	private static final String TAG = "BluetoothDeviceEvent";

	
	private ArrayList<String> btDevices = new ArrayList<String>();
	
	public BluetoothDeviceEvent(ArrayList<String> btDevices)
	{
		this.btDevices = btDevices;
	}
	
	public ArrayList<String> getBTDevices()
	{
		return btDevices;
	}
	
	public int getDeviceCount()
	{
		return btDevices.size();
	}
}
