/*
 * Carries the ID of an account to restart, set once at construction.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

public class AccountRestartUIEvent {
	private int accountID;
	
	public AccountRestartUIEvent(int accountID) {
		this.accountID = accountID;
	}
	
	public int getAccountID() {
		return accountID;
	}
}
