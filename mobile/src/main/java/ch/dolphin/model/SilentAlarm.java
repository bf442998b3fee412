/*
 * Reports whether silent alarm is switched on, reading the default shared preferences and falling
 * back to the resource default when the user never set it.
 */
package ch.dolphin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;

public class SilentAlarm {

    public static boolean isEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(context.getString(R.string.pref_silent_alarm_key), context.getResources().getBoolean(R.bool.pref_silent_alarm_default_value));
    }
}
