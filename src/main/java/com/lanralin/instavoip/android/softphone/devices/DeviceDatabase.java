package com.lanralin.instavoip.android.softphone.devices;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.exception.DevicePropertiesNotLoadedException;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The lists are filled by Gson from the raw devicedatabase resource. The resolved result is cached
 * in the static currentDevice.
 */
public class DeviceDatabase
{
	public static final String TAG = "DeviceDatabase";
	public ArrayList<Manufacturer> manufacturerList = new ArrayList<Manufacturer>();
	public ArrayList<Product> productList = new ArrayList<Product>();
	public ArrayList<Device> deviceList = new ArrayList<Device>();
	public static DeviceProperties currentDevice;
	
	public static DeviceDatabase loadProperties(Context context) 
	{
		DeviceDatabase result = new DeviceDatabase();
		InputStream inputStream = null;
		try 
		{
			inputStream = context.getResources().openRawResource(R.raw.devicedatabase);
			String jsonText;
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			jsonText = new String(buffer);
			Gson gson = new Gson();
			result = gson.fromJson(jsonText, DeviceDatabase.class);
		} 
		catch (IOException e) 
		{
			// Callers get null when the resource cannot be read, so they must check for it.
			result = null;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return result;
	}

	public synchronized DeviceProperties getDeviceProperties()
	{
		if ( (deviceList == null) )
		{
			throw new DevicePropertiesNotLoadedException();
		}
		// currentDevice is static, so once resolved it is returned for the rest of the process,
		// whichever instance is asked.
		if (currentDevice!=null)
			return currentDevice; //Avoid any further processing, we already figured out what to use for this device...
		String model = Build.MODEL,
		manufacturer = Build.MANUFACTURER;

		String productName = "";

		DeviceProperties manufacturerProps = new DeviceProperties();
		DeviceProperties deviceProps = new DeviceProperties();
		DeviceProperties productProps = new DeviceProperties();

		//First check if we can find the manufacturer
		for (Manufacturer o : manufacturerList)
		{
			// The first manufacturer whose name matches, ignoring case, is used.
			if (o.name.compareToIgnoreCase(manufacturer) == 0)
			{
				manufacturerProps = o;				
				break;
			}
		}
		//Now check if we can find the device, which may give us the product name...
		for (Device o : deviceList)
		{
			if (o.model.equalsIgnoreCase(model))
			{
				productName = o.product;
				deviceProps = o;
				break;
			}
		}
		//Now that we have the product name, lets fetch the product and apply it
		if (productName.length() > 0)
		{
			// An empty productName means no device matched, so the product search is skipped.
			// There is no break, so the last matching product wins.
			for (Product o : productList)
			{
				if (o.name.equalsIgnoreCase(productName))
				{
					productProps = o;
				}

			}
		}

		currentDevice = InstavoipManager.getDefaults();
		//Apply the properties we got from the device DB, if we don't have custom properties for this device
		if(!AndroidSoftphone.haveCustomDeviceProperties())
		{
			AppLog.i(TAG, "We don't have local device custom properties, using values from device database, if any...");
			// Start from the defaults, then overlay manufacturer, product and device in that
			// order, so the most specific non-empty value wins. Unmatched levels are blank and
			// change nothing.
			currentDevice.overlay(manufacturerProps);
			currentDevice.overlay(productProps);
			currentDevice.overlay(deviceProps);
		}
		else
		{
			AppLog.i(TAG, "Found local device custom properties, using those values");
		}

		return currentDevice;
	}

}
