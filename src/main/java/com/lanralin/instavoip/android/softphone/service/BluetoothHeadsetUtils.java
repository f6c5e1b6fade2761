/*
 * Tracks Bluetooth headset, SCO audio and adapter state by registering one broadcast receiver and
 * a headset profile proxy, and turns each change into one of five abstract callbacks. The
 * constructor starts listening at once. cleanup() unregisters the receiver and closes the proxy,
 * and a later start() registers both again, with mListening guarding against double registration.
 * The static flags are shared by all instances. start() reads bluetoothHeadsetConnected, which
 * nothing in this class sets, so SCO opens only after other code sets it true.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

/**
 * Follows the Bluetooth headset, its SCO audio link and the adapter, and reports each change to
 * the subclass. start()/stop() open and close the SCO link for call audio; cleanup() stops
 * listening, and start() listens again.
 */
public abstract class BluetoothHeadsetUtils {
    private static final String TAG = "BluetoothHeadsetUtils";

    /**
     * Read by start() but never written in this class.
     */
    public static boolean bluetoothHeadsetConnected = false;
    protected static boolean bluetoothAudioConnected = false;

    /**
     * The application context is kept so the registered receiver is not tied to the lifetime of
     * the caller's context.
     */
    private final Context mContext;
    private final AudioManager mAudioManager;
    private BluetoothHeadset mHeadset;
    /**
     * True between listen() and cleanup(). Registering the receiver twice would deliver each
     * broadcast twice. Unregistering one that is not registered throws IllegalArgumentException,
     * so both paths check this flag.
     */
    private boolean mListening = false;

    public BluetoothHeadsetUtils(Context context) {
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        listen();
    }

    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens the SCO audio link; false without an enabled adapter and a connected headset.
     */
    public boolean start() {
        // Re-registers only if cleanup() ran earlier; otherwise listen() returns at once.
        listen();
        if (!isBluetoothAdapterEnabled() || !bluetoothHeadsetConnected) {
            return false;
        }
        // SCO starts asynchronously, so true means only that it was requested. onScoAudioConnected
        // follows when the link is actually up.
        mAudioManager.startBluetoothSco();
        return true;
    }

    public void stop() {
        mAudioManager.stopBluetoothSco();
    }

    public void cleanup() {
        stop();
        if (mListening) {
            mListening = false;
            mContext.unregisterReceiver(mReceiver);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && mHeadset != null) {
                // Releases the proxy obtained in listen(); mHeadset is still null if the service
                // never connected, and then there is nothing to close.
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            }
            mHeadset = null;
        }
    }

    private void listen() {
        if (mListening) {
            return;
        }
        mListening = true;
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                // The proxy arrives later through mProfileListener, and mHeadset stays null until
                // then.
                adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
            } catch (SecurityException e) {
                AppLog.w(TAG, "No permission to read the Bluetooth headset");
            }
        }
    }

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            mHeadset = (BluetoothHeadset) proxy;
            try {
                // A headset already connected before listening began sends no connection
                // broadcast, so this check reports it.
                if (!mHeadset.getConnectedDevices().isEmpty()) {
                    onHeadsetConnected();
                }
            } catch (SecurityException e) {
                AppLog.w(TAG, "No permission to read the Bluetooth headset");
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            mHeadset = null;
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // Intermediate states such as connecting and disconnecting match neither branch
                // and are ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    onHeadsetConnected();
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    onHeadsetDisconnected();
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra reads as disconnected. Intermediate SCO states fall through both
                // branches.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    onScoAudioConnected();
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    onScoAudioDisconnected();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Passes the raw adapter state, or BluetoothAdapter.ERROR when the extra is
                // missing.
                onAdapterChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
            }
        }
    };

    public abstract void onHeadsetConnected();

    public abstract void onHeadsetDisconnected();

    public abstract void onScoAudioConnected();

    public abstract void onScoAudioDisconnected();

    public abstract void onAdapterChange(int newState);
}
