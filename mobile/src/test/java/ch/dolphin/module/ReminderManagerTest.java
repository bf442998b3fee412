/*
 * Tests the reminder schedule. Each start sets one RTC_WAKEUP alarm whose delay doubles with the
 * round: 60, 120, 240 and 480 seconds, and nothing after four rounds. When a reminder fires with
 * unconfirmed alarms, it opens the alarm center with them newest first, rings the bell and moves
 * on to the next round. With no open alarms it does nothing. An alarm broadcast resets the rounds
 * and clears the pending reminder.
 */
package ch.dolphin.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;

@RunWith(RobolectricTestRunner.class)
public class ReminderManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    /** Seconds from now until the next scheduled reminder, -1 if none. */
    private long nextReminderDelay() {
        ShadowAlarmManager.ScheduledAlarm next = alarmManager.peekNextScheduledAlarm();
        // Rounds to the nearest second, which absorbs the time spent between scheduling and
        // reading.
        return next == null ? -1 : Math.round((next.getTriggerAtMs() - System.currentTimeMillis()) / 1000.0);
    }

    /**
     * Takes the next alarm out of the schedule (get, not peek), fires its PendingIntent, runs the
     * main looper and returns the activity it started, or null.
     */
    private Intent fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = alarmManager.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void reminderReopensOpenAlarmsNewestFirstAndCountsRound() throws Exception {
        long older = SmsBroadcastReceiverTest.alarm(app, 1500000000000L, 0, "older");
        SmsBroadcastReceiverTest.alarm(app, 1700000000000L, 1, "confirmed");
        // Created after "older" but before "confirmed"; only the two alarms not yet confirmed
        // should come back.
        long newer = SmsBroadcastReceiverTest.alarm(app, 1600000000000L, 0, "newer");

        ReminderManager.getInstance(app).start();
        assertEquals(60, nextReminderDelay());
        Intent center = fire();

        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        // Newest first by creation time: newer (1.6e12) before older (1.5e12), and the confirmed
        // one is left out.
        assertArrayEquals(new long[] {newer, older}, center.getLongArrayExtra("ExtraIDs"));
        assertTrue(AlarmBellManager.getInstance().shouldRing());
        ReminderManager.getInstance(app).start();
        // The reminder that fired moved on to the second round, so the next delay is 120 s.
        assertEquals(120, nextReminderDelay());
    }

    @Test
    public void delaysPerRoundAndNothingAfterRoundThree() {
        ReminderManager reminderManager = ReminderManager.getInstance(app);
        // Each increase doubles the delay: 60 → 120 → 240 → 480.
        for (int delay : new int[] {60, 120, 240, 480}) {
            reminderManager.start();
            assertEquals(delay, nextReminderDelay());
            reminderManager.increase();
        }
        // Removes the 480 s alarm, so the check below sees only what the next start schedules.
        alarmManager.getNextScheduledAlarm();
        reminderManager.start();
        // After four increases start schedules nothing.
        assertNull(alarmManager.peekNextScheduledAlarm());
    }

    @Test
    public void reminderWithoutOpenAlarmsDoesNothingAndTestAlarmResetsRounds() throws Exception {
        ReminderManager reminderManager = ReminderManager.getInstance(app);
        reminderManager.start();
        reminderManager.increase();
        // With no open alarms the reminder starts no activity and does not ring.
        assertNull(fire());
        assertFalse(AlarmBellManager.getInstance().shouldRing());
        reminderManager.start();
        // Still 120 s: a reminder with no open alarms did not advance the round beyond the one
        // increase().
        assertEquals(120, nextReminderDelay());

        // An alarm broadcast opens the alarm center with its ids, rings, cancels the pending
        // reminder and returns the rounds to the first, as the 60 s delay below shows.
        app.sendBroadcast(new Intent(app, AlarmBroadcastReceiver.class).putExtra("ExtraIDs", new long[] {7}));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[] {7}, shadowOf(app).getNextStartedActivity().getLongArrayExtra("ExtraIDs"));
        assertTrue(AlarmBellManager.getInstance().shouldRing());
        assertNull(alarmManager.peekNextScheduledAlarm());
        reminderManager.start();
        assertEquals(60, nextReminderDelay());
    }
}
