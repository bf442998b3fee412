package ch.dolphin.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * This class extends the list preference with a single-choice dialog whose entries can be
 * previewed. A choice is kept only with OK, and closing the dialog stops the preview.
 * 
 */
public class MediaPreference extends ListPreference {
    /**
     * Entry index checked in the dialog.
     */
    protected int index = -1;
    /**
     * Player of the running preview, null when none was started.
     */
    protected MediaPlayer mediaPlayer;

    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public MediaPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public MediaPreference(Context context) {
        super(context);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // ListPreference's own builder is not used: it removes the OK button and saves on the
        // first tap, while here a tap only checks an entry (and may preview it) until OK.
        index = findIndexOfValue(getValue());

        builder.setSingleChoiceItems(getEntries(), index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                index = which;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // ListPreference's onDialogClosed is skipped, as it saves the index of its own builder.
        stopSound();

        // The index is stored as the entry value at that position.
        if (positiveResult && index >= 0) {
            String value = getEntryValues()[index].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    /**
     * Stops and releases the preview player, if any.
     */
    public void stopSound() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
