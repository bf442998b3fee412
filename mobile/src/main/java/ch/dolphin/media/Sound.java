/*
 * Plays the alarm sound chosen in preferences through one shared MediaPlayer, using either one of
 * three bundled raw sounds or a custom file. Also raises the music stream volume and restores it.
 * Preference values map to the index constants. setVolume saves the earlier level in a static
 * field, which resetVolume restores once.
 */
package ch.dolphin.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;
import ch.dolphin.model.CustomSound;

/**
 * Start/stop alarm sound
 */
public class Sound {
	/**
	 * These are preference indices: 0 to 2 select SOUND_POOL entries, 3 means mute and 4 the
	 * custom file.
	 */
	public static final int PREDEFINED1 = 0;
	public static final int PREDEFINED2 = 1;
	public static final int PREDEFINED3 = 2;
	public static final int CUSTOM      = 4;
	public static final int MUTE        = 3;

	public static final int[] SOUND_POOL = { R.raw.alarm0, R.raw.alarm1, R.raw.alarm2 };

	private static int currentVolume = -1;
	private static Sound sound = null;
	private MediaPlayer mediaPlayer = null;

	private Sound() {
		mediaPlayer = new MediaPlayer();
	}

	public static synchronized Sound getInstance() {
		if (sound == null) {
			sound = new Sound();
		}
		return sound;
	}

	public static void setVolumeFull(Context context) {
		setVolume(context, 100);
	}

	public static void setVolume(Context context, int percentVolume) {
		final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Takes a percentage of the maximum, truncated and clamped to 1..max. With max 15, 50
		// gives 7, 0 gives 1 and 200 gives 15.
		final int numVolume = (int)(maxVolume / 100.0f * percentVolume);
		final int minVolume = 1;
		int setVolume = Math.max(minVolume, Math.min(maxVolume, numVolume));

		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
	}

	public void resetVolume(Context context) {
		if (currentVolume >= 0) {
			final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
			// -1 marks that nothing is saved, so a second reset does nothing until setVolume runs
			// again.
			currentVolume = -1;
		}
	}

	public void play(Context context) {
		// Any playing sound is stopped and its player released before the player is replaced.
		stop();
		destory();

		int soundId = getSoundIndexFromPreferences(context);
		// destory has just left mediaPlayer null, so only a created custom player reaches the
		// looping branch; setLooping is not called on players from the else branch.
		if (isCustomSound(soundId) && CustomSound.isAvailable(context)) {
			mediaPlayer = MediaPlayer.create(context, Uri.fromFile(CustomSound.getStoragePath(context)));
		}
		// create returns null for a file that the player cannot open.
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(true);
		}
		else {
			// A custom sound without its file, or with a file the player cannot open, falls back
			// to the first predefined sound.
			mediaPlayer = MediaPlayer.create(context, SOUND_POOL[isCustomSound(soundId) ? PREDEFINED1 : soundId]);
		}
		mediaPlayer.start();
	}

	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// Acts only while playing. destory releases and nulls the player, so a second destory
			// does nothing.
			mediaPlayer.stop();
		}
	}

	public void destory() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	public static int getSoundIndexFromPreferences(Context context) {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference is stored as a string and parsed, so a non-numeric value throws
		// NumberFormatException.
		return Integer.valueOf(sharedPreferences.getString(context.getString(R.string.pref_sound_key), context.getString(R.string.pref_sound_default_value)));
	}

	public static boolean isMute(Context context) {
		return getSoundIndexFromPreferences(context) == Sound.MUTE;
	}

	public static boolean isCustomSound(int soundIndex) {
		return (soundIndex == Sound.CUSTOM);
	}

	public static boolean isPredefined(int soundIndex) {
		// True for 0, 1 and 2, the indices that SOUND_POOL covers.
		return (soundIndex >= PREDEFINED1 && soundIndex <= PREDEFINED3);
	}
}
