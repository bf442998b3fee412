/*
 * Exercises TestalarmActivity, which composes a test alarm, in three tests: opened from a device
 * row, with its hidden settings revealed, and started at once with a zero delay. Handed-on alarms
 * are looked up through AlarmController by the ids in the ExtraIDs long array. This way the stored
 * alarm is checked, not just the intent. With the default 5 second delay, the alarm goes through
 * AlarmManager to AlarmBroadcastReceiver and no activity starts. With delay 0, AlarmCenterActivity
 * starts directly and nothing is scheduled.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.module.AlarmBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class TestalarmActivityTest {
    /**
     * Shared so the shadows can read started activities and the alarm manager from the same
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private static String text(TestalarmActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Setting text this way fires the view's text watchers, which is how the button label follows
     * the delay field.
     */
    private static void set(TestalarmActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private Alarm alarm(Intent intent) throws Exception {
        // Returns the first stored alarm among the intent's ids, and throws if none is found.
        return AlarmController.getInstance(app).getAlarms(intent.getLongArrayExtra("ExtraIDs"), null).get(0);
    }

    @Test
    public void testalarmScreen() throws Exception {
        // Long-pressing the test alarm icon on that device row in DeviceListFragmentTest's list
        // opens this screen for the row's device.
        DeviceListFragmentTest.row(DeviceListFragmentTest.openList(), "Test alarm\n+41790000000")
                .findViewById(R.id.ImageViewElementDeviceListTestalarm).performLongClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        TestalarmActivity activity = Robolectric.buildActivity(TestalarmActivity.class, intent).setup().get();
        // Joins the prefilled title, text, confirm and cancel labels and delay with "|" so that
        // one assertion covers them all.
        assertEquals("Test alarm|This is a test alarm. Hold \"Confirm\" to confirm it.|Confirm|Cancel|5",
                text(activity, R.id.EditTextTestalarmTitle) + "|" + text(activity, R.id.EditTextTestalarmText) + "|"
                        + text(activity, R.id.EditTextTestalarmConfirmationText) + "|"
                        + text(activity, R.id.EditTextTestalarmCancelText) + "|" + text(activity, R.id.EditTextTestalarmTimedelay));
        assertEquals("Start test alarm in 5 seconds", text(activity, R.id.ButtonTestalarm));

        // Taken before the click, so the trigger time minus now is about the 5000 ms delay. The
        // 1000 ms tolerance covers the time spent in between.
        long now = System.currentTimeMillis();
        activity.findViewById(R.id.ButtonTestalarm).performClick();
        // The button stays disabled while the scheduled test alarm is pending.
        assertFalse(activity.findViewById(R.id.ButtonTestalarm).isEnabled());
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(5000, scheduled.getTriggerAtMs() - now, 1000);
        // The scheduled PendingIntent's saved intent targets the receiver and carries the alarm
        // ids.
        Intent fire = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fire.getComponent().getClassName());
        // The stored alarm keeps the row's title and number as its trigger, with device type 0.
        assertEquals("Test alarm|0|+41790000000", alarm(fire).getTitle() + "|" + alarm(fire).getDeviceType() + "|" + alarm(fire).getTrigger());
        // Nothing starts before the alarm fires.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void linkTypesAndHiddenSections() {
        // Opened without extras, so the fields hold their defaults.
        TestalarmActivity activity = Robolectric.buildActivity(TestalarmActivity.class).setup().get();
        int[] hidden = {R.id.LinearLayoutTestalarmConfirmationCode, R.id.LinearLayoutTestalarmLink,
                R.id.LinearLayoutTestalarmTrigger, R.id.LinearLayoutTestalarmDeviceType, R.id.LinearLayoutTestalarmTimedelay};
        // Checks the sections before each of five taps on the hidden view. They stay GONE through
        // the first four taps, and the fifth tap reveals them all.
        for (int taps = 0; taps < 5; taps++) {
            for (int id : hidden) {
                assertEquals("after taps: " + taps, View.GONE, activity.findViewById(id).getVisibility());
            }
            activity.findViewById(R.id.ViewTestalarmHidden).performClick();
        }
        for (int id : hidden) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        View linkText = activity.findViewById(R.id.LinearLayoutTestalarmLinkText);
        // Call shows the link text and value rows and fills in a default number. Link switches the
        // value to a default URL, and None hides both rows. isShown also requires every ancestor
        // to be visible.
        activity.findViewById(R.id.RadioButtonTestalarmLinkTypeCall).performClick();
        assertTrue(linkText.isShown() && activity.findViewById(R.id.LinearLayoutTestalarmLinkValue).isShown());
        assertEquals("+41790000000", text(activity, R.id.EditTextTestalarmLinkValue));
        activity.findViewById(R.id.RadioButtonTestalarmLinkTypeLink).performClick();
        assertEquals("https://www.example.com", text(activity, R.id.EditTextTestalarmLinkValue));
        activity.findViewById(R.id.RadioButtonTestalarmLinkTypeNone).performClick();
        assertFalse(linkText.isShown() || activity.findViewById(R.id.LinearLayoutTestalarmLinkValue).isShown());
    }

    @Test
    public void startNowComposesTheAlarm() throws Exception {
        TestalarmActivity activity = Robolectric.buildActivity(TestalarmActivity.class).setup().get();
        set(activity, R.id.EditTextTestalarmTimedelay, "1");
        // A delay of 1 gives the singular label, and an empty field falls back to 5 seconds.
        assertEquals("Start test alarm in 1 second", text(activity, R.id.ButtonTestalarm));
        set(activity, R.id.EditTextTestalarmTimedelay, "");
        assertEquals("Start test alarm in 5 seconds", text(activity, R.id.ButtonTestalarm));
        set(activity, R.id.EditTextTestalarmTimedelay, "0");
        set(activity, R.id.EditTextTestalarmTitle, "Fire");
        set(activity, R.id.EditTextTestalarmConfirmationCode, "42");
        set(activity, R.id.EditTextTestalarmTrigger, "+41791234567");
        activity.findViewById(R.id.RadioButtonTestalarmLinkTypeLink).performClick();
        set(activity, R.id.EditTextTestalarmLinkText, "Plan");
        activity.findViewById(R.id.RadioButtonTestalarmDeviceTypeCall).performClick();
        activity.findViewById(R.id.ButtonTestalarm).performClick();
        // Runs any work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        Alarm alarm = alarm(center);
        // Expected values are device type 1 for the Call device radio, link type 1 for Link, the
        // untouched default URL as link value, and confirmation status 0.
        assertEquals("Fire|42|+41791234567|1|Plan|1|https://www.example.com|0", alarm.getTitle() + "|" + alarm.getConfirmationCode()
                + "|" + alarm.getTrigger() + "|" + alarm.getDeviceType() + "|" + alarm.getLinkText() + "|" + alarm.getLinkType()
                + "|" + alarm.getLinkTypeValue() + "|" + alarm.getConfirmationStatus());
        // Delay 0 schedules nothing.
        assertEquals(null, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
