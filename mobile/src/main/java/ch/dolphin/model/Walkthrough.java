/*
 * Records, per walkthrough id, whether that walkthrough was completed, as a boolean in default
 * shared preferences; setCompleted writes the flag and isCompleted reads it, defaulting to false.
 */
package ch.dolphin.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.dolphin.base.util.App;

public class Walkthrough {
	
	public static final String EXTRA_WALKTHROUGH_ID = "ExtraWalkthroughId";
	private static final String PREFERENCE_WALKTHROUGH_COMPLETED = "PreferenceWalkthroughCompleted";
	private Context context;
	private String id = "";
	private boolean showOnEveryAppVersion = true;
	public static final String HIGHLIGHTS = "highlights";

	public Walkthrough(Context context, String id, boolean showOnEveryAppVersion) {
		this.context = context;
		this.id = id;
		this.showOnEveryAppVersion = showOnEveryAppVersion;
	}
	
	public String getId() {
		return id;
	}
	
	public void setCompleted() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(getPreferenceId(), true);
		editor.commit();
	}
	
	public boolean isCompleted() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(getPreferenceId(), false);
	}
	
	/** preference key, bound to the app version code if shown on every app version */
	private String getPreferenceId() {
		int versionCode = 0;
		if (showOnEveryAppVersion) {
			versionCode = App.getVersionCode(context);
		}
		// Example: id highlights at version code 42 gives
		// PreferenceWalkthroughCompleted_highlights_42, so a new version code starts with no flag
		// and isCompleted is false again; without showOnEveryAppVersion the suffix stays _0.
		return PREFERENCE_WALKTHROUGH_COMPLETED + "_" + id + "_" + versionCode;
	}
	
}
