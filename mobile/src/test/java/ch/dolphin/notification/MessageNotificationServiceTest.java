/*
 * Runs MessageNotificationService over stored alarms and checks that it builds notification 2 only
 * for alarms whose confirmation message failed, and that it always stops itself. store saves an
 * alarm and then saves it again with the wanted confirmation message. run creates the service and
 * returns whatever notification 2 holds.
 */
package ch.dolphin.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.alarm.AlarmListFragmentTest;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private Alarm store(long time, String text, int confirmationMessage) throws Exception {
        Alarm alarm = AlarmListFragmentTest.store(time, 0, "+41791234567", "", text, 1, 1);
        // The message state is set after the helper has stored the alarm, so it takes a second
        // save to persist.
        alarm.setConfirmationMessage(confirmationMessage);
        AlarmController.getInstance(app).saveAlarm(alarm);
        return alarm;
    }

    private Notification run() {
        // The service must stop itself during onCreate, whether or not it posts anything.
        assertTrue(shadowOf(Robolectric.buildService(MessageNotificationService.class).create().get()).isStoppedBySelf());
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    @Test
    public void notifiesAlarmsWhoseMessageFailed() throws Exception {
        Alarm fire = store(1_400_000_000_000L, "Fire in hall 2", 0);
        Alarm gas = store(1_400_000_100_000L, "Gas leak", 0);
        // Stored with confirmation message 1, this alarm must not show up below; only the two
        // stored with 0 do.
        store(1_400_000_200_000L, "Sent", 1);

        Notification notification = run();
        assertEquals("2 confirmations not sent", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 confirmation messages could not be sent", notification.extras.getString(Notification.EXTRA_TEXT));
        // The summary sentence comes first, then the failed alarms newest first: Gas leak at
        // 1_400_000_100_000 before Fire at 1_400_000_000_000.
        assertEquals("[2 confirmation messages could not be sent, \u2022Gas leak, \u2022Fire in hall 2]",
                Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AlarmCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The ids match the order of the text lines.
        assertArrayEquals(new long[]{gas.getId(), fire.getId()}, intent.getLongArrayExtra("ExtraIDs"));
    }

    @Test
    public void withoutFailedMessagesOnlyStops() throws Exception {
        store(1_400_000_000_000L, "Sent", 2);
        // Value 2 counts as not failed, so no notification 2 is posted.
        assertNull(run());
    }
}
