/*
 * Receives media-button and voice-command broadcasts and forwards a headset hook press to the
 * default EventBus as a MediaButtonHeadsetHookPressUIEvent. Voice-command broadcasts post nothing.
 * AppLog.d is a no-op, so the logging here produces no output.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import de.greenrobot.event.EventBus;

public class RemoteControlReceiver extends BroadcastReceiver {
    public static final String TAG = "RemoteControlReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The constant is on the left of equals, so a broadcast with no action matches neither
        // branch and is ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            String extra = Intent.EXTRA_KEY_EVENT;
            AppLog.d(TAG, "KeyEvent: " + extra);
            KeyEvent event = intent.getParcelableExtra(extra);
            // Only a press of KEYCODE_HEADSETHOOK is forwarded, once per press.
            if (KeyEvent.KEYCODE_MEDIA_PLAY != event.getKeyCode() && KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode()
                    && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                EventBus.getDefault().post(new MediaButtonHeadsetHookPressUIEvent(event));
            }
        } else if (Intent.ACTION_VOICE_COMMAND.equals(intentAction)) {
            String extra = Intent.EXTRA_KEY_EVENT;
            // This log call is the only handling for a voice-command broadcast.
            AppLog.d(TAG, "KeyEvent: " + extra);
        }
    }
}
