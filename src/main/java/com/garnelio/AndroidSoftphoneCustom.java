/*
 * Subclasses the softphone application class, adding nothing to the inherited startup in onCreate.
 */
package com.garnelio;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;

public class AndroidSoftphoneCustom extends AndroidSoftphone {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
