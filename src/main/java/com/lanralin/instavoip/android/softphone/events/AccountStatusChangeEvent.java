/*
 * An immutable report of an account change that holds either a new status or an error. Each
 * constructor sets one of them and leaves the other null, and isError tells which constructor was
 * used.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.minovex.instavoip.callmgr.Account;

public class AccountStatusChangeEvent 
{
	private final int accountID;
	private final Account.Status status;
	private final Account.Error error;
	
	public AccountStatusChangeEvent(int accountID, Account.Status status)
	{
		this.accountID = accountID;
		this.status = status;
		this.error = null;
	}
	
	public AccountStatusChangeEvent(int accountID, Account.Error error)
	{
		this.accountID = accountID;
		this.status = null;
		this.error = error;
	}
	
	public int getAccountID()
	{
		return this.accountID;
	}
	
	public Account.Status getStatus()
	{
		return this.status;
	}
	
	public Account.Error getError()
	{
		return this.error;
	}
	
	public boolean isError()
	{
		return this.error != null;
	}
}
