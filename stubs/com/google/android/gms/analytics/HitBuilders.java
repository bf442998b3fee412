/*
 * Builds the hit maps a Tracker copies, with keys such as "hitType" and "category", while the
 * library's builders use measurement-protocol keys such as "&t" and "&ec".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders of play-services-analytics, which cannot be had with
 * the Play services used here. The builders make the parameter maps a Tracker keeps.
 */
public class HitBuilders {
    public static final String HIT_TYPE = "hitType";
    public static final String TRACKING_ID = "trackingId";
    public static final String SCREEN_NAME = "screenName";
    public static final String CATEGORY = "category";
    public static final String ACTION = "action";
    public static final String VALUE = "value";

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /**
     * A screen view.
     */
    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set(HIT_TYPE, "appview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set(HIT_TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            return set(CATEGORY, category);
        }

        public EventBuilder setAction(String action) {
            return set(ACTION, action);
        }

        public EventBuilder setValue(long value) {
            return set(VALUE, String.valueOf(value));
        }
    }
}
