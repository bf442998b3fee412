/*
 * Formats durations as text: milliseconds as minutes with zero-padded seconds, and whole seconds
 * as localized day, hour, minute and second parts taken from plural resources.
 */
package ch.dolphin.util;

import android.content.Context;

import ch.dolphin.atur.R;

/**
 * This class converts time to a human readable string.
 * 
 */
public class Time {
	public static String getHumanReadableMSS(long milliseconds) {
		long minutes = 0;
		long seconds = 0;
		
		// Zero or negative input leaves both parts at 0, giving "0:00"; e.g. 125000 ms gives 125
		// s, so 2 minutes and 5 seconds, "2:05".
		if (milliseconds > 0) {
			seconds = milliseconds / 1000;				// 60000 -> 60

			minutes = seconds / 60;
			seconds = seconds % 60;
		}
		
	    return String.format("%d:%02d", minutes, seconds);
	}
	
	public static String getHumanReadableDaysHoursMinutesSeconds(Context context, int seconds) {
        // Example: 90061 seconds splits into 1 day, 1 hour, 1 minute and 1 second.
        int days = seconds / 60 / 60 / 24;
        int hours = (seconds / 60 / 60) % 24;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        StringBuilder stringBuilder = new StringBuilder();
        boolean addTimeInfos = false;

        if (days > 0) {
            addTimeInfos = true;
            stringBuilder.append(String.format(context.getResources().getQuantityString(R.plurals.time_days, days), days));
            stringBuilder.append(" ");
        }

        // Once a larger unit has been shown, the smaller ones follow even when zero: 86400 gives
        // days, hours, minutes and seconds, while 45 gives only seconds.
        if (hours > 0 || addTimeInfos == true) {
            addTimeInfos = true;
            stringBuilder.append(String.format(context.getResources().getQuantityString(R.plurals.time_hours, hours), hours));
            stringBuilder.append(" ");
        }

        if (minutes > 0 || addTimeInfos == true) {
            stringBuilder.append(String.format(context.getResources().getQuantityString(R.plurals.time_minutes, minutes), minutes));
            stringBuilder.append(" ");
        }

        // Seconds are always appended, so the result is never empty.
        stringBuilder.append(String.format(context.getResources().getQuantityString(R.plurals.time_seconds, seconds), seconds));

	    return stringBuilder.toString();
	}
}
