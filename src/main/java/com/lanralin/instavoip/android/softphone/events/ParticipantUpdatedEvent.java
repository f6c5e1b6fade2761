package com.lanralin.instavoip.android.softphone.events;

/**
 * Used whenever participants are updated.
 *
 */
public class ParticipantUpdatedEvent{
	/**
	 * Carries no data about which participants changed or how.
	 */
	public ParticipantUpdatedEvent()
	{
		
	}
}
