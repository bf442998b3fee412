/*
 * Shows a single-choice sound picker that previews each choice as it is tapped. The checked item
 * comes from the stored preference string. The list holds three entries, plus two more when the
 * parcel flag allows them. Tapping a choice stops any preview, then plays a predefined sound with
 * a long toast, plays the stored custom sound file, or opens CustomSoundActivity when no custom
 * sound is available. Closing the dialog cancels the toast.
 */
package ch.dolphin.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.Toast;

import ch.dolphin.alarm.CustomSoundActivity;
import ch.dolphin.atur.R;
import ch.dolphin.media.Sound;
import ch.dolphin.model.CustomSound;
import ch.dolphin.shop.Parcel;

import java.util.ArrayList;

/**
 * This class extends the sound preference dialog and offers additional options.
 * 
 */
public class SoundPreference extends MediaPreference {
	/**
	 * Toast shown during a predefined preview; kept so that a later tap or closing the dialog can
	 * cancel it.
	 */
	private AturToast aturToast;
	
	/**
	 * Extends the constructor with the parameter context and attributes.
	 *
	 * @param context the application and system information
	 * @param attrs the view attributes
	 */
	public SoundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Extends the constructor with the parameter context.
	 *
	 * @param context the application and system information
	 */
	public SoundPreference(Context context) {
		super(context);
	}

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // The stored value is a string index into the entries; a non-numeric value throws
        // NumberFormatException.
        index = Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString(
                        getKey(), getContext().getString(R.string.pref_sound_default_value)));

        // Non-cancelable, so the back key does not dismiss the dialog.
        builder.setCancelable(false);
        builder.setSingleChoiceItems(getItems(), index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                index = which;

                // Any running preview is stopped and released first, so two sounds never play at
                // once.
                stopSound();
                stopToast();

                // The mute choice only stops playback and plays nothing.
                if (index != Sound.MUTE) {
                    Context context = getContext();
                    Sound.setVolumeFull(context);
                    // A custom choice without a stored sound opens CustomSoundActivity to provide
                    // one instead of playing.
                    if (Sound.isCustomSound(index) && CustomSound.isAvailable(context) == false) {
                        Intent intent = new Intent(context, CustomSoundActivity.class);
                        context.startActivity(intent);
                    } else {
                        if (Sound.isPredefined(index)) {
                            // The cast needs the preference's context to be an Activity; any other
                            // context throws ClassCastException.
                            aturToast = new AturToast((Activity) context);
                            aturToast.setText(R.string.pref_sound_toast_duration);
                            aturToast.setDuration(Toast.LENGTH_LONG);
                            aturToast.show();
                            mediaPlayer = MediaPlayer.create(context, Sound.SOUND_POOL[index]);
                        } else
                            mediaPlayer = MediaPlayer.create(context, Uri.fromFile(CustomSound.getStoragePath(context)));

                        // create returns null for a file that the player cannot open.
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }
                }
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        stopToast();
    }

    private CharSequence[] getItems() {
        CharSequence[] itemsDefault = getEntries();
        ArrayList<CharSequence> items = new ArrayList<>();

        // Entries 0 to 2 are always offered, and entries 3 and 4 only when the parcel flag is set,
        // so the entries array needs at least five items in that case.
        items.add(itemsDefault[0]);
        items.add(itemsDefault[1]);
        items.add(itemsDefault[2]);
        if (Parcel.getInstance(getContext()).isSoundMuteCustomEnabled()) {
            items.add(itemsDefault[3]);
            items.add(itemsDefault[4]);
        }

        return items.toArray(new CharSequence[items.size()]);
    }

    private void stopToast() {
        if (aturToast != null) {
            aturToast.cancel();
            aturToast = null;
        }
    }
}
