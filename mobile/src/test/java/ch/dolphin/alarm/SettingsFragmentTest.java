/*
 * Tests the settings screen, opened as drawer category 3 of MainActivity. Static helpers open it,
 * tap a preference row by its key and pick an item in the latest list dialog, each idling the main
 * looper afterwards. The tests set packages through Parcel, preferences and hardware features
 * first, then check summaries, which entries exist, the do-not-disturb countdown and the length of
 * the sound list. The controller field keeps each opened activity so tests can reach its action
 * bar or tear it down.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.CustomSound;
import ch.dolphin.module.DoNotDisturb;
import ch.dolphin.shop.Parcel;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the private open() each time the settings are opened, so it always refers to the
     * latest activity.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** Opens the settings the way the widget and the do-not-disturb notification do. */
    public static SettingsFragment open(ActivityController<MainActivity>[] holder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ExtraCategory", 3);
        holder[0] = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) holder[0].get().getFragmentManager().findFragmentById(R.id.FrameLayoutMainContainer);
    }

    /** Taps the entry of the given key in the settings list. */
    public static void click(SettingsFragment fragment, int key) {
        // Matches the preference object by identity against the adapter's items and clicks that
        // position with a freshly made row view. If the key is not in the list, nothing is clicked
        // but the looper is still idled.
        Preference preference = fragment.findPreference(fragment.getString(key));
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the latest list dialog. */
    public static void pick(int position) {
        // Acts on the latest AlertDialog and clicks the position with a new row view, the same way
        // as click.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * String.valueOf turns a null summary into the text "null", so the comparison fails instead of
     * throwing.
     */
    private String summary(SettingsFragment fragment, int key) {
        return String.valueOf(fragment.findPreference(fragment.getString(key)).getSummary());
    }

    @SuppressWarnings("unchecked")
    private SettingsFragment open() {
        ActivityController<MainActivity>[] holder = new ActivityController[1];
        SettingsFragment fragment = open(holder);
        controller = holder[0];
        return fragment;
    }

    @Test
    public void settingsShowStoredValuesAndOpenTheCustomSoundScreen() {
        // With both packages the custom sound and filter entries exist, as the case table in
        // entriesFollowPackagesAndHardware shows. Sound "4" is the custom sound choice.
        Parcel.getInstance(app).setPackage(Arrays.asList("package1", "package2"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_sound_key), "4")
                .putString(app.getString(R.string.pref_log_delete_period_key), "1")
                .putString(app.getString(R.string.pref_log_delete_count_key), "50")
                .putString(app.getString(R.string.pref_filter_notification_key), "FIRE").commit();
        // The file name stored here is what the custom sound entry shows as its summary.
        CustomSound customSound = new CustomSound(app);
        customSound.setFilename("bell.ogg");
        customSound.storeFilenameToPreferences();

        SettingsFragment fragment = open();

        assertEquals("Settings", controller.get().getSupportActionBar().getTitle());
        assertEquals("Custom sound", summary(fragment, R.string.pref_sound_key));
        assertEquals("bell.ogg", summary(fragment, R.string.pref_custom_sound_key));
        // The entry is enabled because the selected sound is the custom one.
        assertTrue(fragment.findPreference(app.getString(R.string.pref_custom_sound_key)).isEnabled());
        assertEquals("Off", summary(fragment, R.string.pref_do_not_disturb_key));
        assertEquals("Delete alarms older than 1 day", summary(fragment, R.string.pref_log_delete_period_key));
        assertEquals("Keep at most 50 alarms", summary(fragment, R.string.pref_log_delete_count_key));
        assertEquals("Only messages matching FIRE raise an alarm", summary(fragment, R.string.pref_filter_notification_key));

        click(fragment, R.string.pref_custom_sound_key);
        assertEquals(CustomSoundActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doNotDisturbCountsDownLiveAndOffEndsItAtOnce() throws Exception {
        // An alarm is stored before the settings open, because turning do-not-disturb off must
        // hand it to the alarm center.
        Alarm alarm = new Alarm(app);
        alarm.setTrigger("+41791234567");
        alarm.setTimestampCreatedNow();
        AlarmController.getInstance(app).saveAlarm(alarm);
        SettingsFragment fragment = open();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        click(fragment, R.string.pref_do_not_disturb_key);
        // Item 4 of the do-not-disturb list stores "3600" as a string preference.
        pick(4); // 1 hour
        assertEquals("3600", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_do_not_disturb_key), ""));
        assertTrue(DoNotDisturb.getInstance(app).isRunning());
        String first = waitForSummaryChange(fragment, "Off");
        // The first summary after "Off" may still show the full hour or may already have ticked
        // below it, which is why both forms are accepted.
        assertTrue(first, first.matches("1 hour 0 minutes 0 seconds|59 minutes 5\\d seconds"));
        assertTrue(waitForSummaryChange(fragment, first).matches("59 minutes 5\\d seconds"));

        click(fragment, R.string.pref_do_not_disturb_key);
        pick(0); // Off (the summary is not checked: a tick already on its way may still land)
        assertFalse(DoNotDisturb.getInstance(app).isRunning());
        // Notification 3 must be gone once do-not-disturb is off.
        assertNull(shadowOf(notifications).getNotification(3));
        Intent center = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmCenterActivity.class.getName(), center.getComponent().getClassName());
        boolean listed = false;
        // The alarm center may receive other ids, and only the presence of the stored alarm's id
        // is required.
        for (long id : center.getLongArrayExtra("ExtraIDs")) listed |= id == alarm.getId();
        assertTrue(listed);
    }

    /** The countdown ticks on its own timer thread and posts to the main thread. */
    private String waitForSummaryChange(SettingsFragment fragment, String old) throws InterruptedException {
        for (int i = 0; i < 50 && summary(fragment, R.string.pref_do_not_disturb_key).equals(old); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return summary(fragment, R.string.pref_do_not_disturb_key);
    }

    @Test
    public void entriesFollowPackagesAndHardware() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // One flag sets the vibrator and both camera features together. package2 adds the custom,
        // vibration and flash entries and grows the sound list from 3 to 5. The filter entry
        // appears only with package1.
        String[][] cases = {
                // packages, vibrator and flash, entries shown, sound list length
                {"", "yes", "sound", "3"},
                {"package1", "yes", "sound filter", "3"},
                {"package2", "yes", "sound custom vibration flash", "5"},
                {"package2", "no", "sound custom", "5"},
        };
        for (String[] c : cases) {
            // An empty first column stands for no packages at all.
            Parcel.getInstance(app).setPackage(c[0].isEmpty() ? Arrays.<String>asList() : Arrays.asList(c[0]));
            boolean hardware = c[1].equals("yes");
            shadowOf(vibrator).setHasVibrator(hardware);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, hardware);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, hardware);

            SettingsFragment fragment = open();
            StringBuilder shown = new StringBuilder();
            int[] keys = {R.string.pref_sound_key, R.string.pref_custom_sound_key, R.string.pref_vibration_key,
                    R.string.pref_camera_flash_key, R.string.pref_cat_filter_key};
            String[] names = {"sound", "custom", "vibration", "flash", "filter"};
            for (int i = 0; i < keys.length; i++) {
                if (fragment.findPreference(app.getString(keys[i])) != null) {
                    shown.append(shown.length() > 0 ? " " : "").append(names[i]);
                }
            }
            // The package column is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], shown.toString());
            Preference custom = fragment.findPreference(app.getString(R.string.pref_custom_sound_key));
            // The default sound value is 0, not the custom one, so the custom entry is disabled
            // whenever it exists.
            assertTrue(custom == null || !custom.isEnabled()); // sound 0 is not "custom"

            click(fragment, R.string.pref_sound_key);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[0], Integer.parseInt(c[3]), dialog.getListView().getAdapter().getCount());
            dialog.dismiss();
            // Each case's activity is torn down before the next open() replaces the controller.
            controller.pause().stop().destroy();
        }
    }
}
