/*
 * Checks the ad rows of the intro screen and of the alarm list. Each screen is built with
 * Robolectric, the main looper is drained, and the row is looked up by id. Without package1 the
 * row's first child is expected to be an AdView using the configured ad unit. Once Parcel records
 * package1, building each screen again should leave the row empty.
 */
package ch.dolphin.base.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.IntroActivity;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.atur.R;
import ch.dolphin.shop.Parcel;

@RunWith(RobolectricTestRunner.class)
public class GoogleAdViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** The intro and the alarm list carry a banner in their ad row until package1 is owned. */
    @Test
    public void adRowUntilPackage1() {
        ViewGroup intro = adRow(Robolectric.buildActivity(IntroActivity.class).setup().get(), R.id.LinearLayoutIntroAd);
        assertEquals(app.getString(R.string.api_code_google_ad), ((AdView) intro.getChildAt(0)).getAdUnitId());
        ViewGroup list = adRow(alarmList(), R.id.LinearLayoutAlarmListAd);
        assertEquals(app.getString(R.string.api_code_google_ad), ((AdView) list.getChildAt(0)).getAdUnitId());

        // Ownership is recorded before the screens are built again; the activities built earlier
        // are not checked a second time.
        Parcel.getInstance(app).addPackage("package1");
        assertEquals(0, adRow(Robolectric.buildActivity(IntroActivity.class).setup().get(), R.id.LinearLayoutIntroAd).getChildCount());
        assertEquals(0, adRow(alarmList(), R.id.LinearLayoutAlarmListAd).getChildCount());
    }

    private Activity alarmList() {
        // Category 0 is the same extra the widget's alarm-list icon sends to MainActivity.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ExtraCategory", 0)).setup().get();
    }

    private static ViewGroup adRow(Activity activity, int id) {
        // The looper is drained first so work the activity posted to the main thread has run
        // before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(id);
    }
}
