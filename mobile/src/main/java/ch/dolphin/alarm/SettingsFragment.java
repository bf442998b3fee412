/*
 * Builds the settings screen from the preferences XML and trims it to what the device and the
 * enabled Parcel features allow. onPreferenceChange sends each edited value to a helper that
 * rewrites that preference's summary. The do-not-disturb list is tied to the shared DoNotDisturb
 * instance: choosing a non-default entry restarts its countdown, and the fragment, registered as
 * listener between onResume and onPause, shows the remaining time as the summary. When the
 * countdown ends, the summary and value go back to the default.
 */
package ch.dolphin.alarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.media.CameraFlash;
import ch.dolphin.media.Rumble;
import ch.dolphin.media.Sound;
import ch.dolphin.model.CustomSound;
import ch.dolphin.module.DoNotDisturb;
import ch.dolphin.shop.Parcel;
import ch.dolphin.util.Time;
import ch.dolphin.widget.ShopEditTextPreference;
import ch.dolphin.widget.SoundPreference;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, DoNotDisturb.OnDoNotDisturbListener {

	private ListPreference listPreferenceDoNotDisturb;
	private Preference preferenceCustomSound;
	private SoundPreference preferenceSound;
	private DoNotDisturb doNotDisturb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Fetched before setLayout, because setPreferenceDoNotDisturb, called from there, uses it.
		this.doNotDisturb = DoNotDisturb.getInstance(this.getActivity());

		setLayout();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The cast assumes the returned view sits in a FrameLayout; the margins from the dimension
		// resources are applied to all four sides.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();

		int horizontalMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
		int verticalMargin   = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
		params.leftMargin   = horizontalMargin;
		params.rightMargin  = horizontalMargin;
		params.topMargin    = verticalMargin;
		params.bottomMargin = verticalMargin;

		v.setBackgroundResource(R.drawable.default_bg);

		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());

		// Brings the list back in line with the stored value before the listener is attached,
		// since the list can show a different value than the one stored.
		setPreferenceDoNotDisturbValue();
		this.doNotDisturb.setOnDoNotDisturbListener(this);

		updateLayout();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Detached while paused so countdown callbacks do not touch this fragment's UI; onResume
		// attaches it again.
		this.doNotDisturb.setOnDoNotDisturbListener(null);
		this.preferenceSound.stopSound();
	}

	@SuppressWarnings("deprecation")
	private void setLayout() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		this.listPreferenceDoNotDisturb = (ListPreference)findPreference(getString(R.string.pref_do_not_disturb_key));
		this.preferenceCustomSound      = findPreference(getString(R.string.pref_custom_sound_key));
		this.preferenceSound            = (SoundPreference)findPreference(getString(R.string.pref_sound_key));

		// Category "Alarm"
		// Sound
		this.preferenceSound.setOnPreferenceChangeListener(this);
		// Each summary is set from the stored value or the resource default, because
		// onPreferenceChange fires only on later edits.
		setPreferenceSound(this.preferenceSound, sharedPreferences.getString(getString(R.string.pref_sound_key), getString(R.string.pref_sound_default_value)));

		PreferenceCategory preferenceCategoryAlarm = (PreferenceCategory)findPreference(getString(R.string.pref_cat_alarm_key));
		// Custom sound mute
		if (Parcel.getInstance(this.getActivity()).isSoundMuteCustomEnabled() == true) {
			this.preferenceCustomSound.setOnPreferenceClickListener(this);
		} else {
			preferenceCategoryAlarm.removePreference(this.preferenceCustomSound);
		}
		// Vibration
		Preference preferenceVibration = findPreference(getString(R.string.pref_vibration_key));
		// Vibration is kept only when the device has it and Parcel enables it; camera flash below
		// follows the same rule.
		if ((Rumble.isAvailable(this.getActivity()) == false)||(Parcel.getInstance(this.getActivity()).isControllingVibrationEnabled() == false)) {
			preferenceCategoryAlarm.removePreference(preferenceVibration);
		}
		// Camera flash
		Preference preferenceCameraFlash = findPreference(getString(R.string.pref_camera_flash_key));
		if ((CameraFlash.isAvailable(this.getActivity()) == false)||(Parcel.getInstance(this.getActivity()).isControllingCameraFlashEnabled() == false)) {
			preferenceCategoryAlarm.removePreference(preferenceCameraFlash);
		}

		// Do not disturb
		this.listPreferenceDoNotDisturb.setOnPreferenceChangeListener(this);
		// Here the stored value equals the value passed, so setPreferenceDoNotDisturb only resets
		// the summary when that value is the default.
		setPreferenceDoNotDisturb(this.listPreferenceDoNotDisturb, sharedPreferences.getString(getString(R.string.pref_do_not_disturb_key), getString(R.string.pref_do_not_disturb_default_value)));
		// Log delete period (day)
		Preference preferenceLogDeletePeriod = findPreference(getString(R.string.pref_log_delete_period_key));
		preferenceLogDeletePeriod.setOnPreferenceChangeListener(this);
		setPreferenceLogDeletePeriod(preferenceLogDeletePeriod, sharedPreferences.getString(getString(R.string.pref_log_delete_period_key), getString(R.string.pref_log_delete_period_default_value)));
		// Log delete count
		Preference preferenceLogDeleteCount = findPreference(getString(R.string.pref_log_delete_count_key));
		preferenceLogDeleteCount.setOnPreferenceChangeListener(this);
		setPreferenceLogDeleteCount(preferenceLogDeleteCount, sharedPreferences.getString(getString(R.string.pref_log_delete_count_key), getString(R.string.pref_log_delete_count_default_value)));

		// Category "Filter"
		// Notification filter
		PreferenceCategory preferenceCategoryFilter = (PreferenceCategory)findPreference(getString(R.string.pref_cat_filter_key));
		ShopEditTextPreference preferenceFilterNotification = (ShopEditTextPreference)findPreference(getString(R.string.pref_filter_notification_key));
		// If the filter feature is off, the whole filter category is removed from the screen, not
		// just the single entry.
		if (Parcel.getInstance(this.getActivity()).isPrivateMessageFilterEnabled() == true) {
			preferenceFilterNotification.setOnPreferenceChangeListener(this);
			setPreferenceFilterNotification(preferenceFilterNotification, sharedPreferences.getString(getString(R.string.pref_filter_notification_key), getString(R.string.pref_filter_notification_default_value)));
		} else {
			getPreferenceScreen().removePreference(preferenceCategoryFilter);
		}
	}

	private void updateLayout() {
		// Runs on every resume, so the custom sound summary shows the file name read from
		// preferences after a return from CustomSoundActivity.
		if (Parcel.getInstance(this.getActivity()).isSoundMuteCustomEnabled() == true) {
			Preference preferenceCustomSound = findPreference(getString(R.string.pref_custom_sound_key));
			CustomSound customSound          = new CustomSound(this.getActivity());
			preferenceCustomSound.setSummary(customSound.getFilenameFromPreferences());
		}
	}

	@SuppressWarnings("deprecation")
	private void setPreferenceSound(Preference preference, String value) {
		// The value is parsed as an index into the sound entries array, so it must be a numeric
		// string within that array.
		preference.setSummary(this.getResources().getStringArray(R.array.pref_sound_entries)[Integer.valueOf(value)]);
		// The custom sound entry is clickable only while the selected sound is Sound.CUSTOM.
		if (value.equals(String.valueOf(Sound.CUSTOM)) == true) {
			this.preferenceCustomSound.setEnabled(true);
		} else {
			this.preferenceCustomSound.setEnabled(false);
		}
	}

	@SuppressWarnings("deprecation")
	private void setPreferenceDoNotDisturb(Preference preference, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// During a change this still reads the previous value, because onPreferenceChange runs
		// before the framework saves the new one.
		String oldValue = sharedPreferences.getString(getString(R.string.pref_do_not_disturb_key), getString(R.string.pref_do_not_disturb_default_value));
		// An unchanged value only refreshes the summary when it is the default, which keeps a
		// running countdown summary intact.
		if (oldValue.equals(value) == true) {
			if (value.equals(getString(R.string.pref_do_not_disturb_default_value)) == true) {
				resetPreferenceDoNotDisturbSummary();
			}
		} else {
			int index;
			int defaultIndex     = Integer.valueOf(getString(R.string.pref_do_not_disturb_default_value));
			try {
				// If the value has no index in the resource array, the method returns before
				// anything is saved or restarted.
				index = this.doNotDisturb.getIndexInResourceArray(value);
			} catch (Exception e) {
				return;
			}

			// The new value is written here at once, before DoNotDisturb is reset or restarted
			// below.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(getString(R.string.pref_do_not_disturb_key), value);
			editor.commit();

			// Choosing the default entry stops listening, resets DoNotDisturb, shows that entry's
			// label as summary and calls showOpenAlarms.
			if (index == defaultIndex) {
				this.doNotDisturb.setOnDoNotDisturbListener(null);
				this.doNotDisturb.reset();
				preference.setSummary(this.getResources().getStringArray(R.array.pref_do_not_disturb_entries)[index]);

				this.doNotDisturb.showOpenAlarms();
			} else {
				// Any other entry restarts the countdown: stop, then start, then the listener is
				// attached again so time updates reach the summary.
				this.doNotDisturb.stop();
				this.doNotDisturb.start();
				this.doNotDisturb.setOnDoNotDisturbListener(this);
			}
		}
	}

	private void setPreferenceDoNotDisturbValue() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		String defaultValue = getString(R.string.pref_do_not_disturb_default_value);
		String value = sharedPreferences.getString(getString(R.string.pref_do_not_disturb_key), defaultValue);
		String listPreferenceValue = this.listPreferenceDoNotDisturb.getValue();
		// setValue is called only when the list differs from storage, avoiding a needless write.
		if (value.equals(listPreferenceValue) == false) {
			this.listPreferenceDoNotDisturb.setValue(value);
		}
		if (value.equals(defaultValue) == true) {
			resetPreferenceDoNotDisturbSummary();
		}
	}

	@SuppressWarnings("deprecation")
	private ListPreference resetPreferenceDoNotDisturbSummary() {
		// Always uses entry 0 of the array as the summary, whatever the default value string
		// holds.
		this.listPreferenceDoNotDisturb.setSummary(this.getResources().getStringArray(R.array.pref_do_not_disturb_entries)[0]);

		return this.listPreferenceDoNotDisturb;
	}

	@SuppressWarnings("deprecation")
	private void setPreferenceLogDeletePeriod(Preference preference, String value) {
		// The parsed day count is passed twice: as the number in the summary format and as the
		// quantity that picks the plural form of the day word.
		preference.setSummary(String.format(getString(R.string.pref_log_delete_period_summary), Integer.valueOf(value), this.getResources().getQuantityString(R.plurals.pref_log_delete_period_days, Integer.valueOf(value))));
	}

	@SuppressWarnings("deprecation")
	private void setPreferenceLogDeleteCount(Preference preference, String value) {
		preference.setSummary(String.format(getString(R.string.pref_log_delete_count_summary), Integer.valueOf(value)));
	}

	@SuppressWarnings("deprecation")
	private void setPreferenceFilterNotification(Preference preference, String value) {
		if (value.equals(getString(R.string.pref_filter_notification_default_value)) == true) {
			preference.setSummary(R.string.pref_filter_notification_summary1);
		} else {
			preference.setSummary(String.format(getString(R.string.pref_filter_notification_summary2), value));
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean status = false;

		// Only the custom-sound key is handled; returning true marks the click as consumed.
		if (preference.getKey().equals(getString(R.string.pref_custom_sound_key)) == true) {
			Intent intent = new Intent(this.getActivity(), CustomSoundActivity.class);
			startActivity(intent);

			status = true;
		}

		return status;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true lets the framework save the new value; keys not listed here return false,
		// so their changes are rejected.
		boolean status = true;
		String preferenceKey = preference.getKey();

		if (preferenceKey.equals(getString(R.string.pref_sound_key)) == true) {
			setPreferenceSound(preference, String.valueOf(newValue));
		} else if (preferenceKey.equals(getString(R.string.pref_do_not_disturb_key)) == true) {
			setPreferenceDoNotDisturb(preference, String.valueOf(newValue));
		} else if (preferenceKey.equals(getString(R.string.pref_log_delete_period_key)) == true) {
			setPreferenceLogDeletePeriod(preference, String.valueOf(newValue));
		} else if (preferenceKey.equals(getString(R.string.pref_log_delete_count_key)) == true) {
			setPreferenceLogDeleteCount(preference, String.valueOf(newValue));
		} else if (preferenceKey.equals(getString(R.string.pref_filter_notification_key)) == true) {
			setPreferenceFilterNotification(preference, String.valueOf(newValue));
		} else {
			status = false;
		}

		return status;
	}

	@Override
	public void onTimeChange(final int remainingTimeInSeconds) {
		// The countdown callback is posted to the UI thread before the summary is changed, since
		// it can arrive on another thread.
		this.getActivity().runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				listPreferenceDoNotDisturb.setSummary(Time.getHumanReadableDaysHoursMinutesSeconds(getActivity(), remainingTimeInSeconds));
			}
		});
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onTimeFinished() {
		this.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				ListPreference listPreference = resetPreferenceDoNotDisturbSummary();
				// Putting the list back to the default value also stores it, without a call to
				// onPreferenceChange, so no DoNotDisturb reset runs from here.
				listPreference.setValue(getString(R.string.pref_do_not_disturb_default_value));
			}
		});
	}
}
