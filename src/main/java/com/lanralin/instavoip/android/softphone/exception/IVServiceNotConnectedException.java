/*
 * Checked exception with no message; its empty constructor implicitly calls super().
 */
package com.lanralin.instavoip.android.softphone.exception;

public class IVServiceNotConnectedException extends Exception {

	private static final long serialVersionUID = -2654102195349858062L;

	public IVServiceNotConnectedException() {
		
	}
}
