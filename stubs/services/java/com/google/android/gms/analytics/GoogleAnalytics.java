// Stand-in for Google Analytics (com.google.android.gms.analytics; its implementation,
// play-services-analytics-impl, is not served by the registry). Analytics is a service that is not
// rebuilt: nothing is sent anywhere, hits stay in the Tracker.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers; one instance per process.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * @param configResId the tracker's configuration resource (not read: nothing is configured)
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
