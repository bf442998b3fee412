/*
 * Escalates reminders for the alarm center by scheduling one broadcast per round to
 * AlarmBroadcastReceiver through AlarmManager, and keeps the round in default shared preferences.
 * start() schedules the current round once; increase() moves to the next round and lets start()
 * schedule again; reset() cancels the pending reminder and returns to round 0. After the fourth
 * round, start() schedules nothing until reset().
 */
package ch.dolphin.module;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;
import ch.dolphin.util.Constant;

public class ReminderManager
{
	// ==================================
	// # Constants
	// ==================================

	public static final String EXTRA_REMINDER = "ExtraReminder";
	/**
	 * Delay in seconds per round: round 0 waits 60 s, round 3 waits 480 s.
	 */
	private static final int[] REMINDERS = { 60, 2 * 60, 4 * 60, 8 * 60 };
	private static final int ROUND_DEFAULT = 0;

	// ==================================
	// # Members
	// ==================================

	private Context context;
	private static ReminderManager reminderManager;
	private int currentRound = ROUND_DEFAULT;
	/**
	 * Stops repeated start() calls in one round from scheduling twice.
	 */
	private boolean roundStarted = false;

	// ==================================
	// # Methods
	// ==================================

	// Constructor
	// --------------------

	private ReminderManager(final Context context)
	{
		this.context = context;
		// Restores the saved round, so a new instance continues the escalation.
		readPreferences();
	}

	// Getter & Setter
	// --------------------

	public static synchronized ReminderManager getInstance(final Context context)
	{
		if (reminderManager == null)
			reminderManager = new ReminderManager(context);

		return reminderManager;
	}

	// Internal Methods
	// --------------------

	private void readPreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		currentRound = preferences.getInt(context.getString(R.string.remindermanager_round_key), ROUND_DEFAULT);
	}

	private void savePreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(context.getString(R.string.remindermanager_round_key), currentRound);
		editor.commit();
	}

	// Methods
	// --------------------

	public void increase()
	{
		// The new round is not written here; start() saves it when it schedules.
		currentRound++;
		roundStarted = false;
	}

	@SuppressLint("NewApi")
	public synchronized void start()
	{
		if (!roundStarted)
		{
			roundStarted = true;

			// At round 4, roundStarted is still set, but no alarm is scheduled.
			if (currentRound < REMINDERS.length)
			{
				// Round 1 gives now + 120 * 1000 ms, two minutes ahead.
				long timeToAlarm = System.currentTimeMillis() + REMINDERS[currentRound] * 1000;
				Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
				intent.putExtra(EXTRA_REMINDER, true);

				// The request code must match the one in stop(), or cancel() would miss the pending
				// alarm. Extras do not count when matching.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constant.REQUEST_CODE_ALARM_CENTER_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// From KitKat on, set() may be deferred, so setExact() keeps the delay; this check
				// is why the NewApi warning is suppressed.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
					alarmManager.set(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);
				else
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeToAlarm, pendingIntent);

				savePreferences();
			}
		}
	}

	public void stop()
	{
		Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constant.REQUEST_CODE_ALARM_CENTER_REMINDER, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public void reset()
	{
		// Cancelling first keeps a reminder from the old escalation from firing after the restart.
		stop();

		currentRound = ROUND_DEFAULT;
		roundStarted = false;
		savePreferences();
	}
}
