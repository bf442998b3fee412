/*
 * Turns an incoming SMS into an SMS alarm when its sender is an active SMS device and, with the
 * private message filter on, its text matches the user's pattern. onReceive joins the bodies of
 * all PDUs and stores the text and the normalized sender in fields that isTriggerAllowed and
 * getQuittierungsCode read, so both fields must be set before those calls. An accepted message is
 * saved with any confirmation code from its text. Unless do-not-disturb is running, it also
 * restarts the reminder rounds, rings the bell and opens the alarm center.
 */
package ch.dolphin.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsUtils;
import ch.dolphin.base.util.Device;
import ch.dolphin.base.util.PhoneNumber;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.DeviceController;
import ch.dolphin.shop.Parcel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsBroadcastReceiver extends BroadcastReceiver
{
	// ==================================
	// # Members
	// ==================================

	private String phoneNumber = "";
	private String message = "";
	private Context context;

	// ==================================
	// # Methods
	// ==================================

	// Overwritten Methods
	// --------------------

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				StringBuilder messageText = new StringBuilder();
				byte[] pdu;

				// A long SMS arrives as several PDUs; their bodies are appended in order.
				Object[] pdus = (Object[]) bundle.get("pdus");
				for (Object p : pdus)
				{
					pdu = (byte[]) p;
					SmsMessage sms = SmsMessage.createFromPdu(pdu);

					messageText.append(sms.getDisplayMessageBody());
					// Overwritten for each PDU, so the address of the last one is used.
					phoneNumber = sms.getDisplayOriginatingAddress();
				}

				message = messageText.toString();
				if (phoneNumber != null)
				{
					String normalizedNumber = PhoneNumber.normalizedNumber(phoneNumber, Device.getSimCountry(context));
					// The field holds the normalized number, which is the one the device lookup
					// uses.
					phoneNumber = normalizedNumber;

					if (isTriggerAllowed())
					{
						Alarm alarm = new Alarm(context);
						alarm.setTrigger(normalizedNumber);
						alarm.setDeviceType(ch.dolphin.model.Device.TYPE_SMS);

						Matcher matcher = getQuittierungsCode();
						// Only the first code is kept: for "Fire QC:4711 hall", group(1) is
						// "4711".
						if (matcher.find())
							alarm.setConfirmationCode(matcher.group(1));

						alarm.setText(messageText.toString());

						if (alarm.getTimestampCreated() == 0)
							alarm.setTimestampCreatedNow();

						try
						{
							AlarmController.getInstance(context).saveAlarm(alarm);
						} catch (Exception e)
						{
						}

						GoogleAnalyticsUtils.hitEvent("Messages", "SMS", 1L);
						GoogleAnalyticsUtils.hitEvent(Device.getAndroidId(context), "SMS", 1L);

						// Unlike calls, every accepted SMS alerts the user.
						if (!DoNotDisturb.getInstance(context).isRunning())
						{
							ReminderManager.getInstance(context).reset();

							AlarmBellManager.getInstance().setRing(true);

							Intent i = new Intent(context, AlarmCenterActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra(Alarm.EXTRA_IDS, new long[] { alarm.getId() });
							context.startActivity(i);
						}
					}
				}
			}
		}
	}

	// Internal Methods
	// --------------------

	private boolean isTriggerAllowed()
	{
		boolean result = false;
		ch.dolphin.model.Device device;

		try
		{
			// This receiver looks up SMS devices only. A failed lookup rejects the
			// message.
			device = DeviceController.getInstance(context).getDevice(ch.dolphin.model.Device.TYPE_SMS, phoneNumber);
		} catch (Exception e)
		{
			return result;
		}

		if (device.getStatus() == ch.dolphin.model.Device.STATUS_ACTIV && !ch.dolphin.model.PhoneNumber.isTestalarm(device.getNumber()))
		{
			// A stored pattern equal to the default resource value counts as no filter and accepts
			// the message.
			if (Parcel.getInstance(context).isPrivateMessageFilterEnabled())
			{
				String defaultRegex = context.getResources().getString(R.string.pref_filter_notification_default_value);
				String regex = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.pref_filter_notification_key),
						defaultRegex);

				if (!regex.equals(defaultRegex))
				{
					// The match is case-insensitive and may occur anywhere in the text, since
					// find() is used; with no match the result stays false.
					Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(message);

					if (m.find())
						result = true;
				} 
				else
					result = true;
			} 
			else
				result = true;
		}

		return result;
	}

	private Matcher getQuittierungsCode()
	{
		// One or more digits after "QC:"; group 1 holds only the digits.
		Pattern p = Pattern.compile("QC:([0-9]{1,})");
		Matcher m = p.matcher(message);
		return m;
	}
}
