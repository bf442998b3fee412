/*
 * Sends a text message for an alarm, split into as many SMS parts as needed, and records the
 * outcome on that alarm. Every part gets its own sent and delivery broadcast, each carrying the
 * normalized number, the part index, the part count and the alarm id. SentBroadcastReceiver marks
 * the alarm sent or errored from the result code, and DeliveredBroadcastReceiver marks it
 * delivered with a timestamp or errored from the delivery report. Both reload the alarm by id,
 * save it again and start MessageNotificationService after a failure.
 */
package ch.dolphin.module;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import ch.dolphin.base.util.Device;
import ch.dolphin.base.util.PhoneNumber;
import ch.dolphin.base.util.UniqueId;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.notification.MessageNotificationService;

import java.util.ArrayList;
import java.util.List;

public class SmsSender
{
	// ==================================
	// # Constants
	// ==================================

	public static final String EXTRA_PHONE_NUMBER = "ExtraPhoneNumber";
	/**
	 * 1-based index of the part a report belongs to.
	 */
	public static final String EXTRA_MESSAGE_PART = "ExtraMessagePart";
	public static final String EXTRA_MESSAGE_SIZE = "ExtraMessageSize";

	// ==================================
	// # Methods
	// ==================================

	// Static Methods
	// --------------------

	public static void sendSms(final Context context, final String phoneNumber, final String message, final Alarm alarm) throws IllegalArgumentException
	{
		String normalizedNumber = PhoneNumber.normalizedNumber(phoneNumber, Device.getSimCountry(context));

		SmsManager smsManager = SmsManager.getDefault();
		// A text needing three parts yields three entries here and three pairs of broadcasts
		// below.
		ArrayList<String> parts = smsManager.divideMessage(message);

		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();

		int size = parts.size();
		for (int i = 1; i <= size; i++)
		{
			Intent sentIntent = new Intent(context, SentBroadcastReceiver.class);
			sentIntent.putExtra(EXTRA_PHONE_NUMBER, normalizedNumber);
			sentIntent.putExtra(EXTRA_MESSAGE_PART, i);
			sentIntent.putExtra(EXTRA_MESSAGE_SIZE, size);
			sentIntent.putExtra(Alarm.EXTRA_ID, alarm.getId());

			// A fresh request code per part keeps these PendingIntents distinct, since extras do
			// not count when matching; FLAG_ONE_SHOT lets each fire only once.
			sentIntents.add(PendingIntent.getBroadcast(context, UniqueId.getId(), sentIntent, PendingIntent.FLAG_ONE_SHOT));

			Intent deliveryIntent = new Intent(context, DeliveredBroadcastReceiver.class);
			deliveryIntent.putExtra(EXTRA_PHONE_NUMBER, normalizedNumber);
			deliveryIntent.putExtra(EXTRA_MESSAGE_PART, i);
			deliveryIntent.putExtra(EXTRA_MESSAGE_SIZE, size);
			deliveryIntent.putExtra(Alarm.EXTRA_ID, alarm.getId());

			deliveryIntents.add(PendingIntent.getBroadcast(context, UniqueId.getId(), deliveryIntent, PendingIntent.FLAG_ONE_SHOT));
		}

		// An empty number or an empty parts list makes SmsManager throw IllegalArgumentException
		// to the caller.
		SmsManager.getDefault().sendMultipartTextMessage(normalizedNumber, null, parts, sentIntents, deliveryIntents);
	}

	// ==================================
	// # Sub classes
	// ==================================

	public static class SentBroadcastReceiver extends BroadcastReceiver
	{
		// Overwritten Methods
		// --------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// -1 when the extra is missing.
			long id = intent.getLongExtra(Alarm.EXTRA_ID, -1L);

			List<Alarm> alarms;
			try
			{
				alarms = AlarmController.getInstance(context).getAlarms(new long[] { id }, null);
			} catch (Exception e)
			{
				// TODO find out what happens in case of error...
				return;
			}

			// Each part reports on its own, so for a multipart message the report processed last
			// decides the stored state.
			switch (getResultCode())
			{
				case Activity.RESULT_OK:
					alarms.get(0).setConfirmationMessage(Alarm.CONFIRMATION_MESSAGE_SENT);
					break;
				default:
					alarms.get(0).setConfirmationMessage(Alarm.CONFIRMATION_MESSAGE_ERROR);
					break;
			}

			try
			{
				AlarmController.getInstance(context).saveAlarm(alarms.get(0));
			} catch (Exception e)
			{
				// TODO find out what happens in case of error...
			}

			// Only a failed send starts the notification service.
			if (getResultCode() != Activity.RESULT_OK)
				context.startService(new Intent(context, MessageNotificationService.class));
		}
	}

	public static class DeliveredBroadcastReceiver extends BroadcastReceiver
	{
		// Overwritten Methods
		// --------------------

		@Override
		public void onReceive(Context context, Intent intent)
		{
			long id = intent.getLongExtra(Alarm.EXTRA_ID, -1L);

			Bundle extras = intent.getExtras();
			SmsMessage sms;
			// The delivery report arrives as a single PDU, and its status is read here.
			byte[] pdu = (byte[]) extras.get("pdu");
			sms = SmsMessage.createFromPdu(pdu);
			int status = sms.getStatus();

			List<Alarm> alarms;
			try
			{
				alarms = AlarmController.getInstance(context).getAlarms(new long[] { id }, null);
			} catch (Exception e)
			{
				// TODO find out what happens in case of error...
				return;
			}

			// Starts from the sender's result code; for example, STATUS_PENDING (32) is below
			// STATUS_FAILED (64) and leaves it unchanged.
			int resultCode = getResultCode();
			// A report whose status says that the message failed counts as a failure.
			if (status >= Telephony.Sms.STATUS_FAILED)
				resultCode = Activity.RESULT_CANCELED;
			// Delivery sets the delivered status with a timestamp; a failure sets the error status.
			if (resultCode == Activity.RESULT_OK)
			{
				alarms.get(0).setConfirmationMessage(Alarm.CONFIRMATION_MESSAGE_DELIVERED);
				alarms.get(0).setConfirmationMessageDeliveredTimestampNow();
			}
			else
				alarms.get(0).setConfirmationMessage(Alarm.CONFIRMATION_MESSAGE_ERROR);

			try
			{
				AlarmController.getInstance(context).saveAlarm(alarms.get(0));
			} catch (Exception e)
			{
				// TODO find out what happens in case of error...
			}

			// Uses the adjusted code, so a report with a failed status also starts the
			// notification service.
			if (resultCode != Activity.RESULT_OK)
				context.startService(new Intent(context, MessageNotificationService.class));
		}
	}
}
