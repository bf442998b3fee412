/*
 * Records calls from numbers registered as active call devices as call alarms. A ring from such a
 * number is queued; going off-hook saves each queued number as a received, already confirmed call,
 * while returning to idle saves them as missed. Only a missed call alerts the user: unless
 * do-not-disturb is running, it restarts the reminder rounds, starts the bell and opens the alarm
 * center on the new alarm.
 */
package ch.dolphin.module;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsUtils;
import ch.dolphin.base.util.Device;
import ch.dolphin.base.util.PhoneNumber;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.DeviceController;

import java.util.ArrayList;
import java.util.List;

public class PhoneStateMonitor extends PhoneStateListener
{
	// ==================================
	// # Members
	// ==================================

	private Context context;
	/**
	 * Numbers that rang and passed the device check; each entry is saved once, so a number
	 * reported as ringing twice is saved twice.
	 */
	private List<String> incomingCalls = new ArrayList<String>();

	// ==================================
	// # Methods
	// ==================================

	// Constructor
	// --------------------

	public PhoneStateMonitor(final Context context)
	{
		super();
		this.context = context;
	}

	// Overwritten Methods
	// --------------------

	@Override
	public void onCallStateChanged(final int state, final String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);

		// Callbacks without a number are ignored in every state, so queued numbers wait for a
		// later callback that carries one.
		if (incomingNumber != null)
		{
			String normalizedNumber = PhoneNumber.normalizedNumber(incomingNumber, Device.getSimCountry(context));

			switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					for (String number : incomingCalls)
						saveAlarm(number, true);
					// Clearing after saving stops the same call from being recorded again on the
					// next state change.
					incomingCalls.clear();
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					if (isTriggerAllowed(normalizedNumber))
						incomingCalls.add(normalizedNumber);
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					for (String number : incomingCalls)
						saveAlarm(number, false);
					incomingCalls.clear();
					break;
				default:
					break;
			}
		}
	}

	// Internal Methods
	// --------------------

	private boolean isTriggerAllowed(final String incomingNumber)
	{
		boolean result = false;
		ch.dolphin.model.Device device;

		try
		{
			// This monitor looks up call devices only. A failed lookup blocks the
			// trigger.
			device = DeviceController.getInstance(context).getDevice(ch.dolphin.model.Device.TYPE_CALL, incomingNumber);
		} catch (Exception e)
		{
			return result;
		}

		// Only an active device whose number is not a test alarm number may trigger.
		if (device.getStatus() == ch.dolphin.model.Device.STATUS_ACTIV && !ch.dolphin.model.PhoneNumber.isTestalarm(device.getNumber()))
			result = true;

		return result;
	}

	private void saveAlarm(final String number, final Boolean isNotRecieving)
	{
		Alarm alarm = new Alarm(context);
		alarm.setTrigger(number);
		alarm.setDeviceType(ch.dolphin.model.Device.TYPE_CALL);

		if (isNotRecieving)
			alarm.setTitle(context.getString(R.string.alarm_type_call_missed_title));
		else
		{
			alarm.setTitle(context.getString(R.string.alarm_type_call_received_title));
			alarm.setConfirmationStatus(Alarm.CONFIRMATION_STATUS_IS_CONFIRMED);
			alarm.setConfirmationType(Alarm.CONFIRMATION_TYPE_OK);
		}

		// A creation time is set only when the alarm has none yet.
		if (alarm.getTimestampCreated() == 0)
			alarm.setTimestampCreatedNow();

		// A failed save is ignored, so analytics and the alert below still run.
		try
		{
			AlarmController.getInstance(context).saveAlarm(alarm);
		} catch (Exception e)
		{
		}

		GoogleAnalyticsUtils.hitEvent("Messages", "Call", 1L);
		GoogleAnalyticsUtils.hitEvent(Device.getAndroidId(context), "Call", 1L);

		if (!DoNotDisturb.getInstance(context).isRunning() && isNotRecieving)
		{
			// Cancels any pending reminder and restarts escalation at the first round for this
			// alarm.
			ReminderManager.getInstance(context).reset();

			AlarmBellManager.getInstance().setRing(true);

			Intent i = new Intent(context, AlarmCenterActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(Alarm.EXTRA_IDS, new long[] { alarm.getId() });
			context.startActivity(i);
		}
	}

	// Static Methods
	// --------------------

	public static boolean isPhoneConversationActive(final Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True while a call is dialing, active or on hold; ringing and idle give false.
		return (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK);
	}
}
