/*
 * Wraps the CallStatusEvent of a missed call, exposed both as a public field and through getEvent.
 */
package com.lanralin.instavoip.android.softphone.events;

/**
 * Represents a missed call event.
 *
 */
public class MissedCallEvent
{
	public CallStatusEvent mEvent;

	public MissedCallEvent(CallStatusEvent event)
	{
		mEvent = event;
	}

	public CallStatusEvent getEvent()
	{
		return mEvent;
	}
}
