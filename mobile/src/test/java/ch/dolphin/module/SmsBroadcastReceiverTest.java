/*
 * Drives the SMS receiver end to end by broadcasting hand-built SMS-DELIVER PDUs, the way the
 * radio would, and then checking the stored alarms, the bell, the AlarmManager and the started
 * activities. The static helpers device and alarm seed the device list and the alarm table, and
 * AlarmNotificationTest reuses alarm. pdu encodes one message part, and sms wraps the parts of one
 * message into a single SMS_RECEIVED broadcast. sms then drains the main looper, so each assertion
 * sees the receiver's finished work.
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
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;
import ch.dolphin.shop.Parcel;

@RunWith(RobolectricTestRunner.class)
public class SmsBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Adds a device as the device list would store it. */
    public static void device(Context context, int type, String number, int status) throws Exception {
        Device device = new Device();
        device.setType(type);
        device.setNumber(number);
        device.setStatus(status);
        // The name depends only on the type, so two devices of the same type get the same name;
        // the tests look devices up by type and number instead.
        device.setName("Hall " + type);
        DeviceController.getInstance(context).saveDevice(device);
    }

    /** Stores an alarm as a receiver would; returns its id. */
    public static long alarm(Context context, long created, int status, String text) throws Exception {
        Alarm alarm = new Alarm(context);
        // Every alarm built here has the same trigger and device type 0, so only the created time,
        // the status and the text tell them apart; the returned id is what callers compare against
        // notification intents.
        alarm.setTrigger("+41791234567");
        alarm.setDeviceType(0);
        alarm.setText(text);
        alarm.setTimestampCreated(created);
        alarm.setConfirmationStatus(status);
        return AlarmController.getInstance(context).saveAlarm(alarm);
    }

    @After
    public void tearDown() throws Exception {
        AppReset.reset();
    }

    /** An SMS-DELIVER PDU (GSM, UCS-2 body) as the radio hands it over. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        out.write(0);
        out.write(4);
        // This length counts digits, not bytes, so "0791234567" writes 10 here even though it
        // packs into five bytes below.
        out.write(digits.length());
        // A leading plus selects the international type of address; the plus is dropped from the
        // digits in either case.
        out.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds two digits in swapped order, with 0xF filling the high half for an
            // odd count; "0791234567" gives 0x70 0x19 0x32 0x54 0x76.
            out.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
        }
        byte[] head = {0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0};
        out.write(head, 0, head.length);
        // The body's length byte counts bytes, two for each character in UTF-16BE, so "in hall 2"
        // writes 18 and then its 18 bytes.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    private void sms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int i = 0; i < parts.length; i++) {
            pdus[i] = pdu(from, parts[i]);
        }
        // All parts travel in one intent under the platform's "pdus" and "format" extras, so the
        // receiver has to join them into one text.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
        // The broadcast is only queued, so the looper must run before the receiver has stored
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long stored() {
        return AlarmController.getInstance(app).getCount();
    }

    @Test
    public void smsFromActiveDeviceIsStoredAndOpensRingingAlarmCenter() throws Exception {
        device(app, 0, "+41791234567", 1);
        ReminderManager.getInstance(app).start();
        long before = System.currentTimeMillis();

        // The sender arrives in national form while the device was saved in international form, so
        // the assertions below expect the stored trigger in international form; the two parts test
        // that the text is joined.
        sms("0791234567", "Fire QC:4711 ", "in hall 2");

        Alarm alarm = AlarmController.getInstance(app).getAlarms("").get(0);
        assertEquals("+41791234567", alarm.getTrigger());
        assertEquals(0, alarm.getDeviceType());
        assertEquals("Fire QC:4711 in hall 2", alarm.getText());
        assertEquals("4711", alarm.getConfirmationCode());
        assertTrue(alarm.getTimestampCreated() >= before && alarm.getTimestampCreated() <= System.currentTimeMillis());
        assertTrue(AlarmBellManager.getInstance().shouldRing());
        // With the reminder started beforehand, the incoming alarm is expected to leave no
        // AlarmManager alarm scheduled.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        // The alarm centre receives exactly the new alarm's id under "ExtraIDs".
        assertArrayEquals(new long[] {alarm.getId()}, center.getLongArrayExtra("ExtraIDs"));
    }

    @Test
    public void acceptanceBranches() throws Exception {
        device(app, 0, "+41791111111", 0);
        device(app, 0, "+41792222222", 1);
        // A device with number +41790000000 is present and active without being added, and the
        // next SMS from it must still not be stored.
        assertEquals(1, DeviceController.getInstance(app).getDevice(0, "+41790000000").getStatus());
        sms("+41790000000", "test alarm");
        sms("+41799999999", "unknown");
        sms("+41791111111", "inactive device");
        // The three rejections cover, in order, that number, an unknown number and a device saved
        // with status 0.
        assertEquals(0, stored());

        // package1 is the package that enables the private message filter, as ParcelTest shows;
        // with the filter preference still unset, every text passes.
        Parcel.getInstance(app).addPackage("package1");
        sms("+41792222222", "default filter lets all through");
        assertEquals(1, stored());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_filter_notification", "fire").commit();
        sms("+41792222222", "Test only");
        assertEquals(1, stored());
        // The filter word "fire" matches "FIRE", so the check ignores case; "Test only" does not
        // contain it and is not stored.
        sms("+41792222222", "FIRE in hall");
        assertEquals(2, stored());

        // The bell flag and the activity list are cleared first, so the two assertions below can
        // only see effects of the do-not-disturb alarm.
        AlarmBellManager.getInstance().setRing(false);
        shadowOf(app).clearNextStartedActivities();
        DoNotDisturb.getInstance(app).saveTimeToPreferences("900");
        DoNotDisturb.getInstance(app).start();
        sms("+41792222222", "fire while do-not-disturb runs");
        // The alarm is still stored while do-not-disturb runs, but the bell must stay off and no
        // activity may start.
        assertEquals(3, stored());
        assertFalse(AlarmBellManager.getInstance().shouldRing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void confirmationCodeIsFirstQcNumberOrEmpty() throws Exception {
        device(app, 0, "+41792222222", 1);
        sms("+41792222222", "QC:4711 QC:12");
        // "QC: 5" has a space after the colon, so it yields no code and the stored code is the
        // empty string.
        sms("+41792222222", "no code, QC: 5");
        // Ordering by rowid makes index 0 the first SMS sent; in it only the first code, 4711,
        // counts and 12 is ignored.
        assertEquals("4711", AlarmController.getInstance(app).getAlarms(" ORDER BY rowid").get(0).getConfirmationCode());
        assertEquals("", AlarmController.getInstance(app).getAlarms(" ORDER BY rowid").get(1).getConfirmationCode());
    }
}
