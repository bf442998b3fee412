/*
 * Represents a user-chosen alarm sound kept at a fixed file under the app's private files
 * directory, and stores its file name in the default shared preferences.
 */
package ch.dolphin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

public class CustomSound extends Sound{

	private static final String PREFERENCE_CUSTOM_SOUND_NAME = "PreferenceCustomSoundName";

	private static final String CUSTOM_SOUND_FILENAME = "CustomSound";

	private File storagePath;

	public CustomSound(Context context) {
		super(context);

		// The path depends only on the context: filesDir/Sound/CustomSound.
		this.storagePath = this.getStoragePath(context);
	}

	public void storeFilenameToPreferences() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString(CustomSound.PREFERENCE_CUSTOM_SOUND_NAME, this.getFilename());

		// commit writes synchronously, so the name is stored by the time this returns.
		editor.commit();
	}

	public String getFilenameFromPreferences() {

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		// Returns an empty string when nothing has been stored.
		return sharedPreferences.getString(CustomSound.PREFERENCE_CUSTOM_SOUND_NAME, "");
	}

	public File getStoragePath() {
		return storagePath;
	}

	public static File getStoragePath(Context context) {
		return new File(context.getFilesDir().getAbsolutePath() + File.separator + "Sound" + File.separator + CustomSound.CUSTOM_SOUND_FILENAME);
	}

	public static boolean isAvailable(Context context) {

		// Reports whether the custom sound file exists, without needing an instance.
		return getStoragePath(context).exists();
	}
}
