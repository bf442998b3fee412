/*
 * Checks the ongoing notification that lists open alarms: saving alarms is enough to build it, and
 * confirming every open alarm removes it. Open alarms appear newest first in the text lines and in
 * the ids passed to the alarm centre.
 */
package ch.dolphin.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.module.SmsBroadcastReceiverTest;

@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    @Test
    public void savingAlarmsKeepsOngoingNotificationOfOpenAlarms() throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long older = SmsBroadcastReceiverTest.alarm(app, 1500000000000L, 0, "Fire in hall 2");
        SmsBroadcastReceiverTest.alarm(app, 1700000000000L, 1, "confirmed");
        // This alarm never has its status set, yet the test expects it to count as open.
        Alarm call = new Alarm(app);
        call.setTitle("Missed call");
        call.setTimestampCreated(1600000000000L);
        long newer = AlarmController.getInstance(app).saveAlarm(call);

        // Notification id 1 holds the open-alarm list; the confirmed alarm from 1700000000000 is
        // left out of it.
        Notification notification = notifications.getNotification(1);
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("2 open alarms", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The missed call (1600000000000) comes before the fire alarm (1500000000000), so lines
        // are ordered newest first, each with a bullet.
        assertEquals("[\u2022Missed call, \u2022Fire in hall 2]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlarmCenterActivity.class.getName(), open.getComponent().getClassName());
        // The ids follow the same newest-first order as the lines.
        assertArrayEquals(new long[] {newer, older}, open.getLongArrayExtra("ExtraIDs"));

        // Each save of a confirmed alarm refreshes the notification, and once none stays open it
        // is cancelled.
        for (Alarm alarm : AlarmController.getInstance(app).getAlarms(" WHERE confirmation_status = 0")) {
            alarm.setConfirmationStatus(1);
            AlarmController.getInstance(app).saveAlarm(alarm);
        }
        assertNull(notifications.getNotification(1));
    }
}
