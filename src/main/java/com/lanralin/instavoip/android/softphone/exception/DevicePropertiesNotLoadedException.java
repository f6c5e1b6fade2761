/*
 * Unchecked exception, so callers need not declare it; it carries no message.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class DevicePropertiesNotLoadedException extends RuntimeException {
	

	private static final long serialVersionUID = 7317993760334451208L;

	public DevicePropertiesNotLoadedException() {
		super();
	}
}
