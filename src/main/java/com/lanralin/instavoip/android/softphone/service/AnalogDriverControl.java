/*
 * Declares how the phone line handler starts and stops an analog driver and looks up analog
 * channels by ID.
 */
package com.lanralin.instavoip.android.softphone.service;

import com.minovex.instavoip.ve.AnalogChannel;

/**
 * Control an analog driver
 *
 */
public interface AnalogDriverControl {
    void startAnalogDriver();
    void stopAnalogDriver();
    AnalogChannel getAnalogChannel(short sChannelID);
}
