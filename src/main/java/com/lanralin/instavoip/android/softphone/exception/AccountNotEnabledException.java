/*
 * Checked exception carrying no message or cause; only its type conveys meaning.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class AccountNotEnabledException extends Exception {

	private static final long serialVersionUID = 8915885834945575143L;

	public AccountNotEnabledException() {
		super();
	}
}
