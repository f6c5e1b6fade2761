// Stand-in for Firebase instance id (com.google.firebase.iid): push is a service that is not rebuilt,
// and a real token comes only from Google's servers through Play services. This one makes a token
// once per process and keeps it.
package com.google.firebase.iid;

import java.security.SecureRandom;

/**
 * Gives this app instance's push token.
 */
public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * The token, made on first use: 32 random bytes as hex.
     */
    public synchronized String getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            token = sb.toString();
        }
        return token;
    }
}
