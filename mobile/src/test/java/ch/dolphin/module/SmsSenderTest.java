/*
 * Sends a confirmation reply with SmsSender against a fake telephony binder, then plays the radio
 * by firing each part's sent and delivery PendingIntents with result codes and a 3GPP status
 * report. send installs the binder and returns what SmsManager recorded. report turns the status
 * report into bytes, delivers it, and reads the only stored alarm back, so each assertion sees the
 * confirmation state after that single event.
 */
package ch.dolphin.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmListFragmentTest;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.notification.MessageNotificationService;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {
    /** 3GPP SMS-STATUS-REPORT from the network for +41791234567: no SMSC, ref 1, then the status byte. */
    private static final String STATUS_REPORT = "0002010B911497214365F74170011100000041700111000000";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private ShadowSmsManager.TextMultipartParams send(Alarm alarm) {
        // The device's SMS service: one subscription, no IMS.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? false : method.getName().equals("asBinder") ? new Binder() : null));
        // Services started while the alarm was set up are discarded, so getNextStartedService
        // later returns only services started by the reports.
        shadowOf(app).clearStartedServices();
        // The text is 17 characters plus 180 x's, more than one SMS holds, which forces a two-part
        // send; the spaced national number is expected to arrive as +41791234567.
        SmsSender.sendSms(app, "079 123 45 67", "Alarm confirmed. " + new String(new char[180]).replace('\0', 'x'), alarm);
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    /** Plays the radio: reports the result of a part to the app's PendingIntent. */
    private Alarm report(PendingIntent intent, int resultCode) throws Exception {
        return report(intent, resultCode, "00"); // received
    }

    private Alarm report(PendingIntent intent, int resultCode, String status) throws Exception {
        String report = STATUS_REPORT + status;
        byte[] pdu = new byte[report.length() / 2];
        // Each pair of hex digits becomes one byte, so appending "41" adds the byte 0x41 at the
        // end.
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(report.substring(2 * i, 2 * i + 2), 16);
        }
        // The fill-in intent carries the report under the platform's "pdu" and "format" extras,
        // alongside the result code.
        intent.send(app, resultCode, new Intent().putExtra("pdu", pdu).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        return AlarmController.getInstance(app).getAlarms(" ORDER BY rowid").get(0);
    }

    @Test
    public void sendsPartsAndStoresSentAndDelivered() throws Exception {
        Alarm alarm = AlarmListFragmentTest.store(1_400_000_000_000L, 0, "+41791234567", "Fire", "", 1, 1);
        ShadowSmsManager.TextMultipartParams params = send(alarm);
        assertEquals("+41791234567", params.getDestinationAddress());
        // One sent intent and one delivery intent per part, so each part's outcome is reported
        // separately.
        assertEquals(2, params.getParts().size());
        assertEquals(2, params.getSentIntents().size());
        assertEquals(2, params.getDeliveryIntents().size());

        // A success for the second part alone is enough to mark the message sent.
        assertEquals(Alarm.CONFIRMATION_MESSAGE_SENT, report(params.getSentIntents().get(1), Activity.RESULT_OK).getConfirmationMessage());
        Alarm delivered = report(params.getDeliveryIntents().get(0), Activity.RESULT_OK);
        assertEquals(Alarm.CONFIRMATION_MESSAGE_DELIVERED, delivered.getConfirmationMessage());
        // Delivery also records a timestamp, and success starts no notification service.
        assertTrue(delivered.getConfirmationMessageDeliveredTimestamp() > 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedResultsStoreErrorAndStartNotification() throws Exception {
        ShadowSmsManager.TextMultipartParams params = send(AlarmListFragmentTest.store(1_400_000_000_000L, 0, "+41791234567", "Fire", "", 1, 1));
        // Each failure, whether on sending or on delivery, is expected to store the error and
        // start MessageNotificationService.
        assertEquals(Alarm.CONFIRMATION_MESSAGE_ERROR, report(params.getSentIntents().get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE).getConfirmationMessage());
        assertEquals(MessageNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A later success for another part replaces the stored error with sent.
        assertEquals(Alarm.CONFIRMATION_MESSAGE_SENT, report(params.getSentIntents().get(1), Activity.RESULT_OK).getConfirmationMessage());
        // A canceled delivery result counts as an error even though a status report is attached.
        assertEquals(Alarm.CONFIRMATION_MESSAGE_ERROR, report(params.getDeliveryIntents().get(1), Activity.RESULT_CANCELED).getConfirmationMessage());
        assertEquals(MessageNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The network reports that the message failed for good (status 0x41).
        assertEquals(Alarm.CONFIRMATION_MESSAGE_ERROR, report(params.getDeliveryIntents().get(0), Activity.RESULT_OK, "41").getConfirmationMessage());
        assertEquals(MessageNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
