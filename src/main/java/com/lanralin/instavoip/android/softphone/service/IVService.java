/*
 * Android service that owns the process-wide InstavoipManager and the call audio setup. onCreate
 * builds the audio manager, an optional MediaSession, a connectivity receiver, the manager and
 * DeviceRingtone, then registers with EventBus. onStartCommand promotes the service to the
 * foreground and creates the Bluetooth helper. Call status events handled on the main thread
 * reject calls or launch CallActivity and turn headset-button capture on or off. UI events switch
 * between handset, speaker and Bluetooth output through setAudioOutputMode, which posts
 * AudioOutputChangeEvent. Bound clients reach the instance through IVServiceBinder, and other
 * classes reach the manager through the static getInstavoipMgr.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.AudioOutputChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallAnswerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallRejectUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallSpeakerUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.MediaButtonHeadsetHookPressUIEvent;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.garnelio.service.NotificationIntent;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class IVService extends Service {

    private static final String TAG = "IV_Service";

    public static final String IV_SERVICE = "com.G12communications.G12Mobility.ivService";

    /**
     * Notification id passed to startForeground in onStartCommand.
     */
    public static final int fgServiceID = 72521;
    private AudioManager audioMgr = null;
    private ConnectionMonitor mConnectionMonitor = null;
    /**
     * Static and volatile so getInstavoipMgr can be called from other classes and threads; it
     * stays null if construction in onCreate throws.
     */
    private static volatile InstavoipManager instavoipManager;
    private final IBinder mBinder = new IVServiceBinder();
    /**
     * Raised in onBind and onRebind and lowered in onUnbind; the count is not read anywhere in
     * this class.
     */
    private int mBoundActivityCount = 0;
    public AudioOutputModes mCurrentOutputMode = AudioOutputModes.Handset;

    /**
     * Created only on API 21 and above, so every use below is behind the same SDK check.
     */
    private static MediaSession mediaSession;



    /**
     * Set before the store is read, so loadAndroidTrustedCAStore runs its body at most once per
     * process, even if loading fails.
     */
    static private boolean mLoadedTrustedCAStore = false;

    /**
     * Created in onStartCommand with a non-null intent, or when Bluetooth output is first selected,
     * and used by Bluetooth output mode and cleanupBluetooth.
     */
    private static BluetoothLocal btL;


    public IVService() {}

    @Override
    public void onCreate() {
        AppLog.i(TAG, "creating IVService.");
        audioMgr = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= 21) {
            mediaSession = new MediaSession(getApplicationContext(), TAG);
        }

        // Runs before instavoipManager is assigned in this onCreate, relying on audioMgr set just
        // above; speakerMode catches and logs any exception.
        speakerMode(false);

        mConnectionMonitor = new ConnectionMonitor();
        registerReceiver(mConnectionMonitor, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        try {
            // If the library fails to start, the error is only logged and creation continues with
            // instavoipManager left as it was.
            instavoipManager = new InstavoipManager(this, audioMgr);
        } catch (Exception e) {
            AppLog.wtf(TAG, "Exception while initializing InstaVoIP library, can't continue", e);
        }

        // The application context is passed so the ringtone singleton does not hold onto this
        // service's context.
        DeviceRingtone.INSTANCE.initialize(getApplicationContext(), this);

        EventBus.getDefault().register(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        mBoundActivityCount += 1;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mBoundActivityCount += 1;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBoundActivityCount -= 1;
        super.onUnbind(intent);
        // Returning true makes Android call onRebind when clients bind again, so the bind count is
        // raised on those binds as well.
        return true;
    }

    /**
     * Returns null until onCreate has built a manager; DeviceRingtone.play calls this without a
     * null check.
     */
    public static InstavoipManager getInstavoipMgr() {
        return instavoipManager;
    }

    public void setRingMode(){
        instavoipManager.setRingMode();
    }

    private void checkAppStatus(int lineId){

        Intent showMain = new Intent(this, CallActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context; the
        // extras tell CallActivity it is an incoming call and which line to show.
        showMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        showMain.putExtra("com.G12communications.G12Mobility.CallActivity.key_call_type", CallActivity.CallActivityType.INCOMING.ordinal());
        showMain.putExtra("com.G12communications.G12Mobility.CallActivity.key_line_id", lineId);

        startActivity(showMain);
    }

    public class IVServiceBinder extends Binder {
        public IVService getService() {
            return IVService.this;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.d(TAG, "Service onDestroy() called");
        unregisterReceiver(mConnectionMonitor);
        Notifications.cleanup();
        EventBus.getDefault().unregister(this);
        if (Build.VERSION.SDK_INT >= 21 && mediaSession != null) {
            mediaSession.release();
        }
        instavoipManager.shutdown();
        AppLog.d(TAG, "Service onDestroy() complete");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        Notifications.cleanup();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.i(TAG, "Starting InstaVoIP service.");
        // A sticky restart delivers a null intent, and then neither startForeground nor the
        // creation of the Bluetooth helper happens here.
        if (intent != null) {
            Context app = getApplicationContext();
            Intent notificationIntent = NotificationIntent.getOngoingNotificationIntent();

            Notification notification = Notifications.INSTANCE.buildNotification(notificationIntent, app, this);
            startForeground(fgServiceID, notification);

            btL = new BluetoothLocal(getApplicationContext());

        }

        // START_STICKY asks Android to recreate the service after it is killed, which is the
        // null-intent case above.
        return START_STICKY;
    }


    public enum AudioOutputModes {
        Handset, Speaker, Bluetooth
    }

    public enum GainType {
        TX,
        RX
    }

    public void resetIVP() {

    }

    public void speakerMode(boolean on) {
        try {
            // The speaker is toggled, and the echo canceller preference reapplied, only when the
            // state actually changes; calling twice with the same value does nothing.
            if( audioMgr.isSpeakerphoneOn() != on ){
                audioMgr.setSpeakerphoneOn(on);
                // Re-apply the echo canceller setting from preferences after switching.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
                instavoipManager.enableEchoCanceller(prefs.getBoolean("echocancellation.enable", false));
            }
        } catch (Exception e) {
            AppLog.w(TAG, "Error getting MainChannel for speakerMode");
        }
    }

    public boolean isSpeakerModeOn() {
        return audioMgr.isSpeakerphoneOn();
    }

    /*
     * Adjusts the volume of the stream type used for call audio.
     */
    public boolean adjustStreamVolume(int direction, int flags) {
        // Adjusts whatever stream the library's device properties report for calls; the result is
        // always true.
        audioMgr.adjustStreamVolume(instavoipManager.getDeviceProperties().getStreamType(), direction, flags);
        return true;
    }

    public void setVolumeControl(Activity activity) {
        // With no manager yet or no line in use, the volume keys control the ring stream; during a
        // call they control the call stream.
        if (instavoipManager == null || instavoipManager.linesInUseCount() <= 0) {
            activity.setVolumeControlStream(AudioManager.STREAM_RING);
        } else {
            activity.setVolumeControlStream(instavoipManager.getDeviceProperties().getStreamType());
        }
    }


    /**
     * 监听 AudioOutputSelectionUIEvent 事件 调用 setAudioOutputMode
     * @param outputMode 新的音频输出模式
     */
    public void setAudioOutputMode(AudioOutputModes outputMode) {

        // 1. 判断参数是否和之前传入的一致，如果一致，跳出改函数
        if (mCurrentOutputMode == outputMode)
            return;

        // 2. 根据参数,修改输出模式
        switch (mCurrentOutputMode) {
            case Bluetooth:
                audioMgr.setBluetoothScoOn(false);
                btL.stop();
                break;
            case Handset:
                // We may not have been in a proper call mode with this so attempt to set to call mode
                audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            case Speaker:
                speakerMode(false);
                break;
            default:
                break;
        }

        // Example Speaker to Bluetooth: speakerMode(false) tears down the old mode, then btL.start
        // and SCO on set up the new one; the same-mode check above means Handset to Handset never
        // reaches here.
        mCurrentOutputMode = outputMode;

        switch (mCurrentOutputMode) {
            case Bluetooth:
                if (btL == null) {
                    btL = new BluetoothLocal(getApplicationContext());
                }
                btL.start();
                audioMgr.setBluetoothScoOn(true);
                break;
            case Handset:
                // We may not have been in a proper call mode with this so attempt to set to call mode
                audioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            case Speaker:
                speakerMode(true);
                break;
            default:
                break;
        }

        // Posted only after a real change, because of the early return when the mode is unchanged.
        EventBus.getDefault().post(new AudioOutputChangeEvent(
                mCurrentOutputMode));
    }

    public void onEventBackgroundThread(AudioOutputSelectionUIEvent ev) {
        setAudioOutputMode(ev.getOutputMode());
    }


    public void onEventBackgroundThread(CallAnswerUIEvent ev) {
        AppLog.d(TAG, "Received CallAnswerUIEvent");
    }

    public void onEventMainThread(CallStatusEvent ev){

        // While the app flags a PSTN call, every call status event triggers a reject for its line,
        // whatever the status.
        if (MainActivityTabbed.onPSTNCall){
            // already on a pstn call, reject new call.
            EventBus.getDefault().post(new CallRejectUIEvent(ev.getLineID()));
        } else if (ev.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {

            // With 3 or more participants already counted, an incoming call is rejected at once;
            // otherwise the call screen opens and headset-button capture is switched on.
            if( instavoipManager.totalParticipants() >= 3 ) {
                EventBus.getDefault().post(new CallRejectUIEvent(ev.getLineID()));
            } else {

                checkAppStatus(ev.getLineID());

                enableDisableHandsetMediaButtons(true);

                // auto answer call
                if (AndroidSoftphone.mAutoAnswerDebugOption) {
                    EventBus.getDefault().post(new CallAnswerUIEvent(ev.getLineID()));
                }

            }

        } else if (ev.getCallStatus() == CallStatusEvent.CallStatus.OUTGOING_RINGBACK) {
            enableDisableHandsetMediaButtons(true);
        } else if (ev.getCallStatus() == CallStatusEvent.CallStatus.IDLE && instavoipManager.linesInUseCount() == 0) {
            enableDisableHandsetMediaButtons(false);
            audioMgr.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void onEventBackgroundThread(CallSpeakerUIEvent ev){
        AppLog.d(TAG, "Received CallSpeakerUIEvent");
        speakerMode(ev.getSpeakerState());
    }

    public void enableDisableHandsetMediaButtons(boolean enable) {

        if(audioMgr != null){

            if (enable) {

                if (Build.VERSION.SDK_INT >= 21) {
                    // Each call installs a new callback, replacing any earlier one on the same
                    // session.
                    mediaSession.setCallback(new MediaSession.Callback(){
                        @Override
                        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                            AppLog.d(TAG, "MediaButtonEvent");
                            String intentAction = mediaButtonIntent.getAction();
                            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {

                                KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                                int keyCode = event.getKeyCode();

                                // Only the first ACTION_DOWN of HEADSETHOOK with no repeats is
                                // forwarded, so one press posts exactly one event and key-up or
                                // held-key repeats are ignored.
                                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                                    EventBus.getDefault().post(new MediaButtonHeadsetHookPressUIEvent(event));
                                }
                            }
                            return super.onMediaButtonEvent(mediaButtonIntent);
                        }
                    });

                    mediaSession.setActive(true);
                    mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

                    // The session reports itself as playing with these actions so the system sends
                    // media button presses to it while a call rings or is active.
                    final android.media.session.PlaybackState state = new android.media.session.PlaybackState.Builder()
                            .setActions(android.media.session.PlaybackState.ACTION_PLAY
                                    | android.media.session.PlaybackState.ACTION_PLAY_PAUSE
                                    | android.media.session.PlaybackState.ACTION_PAUSE
                                    | android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT
                                    | android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS
                                    | android.media.session.PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
                            .setState(android.media.session.PlaybackState.STATE_PLAYING, 0, 1, SystemClock.elapsedRealtime())
                            .build();

                    mediaSession.setPlaybackState(state);
                }else{
                    // Before API 21, a manifest receiver component is registered with AudioManager
                    // instead of a media session.
                    audioMgr.registerMediaButtonEventReceiver(
                            new ComponentName(getPackageName(), RemoteControlReceiver.class.getCanonicalName()));
                }

            } else {
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaSession.setActive(false);
                }else{
                    audioMgr.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), RemoteControlReceiver.class.getName()));
                }
            }
        }
    }

    static public void loadAndroidTrustedCAStore() {
        if (!mLoadedTrustedCAStore) {
            // The flag is set before the attempt, so a failure is not retried on a later call.
            mLoadedTrustedCAStore = true;
            KeyStore ks;
            try {
                ks = KeyStore.getInstance("AndroidCAStore");
                ks.load(null, null);

                // Each certificate's DER encoding is handed to the library one by one; a
                // certificate the library rejects is logged and skipped instead of ending the
                // loop.
                for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {
                    String alias = (String) aliases.nextElement();
                    java.security.cert.X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    try {
                        InstavoipManager.loadRootCertificate(cert.getEncoded());
                    } catch (RuntimeException e) {
                        // Thrown if there's a cert in AndroidCAStore that isn't loadable. Just skip it.
                        Log.w(TAG, "Error loading certificate;");
                    }
                }
            } catch (KeyStoreException e) {
                // No AndroidCAStore supported in this version of Android
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * btL is null until onStartCommand runs with an intent or Bluetooth output is selected. Any
     * exception here, including that null case, is only printed.
     */
    public static void cleanupBluetooth(){
        try {
            btL.cleanup();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
