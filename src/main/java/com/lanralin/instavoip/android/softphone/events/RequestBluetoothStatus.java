/*
 * Carries a requested Bluetooth status as an int. isBluetoothOn is true only for
 * BLUETOOTH_STATUS_ON, so any other value, including unknown ones, reads as off.
 */
package com.lanralin.instavoip.android.softphone.events;

public class RequestBluetoothStatus 
{
	public static final int BLUETOOTH_STATUS_ON = 1;
	public static final int BLUETOOTH_STATUS_OFF = 0;
	
	private int mBluetoothStatus = BLUETOOTH_STATUS_OFF;
	
	public RequestBluetoothStatus(int status)
	{
		mBluetoothStatus = status;
	}
	
	public int getBluetoothStatus()
	{
		return mBluetoothStatus;
	}
	
	public boolean isBluetoothOn()
	{
		if (mBluetoothStatus == BLUETOOTH_STATUS_ON)
			return true;

		return false;
	}
}
