/*
 * Checked exception with no message; only the exception type conveys the failure.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class LineNotFoundException extends Exception {
	private static final long serialVersionUID = -1236283385707426241L;

	public LineNotFoundException() {
		super();
	}
}
