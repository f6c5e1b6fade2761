/*
 * Reports whether a Bluetooth headset is connected. Constructing one also writes that state into
 * the static BluetoothHeadsetUtils.bluetoothHeadsetConnected flag, so shared state changes as soon
 * as the event is created.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.BluetoothHeadsetUtils;

public class BluetoothHeadsetEvent 
{
	private static final String TAG = "BluetoothHeadsetEvent";

	
	private boolean mConnected = false;
	
	public BluetoothHeadsetEvent(boolean connected)
	{
		if(connected)
			BluetoothHeadsetUtils.bluetoothHeadsetConnected = true;
		else
			BluetoothHeadsetUtils.bluetoothHeadsetConnected = false;
		
		this.mConnected = connected;
	}	
	
	public boolean isConnected()
	{
		return mConnected;
	}
}
