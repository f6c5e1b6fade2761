package com.lanralin.instavoip.android.softphone.events;

/**
 * Signals that the service has stopped.
 *
 */
public class ServiceStoppedEvent {

	/**
	 * No payload. The event type alone reports that the service stopped.
	 */
	public ServiceStoppedEvent()
	{
		
	}

}
