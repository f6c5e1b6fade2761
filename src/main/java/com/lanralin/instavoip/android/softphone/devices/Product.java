/*
 * Database record found by name from the matched Device's product field.
 */
package com.lanralin.instavoip.android.softphone.devices;

public class Product extends DeviceProperties
{
	public String name;
	public String manufacturer;
}
