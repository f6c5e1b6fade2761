/*
 * Unchecked exception with a message. CallTransferUIEvent throws it when the source and
 * destination lines match.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class InvalidTransferException extends RuntimeException {
	private static final long serialVersionUID = 3210129889076966744L;

	public InvalidTransferException (String message) {
		super(message);
	}	
}
