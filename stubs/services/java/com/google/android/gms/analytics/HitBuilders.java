// Stand-in for Google Analytics (com.google.android.gms.analytics; its implementation,
// play-services-analytics-impl, is not served by the registry). Analytics is a service that is not
// rebuilt: nothing is sent anywhere, hits stay in the Tracker.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hit maps handed to {@link Tracker#send(Map)}.
 */
public class HitBuilders {

    /** Key of the hit type: {@link #SCREEN_VIEW} or {@link #EVENT}. */
    public static final String HIT_TYPE = "hitType";
    public static final String SCREEN_VIEW = "screenview";
    public static final String EVENT = "event";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(HIT_TYPE, SCREEN_VIEW);
            return hit;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put(HIT_TYPE, EVENT);
        }

        public EventBuilder setCategory(String category) {
            hit.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put(ACTION, action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
