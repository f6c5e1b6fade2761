/*
 * Database record matched case-insensitively by name against Build.MANUFACTURER.
 */
package com.lanralin.instavoip.android.softphone.devices;

public class Manufacturer extends DeviceProperties
{
	public String name;
}
