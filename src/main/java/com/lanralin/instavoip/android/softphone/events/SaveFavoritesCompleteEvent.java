package com.lanralin.instavoip.android.softphone.events;

/**
 * Used when the saving of favorites is complete
 *
 */
public class SaveFavoritesCompleteEvent {

	/**
	 * Carries no result data. It only marks that saving has finished.
	 */
	public SaveFavoritesCompleteEvent()
	{
		
	}
}
