/*
 * Checks the alarm sound preference in the settings: picking an entry previews it, OK stores its
 * index, and an alarm's notice service later plays what was stored. The custom entry either opens
 * CustomSoundActivity or falls back to the first sound. setUp fakes the decoder and records every
 * MediaPlayer that gets created, so tests can inspect the preview and the ringing player by
 * position. holder keeps the activity controller that open fills in, so a test can pause the
 * settings later.
 */
package ch.dolphin.widget;

import static ch.dolphin.alarm.SettingsFragmentTest.click;
import static ch.dolphin.alarm.SettingsFragmentTest.open;
import static ch.dolphin.alarm.SettingsFragmentTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.AlarmNoticeService;
import ch.dolphin.alarm.CustomSoundActivity;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.alarm.SettingsFragment;
import ch.dolphin.atur.R;
import ch.dolphin.model.CustomSound;
import ch.dolphin.shop.Parcel;

@RunWith(RobolectricTestRunner.class)
public class SoundPreferenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** Every player the app creates, in order. */
    private final List<MediaPlayer> players = new ArrayList<>();
    @SuppressWarnings("unchecked")
    private final ActivityController<MainActivity>[] holder = new ActivityController[1];

    @Before
    public void setUp() {
        // The device's decoder: every source is a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // As the billing inventory stores a purchased package2.
        Parcel.getInstance(app).setPackage(Arrays.asList("package2"));
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private String stored() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_sound_key), "");
    }

    private static void ok() {
        // The looper is idled after the click, so the dialog's handler has finished before the
        // stored value is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickPreviewsAtFullVolumeAndOkStoresTheIndex() {
        SettingsFragment fragment = open(holder);
        click(fragment, R.string.pref_sound_key);
        // With no value stored yet, the first entry starts out checked.
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());

        pick(4); // custom sound, none stored yet
        assertEquals(CustomSoundActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Picking the custom entry with no file stored only opens the chooser and creates no
        // player.
        assertTrue(players.isEmpty());

        pick(1);
        ShadowMediaPlayer preview = shadowOf(players.get(0));
        assertEquals(R.raw.alarm1, preview.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The preview raises the music stream to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowToast.showedCustomToast("The preview plays the sound once", R.id.TextViewToast));

        ok();
        // OK ends the preview player; index 1 is stored and shown as "Alarm sound 2", so the
        // summary numbers sounds from one.
        assertEquals(ShadowMediaPlayer.State.END, preview.getState());
        assertEquals("1", stored());
        assertEquals("Alarm sound 2", fragment.findPreference(app.getString(R.string.pref_sound_key)).getSummary());

        // Leaving the settings stops a running preview.
        click(fragment, R.string.pref_sound_key);
        pick(2);
        // Pausing the activity ends the second preview, which is players.get(1).
        holder[0].pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    /**
     * Whether the returned player was playing, read before storeAndRing destroys its service.
     */
    private boolean ringing;

    /** Picks an entry, confirms it, then lets an alarm's notice service play what was stored. */
    private MediaPlayer storeAndRing(SettingsFragment fragment, int index, String value) throws Exception {
        click(fragment, R.string.pref_sound_key);
        pick(index);
        ok();
        assertEquals(value, stored());
        // Preview players are cleared, so only the service's own players count below.
        players.clear();
        ServiceController<AlarmNoticeService> service = Robolectric.buildService(AlarmNoticeService.class).create();
        try {
            // The behaviours start one second after creation, on the main thread.
            for (int i = 0; i < 30 && players.isEmpty(); i++) {
                // At most 30 rounds of 50 ms, 1.5 s in total, leave room for the one-second delay
                // before giving up with no player.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The last player is the one that plays (the first ever also creates the app's idle one).
            MediaPlayer played = players.isEmpty() ? null : players.get(players.size() - 1);
            // This is read inside the try block, before the finally block destroys the service.
            ringing = played != null && played.isPlaying();
            return played;
        } finally {
            service.destroy();
        }
    }

    @Test
    public void alarmsPlayTheStoredSoundAndMutePlaysNothing() throws Exception {
        File custom = CustomSound.getStoragePath(app);
        // A 64-byte file at the custom sound's storage path lets entry 4 find a file to play.
        custom.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(custom)) {
            out.write(new byte[64]);
        }
        SettingsFragment fragment = open(holder);

        // Entry 3 stores "3", and the alarm then creates no player at all.
        assertNull(storeAndRing(fragment, 3, "3"));

        MediaPlayer played = storeAndRing(fragment, 2, "2");
        assertEquals(R.raw.alarm2, shadowOf(played).getSourceResId());
        assertTrue(ringing);

        played = storeAndRing(fragment, 4, "4");
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(custom)), shadowOf(played).getDataSource());
        // The custom sound plays from its file and loops.
        assertTrue(ringing && played.isLooping());

        // A custom file that the player cannot open previews nothing and rings the first sound.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(custom)), new java.io.IOException());
        played = storeAndRing(fragment, 4, "4");
        assertEquals(R.raw.alarm0, shadowOf(played).getSourceResId());
        assertTrue(ringing);
    }

    @Test
    public void customSoundWithoutItsFileRingsTheFirstSound() throws Exception {
        // No custom file is ever written in this test, so entry 4 rings alarm0.
        MediaPlayer played = storeAndRing(open(holder), 4, "4");
        assertEquals(R.raw.alarm0, shadowOf(played).getSourceResId());
        assertTrue(ringing);
    }
}
