/*
 * Checks that a refreshed push token reaches the portal. After a portal login, the instance-id
 * service is started with the token-refresh action. The token must then be stored in the default
 * shared preferences under firebase_id. The portal's push state must also record it for the
 * device, on the firebase network.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanralin.snapmobileandroid.PortalTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A token refresh, delivered by the push host to the manifest's instance-id service, registers
 * the new token for the logged-in user's device with the portal.
 */
public class PushTokenTest extends PortalTestBase {

    @Test
    public void refreshedTokenIsRegisteredWithThePortal() throws Exception {
        grantPermissions();
        logIn(openLogin(), USER, PASSWORD);

        // The intent carries the token-refresh action, the one the instance-id service is started
        // with when the token changes.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("firebase_id", null));
        // The upload to the portal runs in the background, so its push list is polled until an
        // entry shows up.
        waitFor(() -> state("push").length() > 0);
        JSONObject registration = state("push").getJSONObject(0);
        assertEquals(token, registration.getString("device_token"));
        assertEquals("firebase", registration.getString("network"));
        // The device is the logged-in user's SIP address, so the token is bound to that account.
        assertEquals("sip:101m@acme.example", registration.getString("device"));
    }
}
