/*
 * Reports which kind of network the device can use by asking ConnectivityManager for its Wi-Fi and
 * mobile entries, and prefers Wi-Fi when both are available.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public enum NetworkType {
		WIFI,
		MOBILE,
		NONE
	}

	private static final String TAG = "NetworkUtils";

	public static NetworkType getConnectedNetworkType(Context context){

		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkType networkType = NetworkType.NONE;

		NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// Tests isAvailable, not isConnected, so an available but unconnected Wi-Fi network still
		// wins over mobile; a null entry counts as unavailable.
		if(wifiNetworkInfo != null && wifiNetworkInfo.isAvailable()){
			networkType = NetworkType.WIFI;
			AppLog.d(TAG, "using wifi network");
		}else if(mobileNetworkInfo != null && mobileNetworkInfo.isAvailable()){
			networkType = NetworkType.MOBILE;
			AppLog.d(TAG, "using mobile network");
		}else{
			networkType = NetworkType.NONE;
			AppLog.d(TAG, "network not connected or unknown type");
		}

		return networkType;
	}
}
