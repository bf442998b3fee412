package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker of play-services-analytics, which cannot be had with the
 * Play services used here. Sent hits are kept in memory (with the tracking id and the current
 * screen name) and logged; nothing leaves the device.
 */
public class Tracker {
    private final String trackingId;
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * No activity reports reach a tracker here, so the flag is only logged.
     */
    public void enableAutoActivityTracking(boolean enabled) {
        Log.d(GoogleAnalytics.TAG, "auto activity tracking " + enabled);
    }

    /**
     * The screen name goes with every hit sent after this call.
     */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put(HitBuilders.TRACKING_ID, trackingId);
        if (screenName != null) {
            hit.put(HitBuilders.SCREEN_NAME, screenName);
        }
        hits.add(hit);
        Log.d(GoogleAnalytics.TAG, "hit " + hit);
    }

    /**
     * @return the hits sent so far, oldest first
     */
    public List<Map<String, String>> getHits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }
}
