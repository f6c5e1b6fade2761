package com.lanralin.instavoip.android.softphone.settings.preferences.codecs;

/**
 * Define type of codec list
 *
 */
public enum CodecType {
	/**
	 * Each constant names its own codec list: mobile data or Wi-Fi.
	 */
	MOBILE, WIFI;
}
