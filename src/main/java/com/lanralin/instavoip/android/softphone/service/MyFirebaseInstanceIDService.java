/*
 * Saves each refreshed Firebase token under "firebase_id" in the default shared preferences and
 * registers it with the app server on a background thread. The instance method sends the fresh
 * token directly, while the static overload reads the saved one back, so it can run later from any
 * context. Both build the request body with setupAddl and skip the server call when it returns an
 * empty string.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;

/**
 * Stores refreshed Firebase instance ID tokens and registers them with the server for push.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Store to prefs for later consumption
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply writes in the background; the static sendRegistrationToServer reads this same key.
        defaultSharedPreferences.edit().putString("firebase_id", refreshedToken).apply();

        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(refreshedToken);
    }

    public void sendRegistrationToServer(final String token) {

        // Keeps the server call off the calling thread; each call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String addl = setupAddl(token);
                if (!addl.equals("")) {
                    Log.d(TAG, "Registering device token with server");
                    SNAPApplication.getApiData("push", "create", addl);
                }
            }
        }).start();
    }

    // Registers the token stored in the preferences
    public static void sendRegistrationToServer(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to an empty string when no token was saved, which setupAddl treats as nothing
        // to send.
        final String token = preferences.getString("firebase_id", "");

        new Thread(new Runnable() {
            @Override
            public void run() {

                String addl = setupAddl(token);
                if (!addl.equals("")) {
                    Log.d(TAG, "Registering device token with server");
                    SNAPApplication.getApiJSONObjectData("push", "create", addl);
                }
            }
        }).start();

    }

    private static String setupAddl(String token) {

        String addl = "";

        // Returns an empty string when the token or signed-in user is missing, or when the user's
        // AOR name or domain is empty; callers take that as "do not register".
        if (token == null || token.equals("") || User.user == null ||"".equals(User.user.getAorUsername()) || "".equals(User.user.getAorDomainName())) {
            return addl;
        }

        // For example, user "100" at domain "pbx" gives "sip:100@pbx"; the values are joined
        // without URL encoding.
        String device = "sip:" + User.user.getAorUsername() + "@" + User.user.getAorDomainName();
        addl = "device=" + device + "&user=" + User.getExtension() + "&domain=" + User.getDomain() + "&device_token=" + token + "&network=firebase";

        return addl;

    }


}
