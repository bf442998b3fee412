/*
 * Lists the audio files known to the device's media store, from its internal and external tables,
 * and lets the user filter them by name, sort them by name or duration, preview one at a time, and
 * pick one. Typing in the search field goes through a debounced TextWatcher to the adapter's
 * filter, whose publishResults sorts the matches using the activity's current sort field and
 * refreshes the count title. Row icons and the lifecycle methods share a single MediaPlayer and
 * the idPlaying id, which decides which row shows the stop icon. Choosing a row copies the file to
 * the CustomSound's storage path and sets the activity result.
 */
package ch.dolphin.alarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.Storage;
import ch.dolphin.model.CustomSound;
import ch.dolphin.util.Time;
import ch.dolphin.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CustomSoundActivity
 */
public class CustomSoundActivity extends DolphinActivity implements AdapterView.OnItemClickListener {
    /**
     * Sentinel for idPlaying meaning that no row is playing; it is compared against CustomSound
     * ids.
     */
    private static final int ID_UNKNOWN = -1;

    /**
     * Read by the adapter's sort method only when a filter result is published, so a new value
     * changes the list only after the filter runs again.
     */
    private Sort sort = Sort.NAME_ASC;
    private ListView listView;
    private TextView textView;
    private EditText editText;
    private CustomSoundArrayAdapter customSoundArrayAdapter;
    private MediaPlayer mediaPlayer;
    /**
     * Id of the sound whose row shows the stop icon; stopSound and the completion listener set it
     * back to ID_UNKNOWN.
     */
    private int idPlaying = ID_UNKNOWN;
    /**
     * Last search text. onResume and the sort menu items write it back into the EditText so that
     * the watcher fires and the list is filtered and sorted again.
     */
    private CharSequence charSequenceEditText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set activity layout
        setContentView(R.layout.custom_sound_activity);

        // Set TextView
        this.textView = (TextView) findViewById(R.id.TextViewCustomSoundCount);

        // Set ListView and ArrayAdapter
        this.customSoundArrayAdapter = new CustomSoundArrayAdapter(
                this,
                R.layout.element_custom_sound,
                R.id.TextViewElementCustomSound,
                getCustomSound()
        );

        this.listView = (ListView) findViewById(R.id.ListViewCustomSound);
        this.listView.setOnItemClickListener(this);
        this.listView.setAdapter(customSoundArrayAdapter);

        // Set EditText and TextWatcher
        this.editText = (EditText) findViewById(R.id.EditTextCustomSound);
        this.editText.addTextChangedListener(new TextWatcher() {
            // Pending debounce timer for this watcher; null when nothing is pending.
            private Timer timer;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (this.timer != null) {
                    this.timer.cancel();
                    this.timer = null;
                }

                // Saved before the delay, so the text is kept even if the timer is cancelled by
                // the next keystroke.
                charSequenceEditText = s;

                // The final local copy lets the task cancel its own timer even after this.timer
                // has been replaced by a later keystroke.
                final Timer timer = this.timer = new Timer();
                // Debounce: each keystroke cancels the pending timer above, so the filter runs
                // only once, 100 ms after the last change. The task runs on a Timer thread, so it
                // posts back with runOnUiThread, because Filter.filter delivers publishResults on
                // the thread that called it and publishResults touches views. The task then
                // cancels its timer, so the timer's thread ends.
                this.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customSoundArrayAdapter.getFilter().filter(s);
                            }
                        });
                    }
                }, 100);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Setting the text fires onTextChanged, so a first filter pass runs with an empty
        // constraint, which publishes the full list in the current sort order and sets the count
        // title.
        this.editText.setText("");

        // Set clear filter ImageView
        (findViewById(R.id.ImageViewCustomSoundClearFilter)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the same watcher, so the full list returns about 100 ms
                // later.
                editText.setText("");
            }
        });

        // Set ActionBar
        setActionBar();

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set EditText content
        this.editText.setText(charSequenceEditText);
        // Writing back the saved text fires the watcher, so the list is filtered again on every
        // resume.
        this.editText.clearFocus();

        // Analytics service
        GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
    }

    /**
     * Playback only stops here; the player object is kept until onDestroy releases it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop media player
        stopSound();
    }

    /**
     * Releasing frees the player's native resources; setting the field to null keeps later code
     * from using a released player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Release media player
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_sound, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; other items are passed to the superclass.
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_sort_name_asc:
                this.sort = Sort.NAME_ASC;
                // Writing the same text back fires the watcher, which filters again after the
                // debounce and calls sort with the new order. The other sort cases do the same.
                this.editText.setText(charSequenceEditText);
                break;

            case R.id.menu_sort_name_desc:
                this.sort = Sort.NAME_DESC;
                this.editText.setText(charSequenceEditText);
                break;

            case R.id.menu_sort_duration_asc:
                this.sort = Sort.DURATION_ASC;
                this.editText.setText(charSequenceEditText);
                break;

            case R.id.menu_sort_duration_desc:
                this.sort = Sort.DURATION_DESC;
                this.editText.setText(charSequenceEditText);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Set ActionBar
     */
    private void setActionBar() {
        // Toolbar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.ToolbarDefault);
        toolbar.setTitle(R.string.custom_sound_title);
        setSupportActionBar(toolbar);

        //  Up button.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, and the Up button is enabled only when it doesn't.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Stop the playback
     *
     * @return boolean
     */
    private boolean stopSound() {
        // Returns true only when a player exists and is playing; idPlaying is reset only in that
        // case. A stopped player cannot start again without being prepared, which is why the play
        // handler builds a new one.
        boolean result = false;

        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
            this.idPlaying = ID_UNKNOWN;
            result = true;
        }

        return result;
    }

    /**
     * Get ArrayList with local available media
     *
     * @return ArrayList
     */
    private ArrayList<CustomSound> getCustomSound() {
        ArrayList<CustomSound> arrayListMedia = new ArrayList<>();

        // Column names are later read back by their index in this array, so the order here must
        // match the setters below.
        String[] startProjection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION
        };

        // Both tables are queried in turn and their rows merged into one list.
        Uri[] uri = {
                MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        };

        for (Uri uriElement : uri) {
            Cursor cursor = getContentResolver().query(uriElement, startProjection, null, null, null);

            // A query can return null; that table then adds no rows.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    CustomSound customSound = new CustomSound(this);
                    customSound.setId(cursor.getInt(cursor.getColumnIndex(startProjection[0])));
                    customSound.setFilepath(cursor.getString(cursor.getColumnIndex(startProjection[1])));
                    customSound.setFilename(cursor.getString(cursor.getColumnIndex(startProjection[2])));
                    customSound.setFilesize(cursor.getInt(cursor.getColumnIndex(startProjection[3])));
                    customSound.setDuration(cursor.getInt(cursor.getColumnIndex(startProjection[4])));
                    arrayListMedia.add(customSound);
                }

                cursor.close();
            }
        }

        // Sort list by filename
        Collections.sort(arrayListMedia, new Comparator<CustomSound>() {
            @Override
            public int compare(CustomSound leftMedia, CustomSound rightMedia) {
                // Gives the initial alphabetical order, ignoring case. The first filter pass sorts
                // the list again anyway.
                return leftMedia.getFilename().toLowerCase(Locale.US).compareTo(rightMedia.getFilename().toLowerCase());
            }
        });

        return arrayListMedia;
    }

    /**
     * The activity does not finish here. The result is delivered when it closes, and each click
     * overwrites the previous one, so the last row chosen wins. getItem reads the filtered list,
     * so position matches the visible row.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Local copy of selected file
        copyCustomSoundToLocalDirectory(this.customSoundArrayAdapter.getItem(position));

        // Set intent extra
        Intent intent = new Intent();
        intent.putExtra("ExtraFilepath", this.customSoundArrayAdapter.getItem(position).getFilename());
        setResult(RESULT_OK, intent);
    }

    /**
     * Copies the offline file to the storage path
     *
     * @param customSound CustomSound
     */
    private void copyCustomSoundToLocalDirectory(CustomSound customSound) {
        // The destination comes from the model; its parent folder is created if it does not exist
        // yet.
        File fileOutput = customSound.getStoragePath();
        File folderOutput = fileOutput.getParentFile();

        if (!folderOutput.exists()) {
            folderOutput.mkdirs();
        }

        // Starts as the failure text and is replaced only after the copy and the preference write
        // both finish. An IOException skips that step, so the snackbar then shows the failure
        // text.
        String snackbarMessage = String.format(
                getString(R.string.custom_sound_download_unsuccessfully),
                customSound.getFilename()
        );

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Open input stream
            inputStream = new FileInputStream(customSound.getFilepath());

            // Open output stream
            outputStream = new FileOutputStream(fileOutput);

            // Copy file to storage path
            byte[] buf = new byte[1024];
            int len;

            // read returns -1 at end of file, which ends the loop. For example, a 2500-byte file
            // is copied as 1024, 1024 and 452 bytes.
            while ((len = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }

            // Closing here flushes the copy before the filename is stored. Closing file streams a
            // second time in finally has no effect.
            inputStream.close();
            outputStream.close();

            // Store filename to preferences
            customSound.storeFilenameToPreferences();

            snackbarMessage = String.format(
                    getString(R.string.custom_sound_download_successfully),
                    customSound.getFilename()
            );
        } catch (IOException e) {
        } finally {
            // The finally block closes any stream still open when an exception stopped the copy
            // partway through.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Snackbar
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.LinearLayoutDeviceContainer),
                snackbarMessage,
                Snackbar.LENGTH_LONG
        );

        // Looks up the support library's snackbar text view by id to set its text color.
        android.widget.TextView textView = (android.widget.TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.app_text_light));
        snackbar.show();
    }

    /**
     * View holder
     */
    private static class ViewHolder {
        /**
         * Views of one row, cached in the row's tag so that recycled rows skip findViewById.
         */
        private LinearLayout linearLayout;
        private TextView textView;
        private ImageView imageView;
    }

    /**
     * CustomSoundArrayAdapter class
     */
    private class CustomSoundArrayAdapter extends ArrayAdapter implements Filterable {

        /**
         * Full, unfiltered list; every filter pass reads from it.
         */
        private ArrayList<CustomSound> customSounds = new ArrayList<>();
        /**
         * List the ListView shows; each publishResults replaces it with a new list.
         */
        private ArrayList<CustomSound> customSoundsFiltered = new ArrayList<>();
        private MediaFilter mediaFilter = new MediaFilter();

        @SuppressWarnings("unchecked")
        public CustomSoundArrayAdapter(Context context, int resource, int textViewResourceId, ArrayList objects) {
            super(context, resource, textViewResourceId, objects);
            // The clone is shallow: both lists hold the same CustomSound objects, but filtering
            // and sorting the shown list does not reorder this one.
            customSounds = (ArrayList<CustomSound>) objects.clone();
            customSoundsFiltered = (ArrayList<CustomSound>) objects;
        }

        /**
         * getItem and getCount read the filtered list rather than ArrayAdapter's own list, so
         * positions follow the current filter result.
         */
        @Override
        public CustomSound getItem(int position) {
            return customSoundsFiltered.get(position);
        }

        @Override
        public int getCount() {
            return customSoundsFiltered.size();
        }

        public ArrayList<CustomSound> getList() {
            return customSoundsFiltered;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Rows are inflated only when there is no view to reuse; otherwise the cached holder
            // is taken from the tag.
            if (convertView == null) {
                // The superclass inflates the row layout and fills the text view from getItem;
                // that text is replaced below.
                convertView = super.getView(position, convertView, parent);

                // Build the view holder
                viewHolder = new ViewHolder();
                viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.LinearLayoutElementCustomSound);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.TextViewElementCustomSound);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.ImageViewElementCustomSound);

                // Set the view holder as tag
                convertView.setTag(viewHolder);
            } else {
                // Use the view holder to get all views of the child layout
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Final copy so that the click listener can capture it.
            final ViewHolder holder = viewHolder;

            // Get the object
            final CustomSound customSound = getItem(position);

            // Picks an alternating background drawable by name from the position's parity; for
            // example, position 5 gives "element1" and position 6 gives "element0".
            viewHolder.linearLayout.setBackgroundResource(getResources().getIdentifier("element" + (position % 2), "drawable", getPackageName()));

            // Set the name
            String textString = customSound.getFilename();
            // Builds a three-line label: filename, formatted size and formatted duration.
            textString += "\n" + convertView.getContext().getString(R.string.custom_sound_filesize, Storage.getHumanReadableByteCount(customSound.getFilesize()));
            textString += "\n" + convertView.getContext().getString(R.string.custom_sound_duration, Time.getHumanReadableMSS(customSound.getDuration()));
            viewHolder.textView.setText(textString);

            // Set the image
            int iconStart = (customSound.getId() == idPlaying ? R.drawable.ic_element_stop : R.drawable.ic_element_speaker);
            viewHolder.imageView.setImageResource(iconStart);
            // The listener is set again on every bind, so a recycled row always acts on the sound
            // it currently shows.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stop or play sound
                    if (customSound.getId() == idPlaying) {
                        // Stop current media player
                        stopSound();

                        // Change icon
                        holder.imageView.setImageResource(R.drawable.ic_element_speaker);
                    } else {
                        // Stop and release current media player
                        stopSound();
                        // The old player is released because a stopped player cannot restart
                        // without being prepared; each play gets a new player.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }

                        // Create and start new media player with selected file. create returns
                        // null for a file the player cannot prepare; nothing plays then.
                        mediaPlayer = MediaPlayer.create(CustomSoundActivity.this, Uri.parse(customSound.getFilepath().getAbsolutePath()));
                        if (mediaPlayer == null) {
                            // Redraws the rows so that their icons match the current idPlaying.
                            customSoundArrayAdapter.notifyDataSetChanged();
                            return;
                        }
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                // Resets the shared state and the icon of the holder captured when
                                // this sound started.
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }

                                idPlaying = ID_UNKNOWN;

                                // Change icon
                                holder.imageView.setImageResource(R.drawable.ic_element_speaker);
                            }
                        });
                        mediaPlayer.start();

                        // Change icon
                        holder.imageView.setImageResource(R.drawable.ic_element_stop);
                        // Set after start so that the refresh below draws this row with the stop
                        // icon.
                        idPlaying = customSound.getId();

                        // Refresh list
                        customSoundArrayAdapter.notifyDataSetChanged();
                    }
                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return this.mediaFilter;
        }

        /**
         * Media filter class
         */
        private class MediaFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null or empty constraint returns the whole list. Matching is a
                // case-insensitive substring test; for example, "RiNG" matches "ringtone.ogg".
                if (constraint != null && !constraint.equals("")) {
                    // A new list, because the list shown is read on the main thread while this
                    // runs on the filter's worker thread.
                    ArrayList<CustomSound> customSoundsFiltered = new ArrayList<>();

                    for (CustomSound customSound : customSounds) {
                        String name = customSound.getFilename().toLowerCase(Locale.getDefault());
                        if (name.contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                            customSoundsFiltered.add(customSound);
                        }
                    }

                    // The new list becomes the result, and publishResults sorts it in place.
                    filterResults.values = customSoundsFiltered;
                    filterResults.count = customSoundsFiltered.size();
                } else {
                    // A clone, because publishResults sorts the result in place and must not
                    // reorder the full source list.
                    filterResults.values = customSounds.clone();
                    filterResults.count = customSounds.size();
                }

                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // Runs on the UI thread, because filter was called there; it sorts with whatever
                // order the sort field holds at this moment.
                customSoundsFiltered = sort((ArrayList<CustomSound>) filterResults.values);

                // Update title
                textView.setText(String.format(getResources().getQuantityString(R.plurals.custom_sound_count_title, filterResults.count), filterResults.count));

                // Refresh list and set selection after header
                customSoundArrayAdapter.notifyDataSetChanged();
                // Scrolls back to the top after each new result.
                listView.setSelectionAfterHeaderView();
            }
        }

        /**
         * Sorts the given list in place and returns the same list.
         */
        private ArrayList<CustomSound> sort(ArrayList<CustomSound> customSounds) {
            Collections.sort(customSounds, new Comparator<CustomSound>() {
                @Override
                public int compare(CustomSound left, CustomSound right) {
                    int result;

                    switch (sort) {
                        case NAME_DESC:
                            result = right.getFilename().toLowerCase(Locale.getDefault()).compareTo(left.getFilename().toLowerCase(Locale.getDefault()));
                            break;

                        case DURATION_ASC:
                            // Shorter duration first; for example, 3000 and 5000 give -2000, which
                            // puts left first.
                            result = left.getDuration() - right.getDuration();
                            break;

                        case DURATION_DESC:
                            result = right.getDuration() - left.getDuration();
                            break;

                        default:
                            result = left.getFilename().toLowerCase(Locale.getDefault()).compareTo(right.getFilename().toLowerCase(Locale.getDefault()));
                            break;
                    }

                    return result;
                }
            });

            return customSounds;
        }
    }

    /**
     * Sort enum
     */
    private enum Sort {
        /**
         * The order selected from the options menu; NAME_ASC is the default case in sort.
         */
        NAME_ASC, NAME_DESC, DURATION_ASC, DURATION_DESC
    }
}
