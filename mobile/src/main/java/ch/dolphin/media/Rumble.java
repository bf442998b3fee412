/*
 * Drives the vibrator for alarms through one shared instance: start picks a pattern from call
 * state and alarm type, and stop cancels it. The Vibrator service comes from the context of the
 * first getInstance call. Each call replaces the static context that isCallActive uses.
 */
package ch.dolphin.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;
import ch.dolphin.model.AlarmType;

/**
 * Start/stop vibration
 */
public class Rumble {
	private static Context context = null;
	private static Rumble rumble = null;
	private Vibrator vibrator;

	private Rumble() {
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public static synchronized Rumble getInstance(Context context) {
		Rumble.context = context;
		if (rumble == null) {
			rumble = new Rumble();
		}
		return rumble;
	}

	public void start() {
		if (isCallActive()) {
			// Patterns alternate wait and buzz durations, starting with a wait: here a 400 ms
			// wait, then a 100 ms buzz. During a call it plays once (repeat -1). The default alarm
			// type plays the long sequence once, and other types repeat this pulse from index 0
			// until stop.
			vibrator.vibrate(new long[]{400L, 100L}, -1);
		}
		else if (AlarmType.getInstance().isTypeDefault()) {
			vibrator.vibrate(getSequence(), -1);
		}
		else {
			vibrator.vibrate(new long[]{400L, 100L}, 0);
		}
	}

	public void stop() {
		vibrator.cancel();
	}

	public static boolean isAvailable(Context context) {
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// A missing service or a device without a vibrator both report unavailable.
		return vibrator != null && vibrator.hasVibrator();
	}

	public static boolean isEnabled(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(context.getString(R.string.pref_vibration_key), context.getResources().getBoolean(R.bool.pref_vibration_default_value));
	}

	private boolean isCallActive() {
		AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return (manager.getMode() == AudioManager.MODE_IN_CALL);
	}

	public long[] getSequence() {
		// Pause seconds add up to 71 and pulse seconds to 71, so the sequence spans 142 s. The
		// gaps before the eleven stages grow from 1 s to 30 s.
		ch.dolphin.model.Vibrator vibration = new ch.dolphin.model.Vibrator();

		setVibration(vibration,  1, 7);
		setVibration(vibration,  2, 7);
		setVibration(vibration,  2, 5);
		setVibration(vibration,  3, 5);
		setVibration(vibration,  3, 3);
		setVibration(vibration,  2, 4);
		setVibration(vibration,  3, 7);
		setVibration(vibration,  4, 5);
		setVibration(vibration,  7, 11);
		setVibration(vibration, 14, 12);
		setVibration(vibration, 30, 5);

		return vibration.getValue();
	}

	private void setVibration(ch.dolphin.model.Vibrator vibration, int pauseSeconds, int vibrationSeconds) {
		// Each i adds two pairs of a 400 ms pause and a 100 ms buzz, one second in all; the
		// stage's first pause also gets pauseSeconds. setVibration(1, 7) thus adds 14 buzzes over
		// 8 s, the first after 1400 ms.
		for(int i = 0; i < vibrationSeconds; i++) {
			for(int j = 0; j < 2; j++) {
				if ((i == 0) && (j == 0)) {
					vibration.addPause(pauseSeconds * 1000L + 400L);
				}
				else {
					vibration.addPause(400L);
				}
				vibration.addVibration(100L);
			}
		}
	}
}
