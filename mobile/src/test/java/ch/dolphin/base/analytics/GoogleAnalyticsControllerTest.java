/*
 * Checks the hits that reach the analytics tracker. Building IntroActivity must record a screen
 * view with the activity's class name and the configured tracking id. A call from a stored
 * call-type device must then record two events. last reads the newest hits from the tracker, in
 * the order they were recorded.
 */
package ch.dolphin.base.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.HitBuilders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.DeviceListFragmentTest;
import ch.dolphin.alarm.IntroActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.Device;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** The tracker set at start gets each resumed screen and the call alarm's events. */
    @Test
    public void screensAndCallAlarmReachTheTrackerSetAtStart() throws Exception {
        Robolectric.buildActivity(IntroActivity.class).setup();
        // The most recent hit is expected to be the intro screen's view.
        Map<String, String> screen = last(1).get(0);
        assertEquals("appview", screen.get(HitBuilders.HIT_TYPE));
        assertEquals(IntroActivity.class.getName(), screen.get(HitBuilders.SCREEN_NAME));
        assertEquals(app.getString(R.string.api_code_google_analytics), screen.get(HitBuilders.TRACKING_ID));

        // A call-type device is stored first so the ringing call below comes from a known number.
        DeviceListFragmentTest.store("", "+41791234567", Device.TYPE_CALL, Device.STATUS_ACTIV);
        // After this broadcast is handled, the shadow TelephonyManager is expected to hold a
        // listener, which the test then drives directly.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The platform passes "" as the number off hook; the shadow's setCallState would pass null.
        PhoneStateListener calls = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener();
        // Ringing with the device's number, then going off hook, should each record one event with
        // action Call; the first is expected in category Messages.
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "+41791234567");
        calls.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        List<Map<String, String>> events = last(2);
        assertEquals("Messages", events.get(0).get(HitBuilders.CATEGORY));
        assertEquals("Call", events.get(0).get(HitBuilders.ACTION));
        assertEquals("Call", events.get(1).get(HitBuilders.ACTION));
        assertEquals("event", events.get(1).get(HitBuilders.HIT_TYPE));
    }

    /**
     * Returns the last count hits in recording order; with fewer hits the start index goes
     * negative and subList throws.
     */
    private static List<Map<String, String>> last(int count) {
        List<Map<String, String>> hits = GoogleAnalyticsController.getInstance().getTracker().getHits();
        return hits.subList(hits.size() - count, hits.size());
    }
}
