// Stand-in for Firebase instance id (com.google.firebase.iid): push is a service that is not rebuilt.
// The push host starts this service when the token changes; each start is one token refresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service told of token refreshes: each start runs {@link #onTokenRefresh()}.
 */
public class FirebaseInstanceIdService extends Service {

    /** Called when the token has changed; read it with {@link FirebaseInstanceId#getToken()}. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
