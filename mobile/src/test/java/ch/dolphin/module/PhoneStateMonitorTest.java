/*
 * Drives the telephony listener through call states for a number registered as a call device and
 * checks the alarms that result. Ringing followed by idle is a missed call: it stores an
 * unconfirmed "Missed call" alarm, rings the bell and opens the alarm center. Going off-hook in
 * between is an answered call: it stores a confirmed "Received call" alarm and opens nothing.
 */
package ch.dolphin.module;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        SmsBroadcastReceiverTest.device(app, 1, "+41791234567", 1);
        // The state broadcast is delivered before the listener is fetched, which call() then
        // drives directly.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    /** Call states as the platform hands them to listeners: the number while ringing, else "". */
    private void call(int... states) {
        for (int state : states) {
            // The ringing number comes in national format with spaces, while the stored trigger is
            // "+41791234567", so the number is normalized before it is matched.
            telephony.getListener().onCallStateChanged(state, state == CALL_STATE_RINGING ? "079 123 45 67" : "");
        }
        // Runs whatever the listener posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unansweredCallFromCallDeviceRingsInAlarmCenter() throws Exception {
        call(CALL_STATE_RINGING, CALL_STATE_IDLE);

        Alarm alarm = AlarmController.getInstance(app).getAlarms("").get(0);
        assertEquals("+41791234567", alarm.getTrigger());
        assertEquals("Missed call", alarm.getTitle());
        assertTrue(AlarmBellManager.getInstance().shouldRing());
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        // The alarm center gets exactly the new alarm's id.
        assertArrayEquals(new long[] {alarm.getId()}, center.getLongArrayExtra("ExtraIDs"));
    }

    @Test
    public void missedVersusAnsweredCall() throws Exception {
        call(CALL_STATE_RINGING, CALL_STATE_OFFHOOK, CALL_STATE_IDLE);
        // An answered call neither rings nor opens the alarm center.
        assertFalse(AlarmBellManager.getInstance().shouldRing());
        assertNull(shadowOf(app).getNextStartedActivity());
        call(CALL_STATE_RINGING, CALL_STATE_IDLE);

        List<Alarm> alarms = AlarmController.getInstance(app).getAlarms(" ORDER BY rowid");
        assertEquals(2, alarms.size());
        // Each row is {device type, confirmation status, confirmation type}: the answered call is
        // stored confirmed, and the missed one is stored unconfirmed with type -1.
        int[][] expected = {{1, 1, 1}, {1, 0, -1}};
        for (int i = 0; i < 2; i++) {
            Alarm alarm = alarms.get(i);
            assertArrayEquals(expected[i], new int[] {alarm.getDeviceType(), alarm.getConfirmationStatus(), alarm.getConfirmationType()});
        }
        assertEquals("Received call", alarms.get(0).getTitle());
        assertEquals("Missed call", alarms.get(1).getTitle());
    }
}
