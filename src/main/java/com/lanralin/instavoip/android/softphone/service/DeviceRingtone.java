/*
 * Plays the call-related sounds: the device ringtone and vibration for a single incoming call, a
 * repeating call-waiting beep when more than one line is in use, and a country-specific ringback
 * clip while an outgoing call rings. initialize must run first, since it stores the context and
 * audio manager and builds the tone generators and media player. When the device-ringtone
 * preference is on, the instance listens on EventBus, and changeByCallStatus maps call status and
 * UI events to play, startRingback or stop. Ringback and call waiting run on the media player's
 * callbacks and on timer threads, which share count, stopCallWaiting and the timer fields.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.AppConstants;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallHangupUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.SNAPApplication;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The single enum constant is the one process-wide holder of all tone state and the only object
 * this class registers with EventBus.
 */
public enum  DeviceRingtone {

    INSTANCE;

    private static final String TAG = "DeviceRingtone";

    private Ringtone mAndroidRingtone = null;
    private Context mContext = null;
    private AudioManager mAudioManager;
    private IVService mService;
    /**
     * Read once in initialize; it gates EventBus registration, the ringback ToneGenerator created
     * there, and whether play and stopAndroidRingtone touch the Android ringtone at all.
     */
    private boolean usingDeviceRingtones = false;

    private ToneGenerator mRingbackTone = null;
    /**
     * Full-volume generator on the alarm stream, used only for the call-waiting beep; it is
     * created in every initialize, whatever the preference.
     */
    private ToneGenerator tg = null;
    private MediaPlayer mRingback;
    /**
     * Number of extra ringback repeats already played by the current player, reset to 0 for each
     * new player; stopRingback sets it to 4 so the prepared and completion callbacks stop
     * restarting the clip.
     */
    int count = 0;
    /**
     * Read by the call-waiting timer task on its own thread on each tick; when true, the task
     * cancels itself instead of beeping.
     */
    private boolean stopCallWaiting=true;


    public void initialize(Context ctx, IVService svc) {
        mContext = ctx;
        this.mService = svc;

        usingDeviceRingtones = AndroidSoftphone.getBooleanProperty("use_device_ringtone",
                AppConstants.DEFAULT_USE_DEVICE_RINGTONE);

        // Guarding with isRegistered keeps a repeated initialize from registering the same
        // instance twice; with the preference off, none of the onEvent handlers below are ever
        // called.
        if (usingDeviceRingtones && !EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (usingDeviceRingtones) {
            // Any ringer mode other than normal (silent or vibrate) sends the tone to the alarm
            // stream at a lower volume; normal mode uses the voice-call stream.
            if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                mRingbackTone = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
            } else {
                mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
            }
        }

        // Created unconditionally because startCallWaitingTone and stopCallWaitingTone use tg
        // without a null check.
        tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);

        mRingback = new MediaPlayer();
        // Stream choice mirrors the ToneGenerator above; playMediaRingback replaces this player
        // and sets its own stream and volume before any clip plays.
        if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mRingback.setAudioStreamType(AudioManager.STREAM_ALARM);
            mRingback.setVolume(40,40);

        }else{
            mRingback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mRingback.setVolume(75,75);
        }

    }

    public boolean usingDeviceRingtone() {
        return usingDeviceRingtones;
    }

    public void play() {

        // linesInUseCount includes the new incoming line, so a count of 2 means a call is already
        // up and only the call-waiting beep is played, with no ringtone or vibration.
        int activeCallCount = IVService.getInstavoipMgr().linesInUseCount();
        if(activeCallCount > 1){
            startCallWaitingTone();
        }else {

            AndroidSoftphone.androidSoftphone.checkVibratePhone();
            // The null check on mAndroidRingtone makes repeated INCOMING events start the ringtone
            // at most once until stopAndroidRingtone clears it.
            if (usingDeviceRingtones && mAndroidRingtone == null) {
                if (mContext == null) {
                    Log.e(TAG, "Unable to play tone, DeviceRingtone was never initialized");
                    return;
                }
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mAndroidRingtone = RingtoneManager.getRingtone(mContext, soundUri);
                mAndroidRingtone.play();
            }
        }
    }

    public void stopAndroidRingtone() {

        AndroidSoftphone.androidSoftphone.stopVibratePhone();
        // Vibration is stopped even when the device ringtone is off; the field is cleared after a
        // failed stop too, so isPlaying reports false and play can start a fresh ringtone later.
        if (usingDeviceRingtones && mAndroidRingtone != null) {
            try {
                mAndroidRingtone.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "Exception caught trying to stop ringtone", e);
            }
            mAndroidRingtone = null;
        }

    }

    /**
     * Stops all three sound sources, so any ending event can call it no matter which sound is
     * running.
     */
    public void stop() {
        stopAndroidRingtone();
        stopCallWaitingTone();

        stopRingback();
    }

    /**
     * Only tracks the Android ringtone; ringback and the call-waiting beep do not affect the
     * result.
     */
    public boolean isPlaying() {
        return mAndroidRingtone != null;
    }

    public void onEventBackgroundThread(CallTransferUIEvent ev) {
        stop();
    }

    public void onEventBackgroundThread(ForegroundLineChangeEvent ev) {
        // Switching lines replays the new foreground line's status through the same mapping, so,
        // for example, a ringing line brought forward starts the ringtone again.
        changeByCallStatus(mService.getInstavoipMgr().getLineStatus(ev.getLineID()));
    }

    public void onEvent(CallStatusEvent ev) {
        AppLog.d(TAG, "Received call status event");
        changeByCallStatus(ev.getCallStatus());
    }

    /**
     * ACTIVE, HANGUP, IDLE and FAILED all silence everything; INCOMING rings and OUTGOING_RINGBACK
     * starts ringback; any other status leaves sounds unchanged.
     */
    private void changeByCallStatus(CallStatusEvent.CallStatus status) {
        switch (status) {
            case ACTIVE:
            case HANGUP:
            case IDLE:
            case FAILED:
                stop();
                break;
            case INCOMING:
                play();
                break;
            case OUTGOING_RINGBACK:
                startRingback();
                break;
            default:
                break;
        }
    }

    public void onEventBackgroundThread(CallAnswerUIEvent ev) {
        AppLog.d(TAG, "Received CallAnswerUIEvent");
        stop();
    }

    public void onEventBackgroundThread(CallRejectUIEvent ev) {
        AppLog.d(TAG, "received CallRejectUIEvent");
        stop();
    }

    public void onEventBackgroundThread(CallHangupUIEvent ev) {
        AppLog.d(TAG, "received CallHangupUIEvent");
        stop();
    }

    public void startRingback() {
        // Country codes that share one ringback clip; the lookup below upper-cases
        // SNAPApplication.countryCode first, so "fr" becomes "FR" and selects eu_ringback.mp3.
        String[] countriesUsingEURingback = new String[]{"AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GR", "HR", "HU", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK"};
        // The previous generator is released before a new one is built at a higher volume (75 or
        // 85) on the stream that matches the current ringer mode.
        if (mRingbackTone != null) {
            mRingbackTone.release();
        }
        if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_ALARM, 75);
        } else {
            mRingbackTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 85);
        }

        // Matching is case-insensitive: US, then GB/IE/NZ, AU and JP, then the shared list; any
        // code not matched falls back to the US clip.
        if (SNAPApplication.countryCode.equalsIgnoreCase("US")) {
            playMediaRingback("ringbacks/us_ringback.mp3");
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("GB") || SNAPApplication.countryCode.equalsIgnoreCase("IE") || SNAPApplication.countryCode.equalsIgnoreCase("NZ")) {
            playMediaRingback("ringbacks/uk_ringback.mp3");
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("AU")) {
            playMediaRingback("ringbacks/au_ringback.mp3");
        } else if (SNAPApplication.countryCode.equalsIgnoreCase("JP")) {
            playMediaRingback("ringbacks/jp_ringback.mp3");
        } else if (Arrays.asList(countriesUsingEURingback).contains(SNAPApplication.countryCode.toUpperCase())) {
            playMediaRingback("ringbacks/eu_ringback.mp3");
        } else {
            playMediaRingback("ringbacks/us_ringback.mp3");
        }
    }

    private void playMediaRingback(String file) {

        Log.d(TAG, "entered playMediaRingback. #" + count);
        try {

            // Every branch leaves a brand-new player and count at 0; an existing player is
            // released first, and stopped and reset first as well when it is still playing.
            if (mRingback == null) {
                // if object is null
                mRingback = new MediaPlayer();
                count = 0;
                Log.d(TAG, "\tmRingback was null. new player made. #" + count);

            } else if(mRingback.isPlaying() ) {
                // if object is playing

                mRingback.stop();
                mRingback.reset();
                mRingback.release();
                mRingback = new MediaPlayer();
                count = 0;
                Log.d(TAG, "\tmRingback was playing. old player stopped and new player made. #" + count);

            }else{
                // if object is neither null nor playing

                Log.d(TAG, "\tmRingback was not playing. new player made. #" + count);
                mRingback.release();
                mRingback = new MediaPlayer();
                count = 0;
            }

        } catch (Exception e) {
            Log.w(TAG, "\tfailed to create new mediaplayer.");
            e.printStackTrace();
        }

        try {

            // Both ringer modes route ringback to the voice-call stream in call mode. Only the
            // volume differs (0.7 versus 1.0).
            if (mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                mRingback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mRingback.setVolume(0.7f,0.7f);
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }else{
                mRingback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mRingback.setVolume(1.0f,1.0f);
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            // The asset descriptor can be closed as soon as setDataSource returns, because only
            // its file descriptor, offset and length are handed over.
            AssetFileDescriptor descriptor = mContext.getAssets().openFd(file);
            mRingback.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            mRingback.setLooping(false);
            // prepareAsync returns at once; playback begins later in the OnPreparedListener set
            // below.
            mRingback.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The prepared callback starts playback only while count < 3, so once stopRingback has set
        // count to 4, a prepare that finishes later stays silent.
        mRingback.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "mRingback onPrepared called, count: " + count);
                if (count < 3) {
                    Log.d(TAG, "\tmRingback count < 3, playing.");
                    mediaPlayer.start();
                }else {
                    Log.d(TAG, "\tmRingback count > 3, not playing.");
                }
            }
        });

        mRingback.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                Log.d(TAG, "mRingback onError called. Error: " + i + " type: " + i1);

                // Returning false tells MediaPlayer the error was not handled, so the completion
                // listener runs next and may seek and restart the clip.
                return false;
            }
        });

        mRingback.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            int maxCount = 3;

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(TAG, "mRingback onCompletion called. Count #" + count);
                // Trace for a new player: completions at count 0, 1 and 2 each raise count and
                // restart, and the completion at 3 stops, so the clip plays four times in all.
                if (count < maxCount) {
                    count++;

                    try {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    mediaPlayer.stop();
                }
            }
        });

    }

    public void stopRingback(){

        Log.d(TAG, "mRingback stopRingback called. #" + count);

        // 4 is above both thresholds (3 in onPrepared and maxCount), so any callback still pending
        // for this player will neither start nor loop.
        count = 4;

        if (mRingbackTone != null) {
            mRingbackTone.stopTone();
        }

        try {
            // Only a playing player is stopped, released and set to null; the next
            // playMediaRingback then takes its null branch and builds a new one.
            if (mRingback != null && mRingback.isPlaying()) {
                Log.d(TAG, "\tmRingback was found. stopping. #" + count);
                mRingback.stop();
                mRingback.reset();
                mRingback.release();
                mRingback = null;
            }else{
                Log.w(TAG, "\tmRingback was NOT found. unable to stop tone. #" + count);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    Timer callWaitingTimer;
    TimerTask callWaitingTimerTask;

    public void startCallWaitingTone(){

        // The flag is cleared before the new task is scheduled, so its first tick beeps instead of
        // cancelling itself.
        stopCallWaiting = false;

        // calls automatically at constant time interval.
        if (callWaitingTimer != null) {
            callWaitingTimer.cancel();
        }
        // A daemon timer thread does not keep the process alive; any earlier timer is cancelled
        // first so that at most one beep schedule runs.
        callWaitingTimer = new Timer("MetronomeTimer", /* isDaemon */ true);
        callWaitingTimerTask = new TimerTask() {
            @Override
            public void run() {
                if(stopCallWaiting){
                    cancel();
                }else{
                    tg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                }
            }
        };

        // The first beep comes after 100 ms and repeats every 5 s, so there are six beeps (at 0.1
        // s, 5.1 s and so on up to 25.1 s) before the 30 s cutoff.
        callWaitingTimer.scheduleAtFixedRate(callWaitingTimerTask, 100,  5000);

        // called once to stop tone after 30 seconds
        final Timer timer = callWaitingTimer;
        final TimerTask task = callWaitingTimerTask;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(30000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The tone is stopped only if no newer startCallWaitingTone has replaced the
                // timer; this timer and task are cancelled either way.
                if (timer == callWaitingTimer) {
                    tg.stopTone();
                }
                task.cancel();
                timer.cancel();

            }
        }).start();

    }

    public void stopCallWaitingTone(){

        // Set before cancelling, so a tick already running on the timer thread cancels itself
        // instead of starting another beep.
        stopCallWaiting = true;

        tg.stopTone();

        if(callWaitingTimerTask != null){
            callWaitingTimerTask.cancel();
        }
        if(callWaitingTimer != null) {
            callWaitingTimer.cancel();
        }
    }

}
