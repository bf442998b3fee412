/*
 * Sends ACTION_BOOT_COMPLETED and checks what the app does on boot. It resets the do-not-disturb
 * preference to "0" and schedules MaintenanceService to repeat every 12 hours, starting at once.
 * It also posts notification 1 with the count of open alarms. The second test shows that
 * do-not-disturb started before a reboot no longer silences an SMS from a registered device after
 * it.
 */
package ch.dolphin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.alarm.AlarmListFragmentTest;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void bootResetsDoNotDisturbSchedulesMaintenanceAndShowsNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the receiver reads "3600" before it resets the value.
        preferences.edit().putString(app.getString(R.string.pref_do_not_disturb_key), "3600").commit();
        AlarmListFragmentTest.store(System.currentTimeMillis(), 0, "+41791234567", "Fire", "", 0, -1);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Clears earlier notifications, so notification 1 checked below can only come from the
        // boot handling.
        notificationManager.cancelAll();

        long start = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the broadcast delivery queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", preferences.getString(app.getString(R.string.pref_do_not_disturb_key), null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The first maintenance run is due at once, between the broadcast and the check.
        assertTrue(alarm.triggerAtTime >= start && alarm.triggerAtTime <= System.currentTimeMillis());
        // 12 × 3600 × 1000 = 43,200,000 ms between runs.
        assertEquals(12 * 3600 * 1000L, alarm.interval);
        assertEquals(MaintenanceService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("1 open alarm", shadowOf(notificationManager).getNotification(1).extras.getString("android.title"));
    }

    @Test
    public void afterARebootDuringDoNotDisturbAnSmsOpensTheAlarmCenter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SmsBroadcastReceiverTest.device(app, 0, "+41791234567", 1);
        DoNotDisturb.getInstance(app).saveTimeToPreferences("300");
        // Do-not-disturb is running for 300 seconds when the boot broadcast arrives.
        DoNotDisturb.getInstance(app).start();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {SmsBroadcastReceiverTest.pdu("+41791234567", "Fire")}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();

        // Without the boot reset this SMS would be silenced and no activity would start, as
        // DoNotDisturbTest shows.
        assertEquals(AlarmCenterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
