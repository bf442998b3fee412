package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Analytics' GoogleAnalytics of play-services-analytics, which cannot be had
 * with the Play services used here. It hands out Trackers that keep and log their hits on the
 * device; nothing is sent.
 */
public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics googleAnalytics;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (googleAnalytics == null) {
            googleAnalytics = new GoogleAnalytics();
        }
        return googleAnalytics;
    }

    /**
     * Nothing is dispatched here, so the period is only logged.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        Log.d(TAG, "local dispatch period " + dispatchPeriodInSeconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.d(TAG, "activity start " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.d(TAG, "activity stop " + activity.getClass().getName());
    }
}
