/*
 * Database record matched case-insensitively on model; its product field names a Product entry.
 */
package com.lanralin.instavoip.android.softphone.devices;

public class Device extends DeviceProperties
{
	public String manufacturer;

	public String product;

	public String model;
}
