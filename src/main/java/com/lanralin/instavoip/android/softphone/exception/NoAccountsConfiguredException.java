/*
 * Checked exception raised without a message; callers distinguish it purely by type.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class NoAccountsConfiguredException extends Exception {

	private static final long serialVersionUID = -7873172714486250254L;

	public NoAccountsConfiguredException() {
		super();
	}
}
