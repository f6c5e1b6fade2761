/*
 * Carries the selected audio output mode. It is set once at construction and read through
 * getOutputMode.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.IVService;

public class AudioOutputChangeEvent {
	IVService.AudioOutputModes outputMode;
	
	
	public AudioOutputChangeEvent(IVService.AudioOutputModes mode)
	{
		this.outputMode = mode;
	}
	
	public IVService.AudioOutputModes getOutputMode()
	{
		return this.outputMode;
	}

}
