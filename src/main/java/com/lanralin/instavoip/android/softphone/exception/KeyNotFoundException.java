/*
 * Checked exception whose message embeds the missing key. For example, key "x" gives "Unable to
 * find data for provided key: x".
 */
package com.lanralin.instavoip.android.softphone.exception;

public class KeyNotFoundException extends Exception {

	private static final long serialVersionUID = -7833352737661629549L;

	public KeyNotFoundException(String key) {
		super("Unable to find data for provided key: " + key);
	}
}
