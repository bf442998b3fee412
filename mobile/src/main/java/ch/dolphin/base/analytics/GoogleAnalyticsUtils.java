/*
 * Wraps a category, action and value into a Google Analytics event hit and sends it with the
 * controller's tracker.
 */
package ch.dolphin.base.analytics;

import com.google.android.gms.analytics.HitBuilders;

public class GoogleAnalyticsUtils {
    /**
     * Sends an event through the tracker set in GoogleAnalyticsController.
     */
    public static void hitEvent(String category, String action, long value) {
        // The tracker is looked up on every call.
        GoogleAnalyticsController.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(value)
                .build());
    }
}
