/*
 * Logs in, then waits for the service's foreground notification to show the registered-account
 * text from resources.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.lanralin.instavoip.android.softphone.SoftphoneTestBase;
import com.lanralin.snapmobileandroid.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RegistrationTest extends SoftphoneTestBase {

    @Test
    public void theLoggedInAccountRegistersAndTheNotificationSaysSo() throws Exception {
        login();

        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("notification", () -> {
            Notification n = shadowOf(nm).getNotification(IVService.fgServiceID);
            // String.valueOf turns missing text into "null", so the check stays false until real
            // text arrives.
            return n != null && context.getString(R.string.account_status_registered)
                    .equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }
}
