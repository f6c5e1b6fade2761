/*
 * Carries the audio output mode chosen in the UI, an IVService.AudioOutputModes value stored
 * exactly as given, so it may be null.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.service.IVService;

public class AudioOutputSelectionUIEvent {
	IVService.AudioOutputModes outputMode;
	
	public AudioOutputSelectionUIEvent(IVService.AudioOutputModes outputMode) {
		this.outputMode = outputMode;
	}
	
	public IVService.AudioOutputModes getOutputMode() {
		return outputMode;
	}
}
