/*
 * Trims stored logs according to user preferences. Alarm entries are removed first by age and then
 * by count. Both limits are read as strings from the default shared preferences, with
 * string-resource defaults. Expired news entries are deleted through the news controller.
 */
package ch.dolphin.util;

import android.content.Context;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.NewsController;

/**
 * This class handles the maintenance of various (log-) items.
 *
 */
public class Maintenance {
    private Context context;

    public Maintenance(Context context) {
        this.context = context;
    }

    public void cleanAlarmLog() {
        cleanAlarmLogByPeriod();
        cleanAlarmLogByCount();
    }

    public void cleanAlarmLogByPeriod() {
        // The preference is stored as a string, so it is parsed here; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        int days = Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.pref_log_delete_period_key),
                                context.getString(R.string.pref_log_delete_period_default_value))
        );
        long timestamp = System.currentTimeMillis();
        // Converts days to milliseconds: 30 days gives 30 * 86,400,000 = 2,592,000,000 ms
        // subtracted from now; the trailing 1000L makes the last multiplication long.
        timestamp -= days * 24*60*60*1000L;
        AlarmController.getInstance(context).deleteAlarmsOlderThan(timestamp);
    }

    public void cleanAlarmLogByCount() {
        int count = Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.pref_log_delete_count_key),
                                context.getString(R.string.pref_log_delete_count_default_value))
        );
        AlarmController.getInstance(context).deleteAlarmsLimitedByCount(count);
    }

    public void cleanNewsLog() {
        NewsController.getInstance(context).deleteNewsExpired();
    }
}
