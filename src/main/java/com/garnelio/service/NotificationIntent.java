/*
 * Builds the Intent that an ongoing notification uses to bring the user back to the main tabbed
 * activity.
 */
package com.garnelio.service;

import android.content.Context;
import android.content.Intent;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;

public class NotificationIntent {
    public static Intent getOngoingNotificationIntent(){
        // The context comes from the application's static accessor rather than from a caller, so
        // this method needs no arguments.
        final Context aContext = AndroidSoftphone.getAndriodSoftphoneContext();

        Intent notificationIntent = new Intent(aContext, MainActivityTabbed.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required when the intent is started outside an Activity context. SINGLE_TOP
        // reuses the activity if it is already on top instead of stacking a second copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return notificationIntent;
    }
}
