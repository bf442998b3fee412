/*
 * Runs a timed do-not-disturb period whose state lives in default shared preferences, so it
 * outlasts the process: the duration in seconds as a string, the start time in milliseconds (0
 * meaning off) and a running flag. start saves the start time, schedules an exact wake-up for
 * DoNotDisturbIntentService at the end of the period and posts an ongoing notification; stop
 * cancels the alarm, the notification and the ticker. While a listener is set, a Timer thread
 * reports the remaining seconds once per second. reset stops, restores the default duration and
 * clears the start time.
 */
package ch.dolphin.module;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Category;
import ch.dolphin.util.Constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DoNotDisturb {
	
	/** 
	 * public interface OnDoNotDisturbListener
	 **/
	public interface OnDoNotDisturbListener {
		public void onTimeChange(int remainingTimeInSeconds);
		public void onTimeFinished();
	}
	
	/** public static final REMAINING_TIME_EXPIRED */
	public static final int REMAINING_TIME_EXPIRED = 0;	
	
	/**					          	    	
	 * private static final START_TIME_OFF
	 * 
	 * PREFERENCES
	 * we save in preferences:
	 * 
	 * 		pref_do_not_disturb_key					String		Time in seconds
	 * 		PreferenceDoNotDisturbStartTime			Long		Absolute time in milliseconds, 0 = off
	 * 		PreferenceDoNotDisturbRunning	        Boolean		the alarm manager is set
	 **/
	private static final long START_TIME_OFF 						= 0;	
	/**
	 * Returned by getTimeFromPreferences when the stored duration string is not a number.
	 */
	private static final long DURATION_UNKNOWN						= -1;
	private static final String PREFERENCE_DO_NOT_DISTURB_RUNNING 	= "PreferenceDoNotDisturbRunning";
	private static final String PREFERENCE_DO_NOT_DISTURB_START_TIME = "PreferenceDoNotDisturbStartTime";
	
	/**	private enum Status					 
	 * UNKNOWN
	 * STARTED
	 * STOPPED
	 **/					         		         	
	private enum Status {
		UNKNOWN,
		STARTED,
		STOPPED
	}					         		         	
		         	
	private static DoNotDisturb doNotDisturb = null;

	private static Context context = null;
	private OnDoNotDisturbListener onDoNotDisturbListener;
	/**
	 * Kept only in memory, so in a new process it is UNKNOWN and the first start or stop runs its
	 * body regardless of the stored state.
	 */
	private Status status = Status.UNKNOWN;
	private Timer timer;

	private DoNotDisturb() { }
	
	public static synchronized DoNotDisturb getInstance(Context context) {
		// Every call replaces the static context, so all members use the application context of
		// the context passed most recently.
		DoNotDisturb.context = context.getApplicationContext();
		if (doNotDisturb == null) {
			doNotDisturb = new DoNotDisturb();
		}
		return doNotDisturb;
	}		         	
	
	public synchronized void start() {
		// A second start while started does nothing, so the saved start time is not moved forward.
		if (status != Status.STARTED) {
			status = Status.STARTED;			          	
			// Any reminder count is cleared when a period begins.
			ReminderManager.getInstance(context).reset();					
			getTimeFromPreferences();
			// The start time must be saved before the alarm is set, because
			// setAlarmManagerTimeFinished derives the end from getRemainingTimeInSeconds, which
			// reads it.
			startStartTime();
			setAlarmManagerTimeFinished();
			showNotification();		
			// Without a listener no ticker runs; setOnDoNotDisturbListener starts it later.
			if (onDoNotDisturbListener != null) {
				startTimer();
			}
		}
	}

	public synchronized void stop() {
		// stop leaves the stored start time and duration in place; only reset clears them.
		if (status != Status.STOPPED) {
			status = Status.STOPPED;
			stopTimer();
			removeAlarmManager();
			removeNotification();			
		}
	}						         	
	
	public synchronized void reset() {
		stop();
		// The default value must appear in the entries values array, otherwise
		// saveTimeToPreferences returns false and the old duration stays.
		saveTimeToPreferences(context.getString(R.string.pref_do_not_disturb_default_value));
		resetStartTime();
	}	

	/**
	 * Starts the ticker only when none exists, a start time is stored and time remains; a period
	 * that was never started or has expired starts nothing.
	 */
	public synchronized void startTimer() {
		if (timer == null) {
			long startTime = getStartTimeFromPreferences();
			if (startTime != START_TIME_OFF) {
				long remainingTimeInSeconds = getRemainingTimeInSeconds();
				if (remainingTimeInSeconds != REMAINING_TIME_EXPIRED) {
					// Notifying again under the same id replaces the ongoing notification rather
					// than adding a second one.
					showNotification();
					timer = new Timer();
					// The first tick runs at once, then every second; each tick recomputes the
					// remaining time from the stored start time instead of counting down, so a
					// missed tick causes no drift.
					timer.schedule(new TimerTask() { 
						@Override
						public void run() {
							int seconds = getRemainingTimeInSeconds();
							// A listener removed between ticks makes the task cancel its own
							// timer. The listener is read once, as the main thread may clear it.
							OnDoNotDisturbListener listener = onDoNotDisturbListener;
							if (listener == null) {
								stopTimer();
							} else {
								listener.onTimeChange(seconds);
							}
						}						
					}, 0, DateUtils.SECOND_IN_MILLIS);
				}
			}
		}
	}

	/**
	 * A cancelled Timer cannot be reused, so the field is nulled to let startTimer create a new
	 * one.
	 */
	private synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * Example: duration 3600 and a start 600 s ago give 3600 - 600 = 3000; after 4000 s the result
	 * would be -400 and is clamped to 0, REMAINING_TIME_EXPIRED. An unparseable duration yields -1
	 * and is clamped too.
	 */
	public int getRemainingTimeInSeconds() {
		int durationTimeInSeconds = (int) getTimeFromPreferences();
		int passedTimeInSeconds = getPassedTimeInSeconds();
		int remainingTimeInSeconds = durationTimeInSeconds - passedTimeInSeconds;
		if (remainingTimeInSeconds < 0) remainingTimeInSeconds = 0;
		return remainingTimeInSeconds;
	}	
	
	private int getPassedTimeInSeconds() {
		long startTime = getStartTimeFromPreferences();
		if (startTime == START_TIME_OFF) {
			// With no start time the passed time is 0, so an unstarted period reports its full
			// duration as remaining.
			return (int) startTime;
		} else {
			// Integer division drops the partial second, e.g. 2500 ms elapsed counts as 2.
			return (int) ((System.currentTimeMillis() - startTime) / DateUtils.SECOND_IN_MILLIS);
		}
	}
	
	private void startStartTime() {
		saveStartTimeToPreferences(System.currentTimeMillis());
	}

	private void resetStartTime() {
		saveStartTimeToPreferences(0);
	}

	private long getStartTimeFromPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREFERENCE_DO_NOT_DISTURB_START_TIME, START_TIME_OFF);
	}
	
	private void saveStartTimeToPreferences(long startTimeInMilliseconds) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(PREFERENCE_DO_NOT_DISTURB_START_TIME, startTimeInMilliseconds);
		editor.commit();
	}						         		         	
	
	public long getTimeFromPreferences() {
		long durationInSeconds = DURATION_UNKNOWN;		    	
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the default resource value when nothing is stored under the key.
		String value = sharedPreferences.getString(context.getString(R.string.pref_do_not_disturb_key), context.getString(R.string.pref_do_not_disturb_default_value));
		try {
			durationInSeconds = Long.valueOf(value);
		} catch (NumberFormatException e) {}
		return durationInSeconds;
	}

	/**
	 * Only strings found in the entries values array are stored; for any other value
	 * getIndexInResourceArray throws, the preference is left unchanged and false is returned.
	 */
	public boolean saveTimeToPreferences(String durationInSeconds) {
		boolean result = false;
		try {
			getIndexInResourceArray(durationInSeconds);			
		} catch (Exception e) {
			return result;
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(context.getString(R.string.pref_do_not_disturb_key), durationInSeconds);
		editor.commit();
		return true;
	}				         		         	

	/**
	 * Linear search returning the position of the first equal entry, e.g. a match with the third
	 * entry returns 2; no match throws an exception whose message names the value and the whole
	 * array.
	 */
	public int getIndexInResourceArray(String value) throws Exception { 
		int index = 0;
		String[] values = context.getResources().getStringArray(R.array.pref_do_not_disturb_entries_values);
		for (String v : values) {
			if (v.equals(value)) {
				return index;
			} else {
				index++;
			}
		}			       
		String error_message = String.format(context.getString(R.string.exception_value_not_found), value, Arrays.toString(values));
		throw new Exception(error_message);
	}					         		         	

	private void setAlarmManagerTimeFinished() {
		saveRunningToPreferences(true);
		// Right after startStartTime the remaining time equals the full duration, so the alarm
		// fires at now plus the duration.
		long timeFinished = System.currentTimeMillis() + (getRemainingTimeInSeconds() * DateUtils.SECOND_IN_MILLIS);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = getAlarmManagerPendingIntent();
		// From KitKat on, set may be deferred and batched by the system, so setExact keeps the end
		// of the period on time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, timeFinished, pendingIntent);
		} else {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeFinished, pendingIntent);
		}		
	}
	
	private void removeAlarmManager() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(getAlarmManagerPendingIntent());
		// The flag is cleared after cancelling, so isRunning turns false once no end alarm is
		// pending.
		saveRunningToPreferences(false);
	}
	
	private PendingIntent getAlarmManagerPendingIntent() {
		// The fixed request code and an identical Intent give the same PendingIntent in both set and
		// cancel, so cancel matches the pending alarm.
		Intent intent = new Intent(context, DoNotDisturbIntentService.class);
		return PendingIntent.getService(context, Constant.REQUEST_CODE_DO_NOT_DISTURB_INTENT_SERVICE, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
	}
	
	private void saveRunningToPreferences(boolean running) {	
		// to show, if the alarm manager is running
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREFERENCE_DO_NOT_DISTURB_RUNNING, running);
		editor.commit();
	}
	
	/**
	 * Reads the stored flag, which survives process restarts, not the in-memory status.
	 */
	public boolean isRunning() {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCE_DO_NOT_DISTURB_RUNNING, false);	
		
	}
	
	public void showNotification() {
		// ongoing notification while do not disturb is active
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// intent with extra category to open in main activity
		Intent resultIntent = new Intent(context, MainActivity.class);
		// The category extra makes the main activity open on the settings category when the
		// notification is tapped.
		resultIntent.putExtra(Category.EXTRA_CATEGORY, Category.SETTINGS);
		// The fixed request code with FLAG_UPDATE_CURRENT keeps a single PendingIntent for this
		// notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Constant.REQUEST_CODE_DO_NOT_DISTURB_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// build notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		// Ongoing keeps the user from swiping the notification away while the period runs;
		// removeNotification cancels it by the same id.
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.ic_stat_do_not_disturb);
		builder.setColor(context.getResources().getColor(R.color.app_main));
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(String.format(context.getString(R.string.notification_do_not_disturb_active), context.getString(R.string.pref_do_not_disturb)));
		builder.setContentIntent(pendingIntent);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		// notify
		notificationManager.notify(Constant.NOTIFICATION_ID_DO_NOT_DISTURB, builder.build());
	}
	
	private void removeNotification() {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Constant.NOTIFICATION_ID_DO_NOT_DISTURB);
	}

	/**
	 * Opens the alarm center with all unconfirmed alarms, newest first; with none, or a failed
	 * query, it does nothing. It resets the reminder count, unlike the reminder path in
	 * AlarmBroadcastReceiver, which raises it.
	 */
	public void showOpenAlarms() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		try {
			alarms = AlarmController.getInstance(context).getAlarms(" WHERE confirmation_status = 0 ORDER BY timestamp_created DESC");
		} catch (Exception e) {}
		if (alarms.size() < 1) return;
		int alarmSize = alarms.size();
		long[] ids = new long[alarmSize];
		for (int i = 0; i < alarmSize; i++) {
			ids[i] = alarms.get(i).getId();
		}
		ReminderManager.getInstance(context).reset();
		AlarmBellManager.getInstance().setRing(true);
		Intent intent = new Intent(context, AlarmCenterActivity.class);
		// The stored context is the application context, which has no task, so the new-task flag
		// is required.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(Alarm.EXTRA_IDS, ids);
		context.startActivity(intent);
	}
			
	/**
	 * Setting a listener starts the ticker if a period is running; passing null stops it, and a
	 * running tick also stops the timer when it finds no listener.
	 */
	public void setOnDoNotDisturbListener(OnDoNotDisturbListener onDoNotDisturbListener) {
		this.onDoNotDisturbListener = onDoNotDisturbListener;
		if (onDoNotDisturbListener == null) {
			stopTimer();
		} else {
			startTimer();
		}		
	}
	
	public OnDoNotDisturbListener getOnDoNotDisturbListener() {
		return onDoNotDisturbListener;	
	}

}
