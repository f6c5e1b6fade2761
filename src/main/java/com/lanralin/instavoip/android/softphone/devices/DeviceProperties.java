package com.lanralin.instavoip.android.softphone.devices;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.lang.reflect.Field;

/**
 * Every field is a string, and an empty value means "not set", so overlay skips it.
 */
public class DeviceProperties
{
	public String driver = "";
	public String samplingRate = "";
	public String echoCanceller = "";
	public String audioSource = "";
	public String streamType = "";
	public String txAudioGain = "";
	public String rxAudioGain = "";

	/**
	 * Overlays the non empty field values of DeviceProperties 'p' over the current instance
	 * @param p
	 */
	public void overlay(DeviceProperties p)
	{		
		try {
			// Only fields declared by the runtime class itself are visited, not inherited ones. A
			// name missing on p is skipped. A non-String field throws ClassCastException, which
			// ends the whole loop.
			for (Field field : this.getClass().getDeclaredFields()) 
			{
				try {
					//Get the corresponding field for the supplied class...
					Field f = p.getClass().getField(field.getName());
					//Fetch the value as string
					String property = (String) f.get(p);
					// null and "" leave the current value in place.
					if(property != null && property.length() > 0)
					{
						field.set(this, property);
					}
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			AppLog.e("DeviceProperties", "Error reflecting class fields for device DB");
		}
	}
}
