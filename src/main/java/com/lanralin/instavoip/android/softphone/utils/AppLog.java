/*
 * Thin wrapper over android.util.Log that prefixes every tag with "IVA_". The debug methods are
 * empty, so d calls log nothing. The other levels pass their arguments straight through with the
 * prefixed tag.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.util.Log;

/**
 * Custom logger class
 */

public class AppLog {

	private static final String prefix = "IVA_";
	/**
	 * Example: addTag("LineManager") returns "IVA_LineManager".
	 */
	private static String addTag(String tag) { return prefix + tag; }
	
	// debug logging is disabled
	public static void d(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
		Log.e(addTag(tag), msg);
	}

	public static void i(String tag, String msg) {
		Log.i(addTag(tag), msg);
	}

	public static void w(String tag, String msg) {
		Log.w(addTag(tag), msg);
	}

	public static void v(String tag, String msg) {
		Log.v(addTag(tag), msg);
	}

	public static void wtf(String tag, String msg) {
		Log.wtf(addTag(tag), msg);
	}
	
	public static void e(String tag, String msg, Throwable t) {
		Log.e(addTag(tag), msg, t);
	}

	public static void i(String tag, String msg, Throwable t) {
		Log.i(addTag(tag), msg, t);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(addTag(tag), msg, t);
	}

	public static void v(String tag, String msg, Throwable t) {
		Log.v(addTag(tag), msg, t);
	}

	public static void wtf(String tag, String msg, Throwable t) {
		Log.wtf(addTag(tag), msg, t);
	}

	// debug logging is disabled
	public static void d(String tag, String msg, Throwable t) {
	}

	public static void wtf(String tag, Throwable t) {
		Log.wtf(addTag(tag), t);
	}

	/**
	 * Checks the tag exactly as given, without the "IVA_" prefix that the writing methods add.
	 */
	public static boolean isLoggable(String tag, int i) {
		return Log.isLoggable(tag, i);
	}

	/**
	 * No tag is involved here, so no prefix is added.
	 */
	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
	
}
