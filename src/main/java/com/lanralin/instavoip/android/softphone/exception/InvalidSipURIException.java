/*
 * Checked exception carrying no message; only its type signals the failure.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class InvalidSipURIException extends Exception {

	private static final long serialVersionUID = 8843037507051504537L;

	public InvalidSipURIException() {

	}
}
