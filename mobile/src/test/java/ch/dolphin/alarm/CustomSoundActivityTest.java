/*
 * Robolectric test of CustomSoundActivity, which lists audio from the media store, filters and
 * sorts it, previews a sound with MediaPlayer and copies the chosen file into app storage.
 * MediaProvider is registered under the MediaStore authority and answers each query with fixed
 * rows: two of them point at files the test writes into the cache directory, and a third points at
 * a path that does not exist. ShadowMediaPlayer gives every source a duration and records each
 * player in creation order. until() polls because filtering finishes on another thread.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.CustomSound;

@RunWith(RobolectricTestRunner.class)
public class CustomSoundActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's media store: one internal sound, two external ones (the last file is gone). */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets both
         * paths before registering it.
         */
        static String chime;
        static String bell;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow whatever projection the activity passes, and the row values fill them
            // by position. The size 1536 and the duration 125000 ms are what the row later shows
            // as "1.5 KB" and "2:05".
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[] {1, chime, "Chime.ogg", 1536, 125000});
            } else {
                cursor.addRow(new Object[] {2, bell, "alarm Bell.mp3", 512, 3000});
                // This path is never created, so copying this sound later fails.
                cursor.addRow(new Object[] {3, "/gone/Gone.wav", "Gone.wav", 2097152, 61000});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * Writes size bytes; write(int) keeps the low eight bits of i, so each file has varied content
     * and the copy check below compares real bytes.
     */
    private static File file(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < size; i++) out.write(i);
        }
        return file;
    }

    /** The filter runs after a pause, on a worker thread, then publishes on the main thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 60 rounds of 50 ms, about three seconds. Sleeping gives the worker time
        // to finish and idling delivers its result on the main thread; the final assert fails the
        // test if the condition never holds.
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((CustomSound) list.getAdapter().getItem(i)).getFilename());
        }
        return names.toString();
    }

    private static String snackbar(CustomSoundActivity activity) {
        List<String> texts = new ArrayList<>();
        snackbarTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void snackbarTexts(View view, List<String> texts) {
        // Walks the whole view tree from the decor view and collects every snackbar text, so the
        // list form also shows how many snackbars are present.
        if (view.getId() == android.support.design.R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) snackbarTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    @Test
    public void listsFiltersSortsPreviewsAndCopiesTheChosenSound() throws Exception {
        File chime = file(app.getCacheDir(), "Chime.ogg", 1536);
        MediaProvider.chime = chime.getPath();
        MediaProvider.bell = file(app.getCacheDir(), "Bell.mp3", 512).getPath();
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        List<MediaPlayer> players = new ArrayList<>();
        // Every data source reports 1000 ms so the player can prepare, and the listener collects
        // players in the order they are created, which later asserts index into.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        CustomSoundActivity activity = Robolectric.buildActivity(CustomSoundActivity.class).setup().get();
        TextView title = (TextView) activity.findViewById(R.id.TextViewCustomSoundCount);
        ListView list = (ListView) activity.findViewById(R.id.ListViewCustomSound);
        android.widget.EditText filter = (android.widget.EditText) activity.findViewById(R.id.EditTextCustomSound);
        // In the default name order, "alarm Bell.mp3" comes before "Chime.ogg", so the order
        // ignores case.
        until(() -> title.getText().toString().equals("3 sounds"));
        assertEquals("alarm Bell.mp3, Chime.ogg, Gone.wav", names(list));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Chime.ogg\nSize: 1.5 KB\nDuration: 2:05",
                ((TextView) row.findViewById(R.id.TextViewElementCustomSound)).getText().toString());

        // "cHi" still matches Chime.ogg, showing the filter ignores case; the count reads "1
        // sound" in the singular.
        filter.setText("cHi");
        until(() -> title.getText().toString().equals("1 sound"));
        assertEquals("Chime.ogg", names(list));
        activity.findViewById(R.id.ImageViewCustomSoundClearFilter).performClick();
        until(() -> title.getText().toString().equals("3 sounds"));
        // Longest first: 125000 ms (Chime), 61000 ms (Gone), 3000 ms (Bell).
        shadowOf(activity).clickMenuItem(R.id.menu_sort_duration_desc);
        until(() -> names(list).equals("Chime.ogg, Gone.wav, alarm Bell.mp3"));

        row = list.getAdapter().getView(0, null, list);
        ImageView speaker = (ImageView) row.findViewById(R.id.ImageViewElementCustomSound);
        // The first tap plays the file at the row's path and turns the icon to stop; the second
        // tap stops playback.
        speaker.performClick();
        assertEquals(DataSource.toDataSource(activity, Uri.parse(chime.getPath())), shadowOf(players.get(0)).getDataSource());
        assertTrue(players.get(0).isPlaying());
        assertEquals(R.drawable.ic_element_stop, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        speaker.performClick();
        assertTrue(!players.get(0).isPlaying());
        // The next sound releases the player before; a file the player cannot open plays nothing.
        list.getAdapter().getView(2, null, list).findViewById(R.id.ImageViewElementCustomSound).performClick();
        // Tapping Bell's speaker releases the Chime player (players[0]) and creates players[1] for
        // Bell.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, Uri.parse("/gone/Gone.wav")), new java.io.IOException());
        list.getAdapter().getView(1, null, list).findViewById(R.id.ImageViewElementCustomSound).performClick();
        // Tapping Gone then releases the Bell player, players[1].
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        // Choosing Chime copies its bytes to files/Sound/CustomSound, stores its name in the
        // preferences and reports it in a snackbar.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(chime.toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), "Sound/CustomSound").toPath()));
        assertEquals("Chime.ogg", new CustomSound(app).getFilenameFromPreferences());
        assertEquals("[Chime.ogg is now the alarm sound]", snackbar(activity));

        // Choosing Gone fails to copy: the stored name stays Chime.ogg and only the failure
        // message is left in a snackbar.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("Chime.ogg", new CustomSound(app).getFilenameFromPreferences());
        assertEquals("[Gone.wav could not be copied]", snackbar(activity));
    }
}
