/*
 * Turns headset, SCO audio and adapter callbacks from BluetoothHeadsetUtils into EventBus events
 * and keeps the inherited connection flags current. Headset and audio changes post sticky
 * BluetoothHeadsetEvents, so late subscribers see the latest state; adapter changes post
 * RequestBluetoothStatus non-sticky.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.events.BluetoothHeadsetEvent;
import com.lanralin.instavoip.android.softphone.events.RequestBluetoothStatus;

import de.greenrobot.event.EventBus;

/**
 * This is a valid extension of the BluetoothHeadsetUtils object.
 *
 * It allows proper event handling via the android BUS.
 */
public class BluetoothLocal extends BluetoothHeadsetUtils {
    private static final String TAG = "BluetoothLocal";

    public BluetoothLocal(Context context){
        super(context);
    }

    @Override
    public void onHeadsetDisconnected() {
        EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(false));
        bluetoothHeadsetConnected = false;
    }

    @Override
    public void onHeadsetConnected() {
        EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(true));
        bluetoothHeadsetConnected = true;
    }

    @Override
    public void onScoAudioDisconnected() {
        // Audio changes are posted only while a headset is known to be connected; the audio flag
        // is updated either way.
        if(bluetoothHeadsetConnected) EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(false));
        bluetoothAudioConnected = false;
    }

    @Override
    public void onScoAudioConnected() {
        if(bluetoothHeadsetConnected) EventBus.getDefault().postSticky(new BluetoothHeadsetEvent(true));
        bluetoothAudioConnected = true;
    }

    @Override
    public void onAdapterChange(int newState) {
        // Off maps to 0 and on to 1. Intermediate states such as turning on or turning off post
        // nothing.
        switch (newState) {
            case BluetoothAdapter.STATE_OFF:
                EventBus.getDefault().post(new RequestBluetoothStatus(0));
                break;
            case BluetoothAdapter.STATE_ON:
                EventBus.getDefault().post(new RequestBluetoothStatus(1));
                break;
        }
    }

}
