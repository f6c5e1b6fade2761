// Stand-in for Google Analytics (com.google.android.gms.analytics; its implementation,
// play-services-analytics-impl, is not served by the registry). Analytics is a service that is not
// rebuilt: nothing is sent anywhere, hits stay in the Tracker.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit it is sent, each with the screen name set at the time.
 */
public class Tracker {

    /** Key of the screen name in a kept hit. */
    public static final String SCREEN_NAME = "screenName";

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<>(hit);
        if (screenName != null) {
            kept.put(SCREEN_NAME, screenName);
        }
        hits.add(kept);
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}
