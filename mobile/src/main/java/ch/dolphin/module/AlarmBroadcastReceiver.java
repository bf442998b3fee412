/*
 * Receives alarm broadcasts and opens the alarm center for them. A reminder broadcast replaces any
 * given ids with all unconfirmed alarms, newest first, and raises the reminder count; any other
 * broadcast resets that count and keeps the ids from the intent. In both cases the ring flag is
 * set before the activity starts.
 */
package ch.dolphin.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;

import java.util.ArrayList;
import java.util.List;

/**
 * class AlarmBroadcastReceiver to show Alarm in AlarmCenterActivity
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				long[] ids = null;
				if (bundle.containsKey(Alarm.EXTRA_IDS)) {
					ids = bundle.getLongArray(Alarm.EXTRA_IDS);
				}

				if (bundle.containsKey(ReminderManager.EXTRA_REMINDER)
						&& bundle.getBoolean(ReminderManager.EXTRA_REMINDER,
								false)) {

					List<Alarm> alarms = new ArrayList<Alarm>();
					try {
						alarms = AlarmController.getInstance(context).getAlarms(
								" WHERE confirmation_status = 0 ORDER BY timestamp_created DESC");
					} catch (Exception e) {
					}
					if (alarms.size() < 1) {
						// A failed query leaves the list empty, so no unconfirmed alarms or a
						// query error ends the reminder without raising the count or opening
						// anything.
						return;
					}

					ReminderManager.getInstance(context).increase();

					int alarmSize = alarms.size();
					ids = new long[alarmSize];
					for (int i = 0; i < alarmSize; i++) {
						ids[i] = alarms.get(i).getId();
					}
				} else {
					ReminderManager.getInstance(context).reset();
				}

				AlarmBellManager.getInstance().setRing(true);

				Intent intentAlarmCenter = new Intent(context,
						AlarmCenterActivity.class);
				// A receiver context has no activity task, so the new-task flag is needed to start
				// an activity from here.
				intentAlarmCenter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentAlarmCenter.putExtra(Alarm.EXTRA_IDS, ids);
				context.startActivity(intentAlarmCenter);

			}

		}

	}

}
