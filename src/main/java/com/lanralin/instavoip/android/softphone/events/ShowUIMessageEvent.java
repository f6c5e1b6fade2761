/*
 * Holds a dialog title and message, each given either as a string resource ID or as a literal
 * string. It resolves them into an AlertDialog.Builder or into strings through a Context. An ID of
 * 0 means no resource was given, so the literal string is used instead.
 */
package com.lanralin.instavoip.android.softphone.events;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Used when you want to prompt the user with a dialogue message.
 *
 */
public class ShowUIMessageEvent
{
	private String message;
	private String title;
	
	private int titleID = 0;
	private int messageID = 0;
	
	public ShowUIMessageEvent(int titleID, int messageID) 
	{
		this.titleID = titleID;
		this.messageID = messageID;
	}

	public ShowUIMessageEvent(int titleID, String message) 
	{
		this.titleID = titleID;
		this.message = message;
	}
	
	public ShowUIMessageEvent(String title, int messageID) 
	{
		this.title = title;
		this.messageID = messageID;
	}	
	
	public ShowUIMessageEvent(String title, String message) 
	{
		this.title = title;
		this.message = message;
	}
	
	public String getMessage() { return message; }
	public String getTitle() { return title; }
	
	public int getTitleID() { return titleID; }
	public int getMessageID() { return messageID; }
	
	/**
	 * Helper function to do the necessary calls to setTitle and setMessage
	 * for a dialog builder 
	 * @param builder
	 */
	public void populateBuilder(AlertDialog.Builder builder)
	{
		// Resource ID 0 selects the string field. When a constructor set a resource ID, the
		// matching string field stays null and is ignored.
		if(titleID == 0)
			builder.setTitle(title);
		else
			builder.setTitle(titleID);
		
		if(messageID == 0)
			builder.setMessage(message);
		else
			builder.setMessage(messageID);
	}
	
	/**
	 * Follows the same rule as populateBuilder: ID 0 returns the stored string, which may be null;
	 * any other ID is looked up in the context's resources.
	 */
	public String getTitle(Context ctx)
	{
		if(this.titleID == 0)
		{
			return this.title;
		}
		else
		{
			return ctx.getResources().getString(titleID);
		}
	}
	
	public String getMessage(Context ctx)
	{
		if(this.messageID == 0)
		{
			return this.message;
		}
		else
		{
			return ctx.getResources().getString(this.messageID);
		}
	}
}
