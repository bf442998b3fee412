package ch.dolphin.module;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import ch.dolphin.atur.R;
import ch.dolphin.notification.AlarmNotification;
import ch.dolphin.util.Constant;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		
		/*	do not disturb */
		resetPreference();
		startMaintenance();
		/* alarm notification */
		startAlarmNotification();
	}
	
	
	private void resetPreference() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// A reboot clears AlarmManager alarms, including the do-not-disturb finish alarm, so the
		// duration is put back to the first entry of the values array, and do not disturb is reset
		// in full: the running flag and the start time are cleared too.
		editor.putString(
				context.getString(R.string.pref_do_not_disturb_key),
				context.getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[0]);
		editor.commit();
		DoNotDisturb.getInstance(context).reset();
	}
	
	
	private void startMaintenance() {
		// it will run each twelve hours
		Intent intent = new Intent(context, MaintenanceService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, Constant.REQUEST_CODE_MAINTENANCE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long startTime = System.currentTimeMillis();
		long interval = 12 * DateUtils.HOUR_IN_MILLIS;
		// The first run is due now. The inexact repeat lets the system batch it at roughly 12-hour
		// (43,200,000 ms) intervals.
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, interval, pendingIntent);
	}
	
	
	private void startAlarmNotification() {
		AlarmNotification alarmNotification = AlarmNotification.getInstance(context);
		alarmNotification.start();
	}

}
