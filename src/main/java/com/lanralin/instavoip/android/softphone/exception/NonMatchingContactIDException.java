/*
 * Checked exception whose only constructor takes a detail message describing the mismatch.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class NonMatchingContactIDException extends Exception {

	private static final long serialVersionUID = 265513429675504044L;

	public NonMatchingContactIDException(String detail) {
		super(detail);
	}
}
