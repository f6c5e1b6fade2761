/*
 * Carries a number for a notification. The no-argument constructor leaves it at -1.
 */
package com.lanralin.instavoip.android.softphone.events;

public class NotificationUpdateNumber 
{
	private int number = -1;
	
	public NotificationUpdateNumber()
	{
		number = -1;
	}
	
	public NotificationUpdateNumber(int num)
	{
		number = num;
	}
	
	public int getNumber()
	{
		return number;
	}
}
