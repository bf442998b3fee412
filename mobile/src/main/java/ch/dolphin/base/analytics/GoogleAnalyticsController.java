/*
 * Wraps one shared Google Analytics tracker behind a lazily created singleton. setTracker must run
 * before trackScreen, which sends a screen view on that tracker. startActivity and stopActivity
 * forward lifecycle reports only once a tracker exists.
 */
package ch.dolphin.base.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsController {
    private static GoogleAnalyticsController googleAnalyticsController = null;
    private Tracker tracker;

    private GoogleAnalyticsController() {
    }

    public static synchronized GoogleAnalyticsController getInstance() {
        if (googleAnalyticsController == null) {
            googleAnalyticsController = new GoogleAnalyticsController();
        }
        return googleAnalyticsController;
    }

    /**
     * Replaces any earlier tracker. Hits are dispatched locally every 60 seconds, and activity
     * screens are tracked automatically.
     */
    public void setTracker(Context context, String trackingId) {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(context);
        googleAnalytics.setLocalDispatchPeriod(60);
        tracker = googleAnalytics.newTracker(trackingId);
        tracker.enableAutoActivityTracking(true);
    }

    public boolean isDebug() {
        return false;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Reads the tracker without a null check, so setTracker must have been called first. The
     * screen name stays set on the tracker for later hits.
     */
    public void trackScreen(String screenId) {
        Tracker tracker = googleAnalyticsController.getTracker();
        tracker.setScreenName(screenId);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public void startActivity(Activity activity) {
        if (tracker != null) {
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
    }

    public void stopActivity(Activity activity) {
        if (tracker != null) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
    }
}
