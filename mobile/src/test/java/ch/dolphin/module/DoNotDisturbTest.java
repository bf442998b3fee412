/*
 * Tests the do-not-disturb period. start posts ongoing notification 3 and schedules
 * DoNotDisturbIntentService for the end time. SMS alarms that arrive during the period are stored
 * unconfirmed without opening any screen. When the service ends the period, it opens the alarm
 * center with those alarms, tells the listener, sets the stored duration to 0 and removes the
 * notification. The last two tests cover the remaining-time arithmetic from a stored start time
 * and the fixed list of allowed durations.
 */
package ch.dolphin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.alarm.DeviceListFragmentTest;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Device;

@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DoNotDisturb doNotDisturb = DoNotDisturb.getInstance(app);
    /**
     * Records listener callbacks in the order they arrive, so tests can check whether a countdown
     * ticked or finished.
     */
    private final List<String> heard = new ArrayList<>();
    private final DoNotDisturb.OnDoNotDisturbListener listener = new DoNotDisturb.OnDoNotDisturbListener() {
        @Override public void onTimeChange(int remainingTimeInSeconds) { heard.add("tick"); }
        @Override public void onTimeFinished() { heard.add("finished"); }
    };

    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void startSilencesIncomingAlarmsUntilTheServiceEndsIt() throws Exception {
        // An active SMS device, so an SMS from this number is taken as an alarm.
        DeviceListFragmentTest.store("", "+41791234567", Device.TYPE_SMS, Device.STATUS_ACTIV);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(doNotDisturb.saveTimeToPreferences("900"));
        long before = System.currentTimeMillis();
        doNotDisturb.start();
        Notification notification = shadowOf(notifications).getNotification(3);
        // An ongoing notification cannot be swiped away while the period runs.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent settings = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(3, settings.getIntExtra("ExtraCategory", -1));
        ShadowAlarmManager.ScheduledAlarm end = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent service = shadowOf(end.operation).getSavedIntent();
        assertEquals(DoNotDisturbIntentService.class.getName(), service.getComponent().getClassName());
        // The end time is the start plus 900 s, that is 900,000 ms, bounded by the clock read
        // before and after start().
        assertTrue(end.triggerAtTime >= before + 900000 && end.triggerAtTime <= System.currentTimeMillis() + 900000);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {SmsBroadcastReceiverTest.pdu("+41791234567", "Fire at gate 2")}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity starts: the alarm is silenced, but it is still stored with
        // confirmation_status 0.
        assertNull(shadowOf(app).getNextStartedActivity());
        long alarmId = -1;
        for (Alarm alarm : AlarmController.getInstance(app).getAlarms(" WHERE confirmation_status = 0")) {
            if ("Fire at gate 2".equals(alarm.getText())) alarmId = alarm.getId();
        }
        assertTrue(alarmId > 0);

        doNotDisturb.setOnDoNotDisturbListener(listener);
        // Runs the end service with the intent scheduled above; startCommand hands the work to the
        // intent service's worker thread.
        Robolectric.buildService(DoNotDisturbIntentService.class, service).create().startCommand(0, 1);
        // Polls for up to 60 × 50 ms = 3 s until the alarm center is started.
        for (int i = 0; i < 60 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50); // the intent service works on its own thread
        }
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        boolean listed = false;
        // The alarm center must list the alarm that arrived during the period.
        for (long id : center.getLongArrayExtra("ExtraIDs")) listed |= id == alarmId;
        assertTrue(listed);
        assertTrue(heard.contains("finished"));
        // Ending the period sets the stored duration to 0, stops the run and cancels notification
        // 3.
        assertEquals(0, doNotDisturb.getTimeFromPreferences());
        assertFalse(doNotDisturb.isRunning());
        assertNull(shadowOf(notifications).getNotification(3));
    }

    /** Stores the start time a start the given seconds ago would have left. */
    private void startedAgo(long seconds) {
        // Writes the start time straight to the preferences, so the remaining time can be tested
        // without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("PreferenceDoNotDisturbStartTime", System.currentTimeMillis() - seconds * 1000).commit();
    }

    @Test
    public void remainingTimeCountsFromTheStartAndStopsAtZero() throws Exception {
        doNotDisturb.saveTimeToPreferences("3600");
        assertEquals(3600, doNotDisturb.getRemainingTimeInSeconds()); // not started yet
        startedAgo(100);
        // 3600 - 100 = 3500 seconds left.
        assertEquals(3500, doNotDisturb.getRemainingTimeInSeconds());
        startedAgo(3605);
        // 3605 s is past the 3600 s period, so the constant REMAINING_TIME_EXPIRED comes back
        // instead of -5.
        assertEquals(DoNotDisturb.REMAINING_TIME_EXPIRED, doNotDisturb.getRemainingTimeInSeconds());

        // An expired period starts no countdown.
        doNotDisturb.setOnDoNotDisturbListener(listener);
        // Gives a countdown time to tick if one had started.
        Thread.sleep(300);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void durationsOutsideTheValuesAreRefused() {
        assertTrue(doNotDisturb.saveTimeToPreferences("900"));
        // 1234 is not one of the allowed values, so the save is refused and 900 stays.
        assertFalse(doNotDisturb.saveTimeToPreferences("1234"));
        assertEquals(900, doNotDisturb.getTimeFromPreferences());
        try {
            doNotDisturb.getIndexInResourceArray("1234");
            fail();
        } catch (Exception e) {
            // The allowed durations in seconds, which the error message lists.
            assertEquals("Value 1234 not found in [0, 300, 900, 1800, 3600, 7200, 14400, 28800, 86400, 604800]", e.getMessage());
        }
    }
}
