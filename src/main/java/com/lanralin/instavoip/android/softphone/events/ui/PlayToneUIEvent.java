/*
 * Carries the VoiceEngine.Tone to play, set at construction and returned unchanged by getTone.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.minovex.instavoip.VoiceEngine;

public class PlayToneUIEvent {

    VoiceEngine.Tone tone;

    public PlayToneUIEvent(VoiceEngine.Tone tone) {
        this.tone = tone;
    }

    public VoiceEngine.Tone getTone() {
        return tone;
    }
}
