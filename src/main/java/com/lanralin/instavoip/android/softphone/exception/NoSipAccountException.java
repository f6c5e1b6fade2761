/*
 * Checked exception without message or cause; its type alone identifies the condition.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class NoSipAccountException extends Exception {


	private static final long serialVersionUID = -8948009116781733314L;

	public NoSipAccountException() {
		super();
	}
}
