/*
 * Maps push uri tags to launch intents for app screens. isTagAvailable and getIntent switch over
 * the same three tag constants, so callers check a tag first and then build its intent. getIntent
 * returns null for any other tag. The feedback and shop tags both open MainActivity with a
 * category extra, and the intro tag opens IntroActivity.
 */
package ch.dolphin.api.push.parse;

import android.content.Context;
import android.content.Intent;

import ch.dolphin.alarm.IntroActivity;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.model.Category;

/**
 * Class which starts the app with specific push-tags (e.g. "atur-shop")
 */

public class PushIntent {

    public static final String TAG_INTRO = "atur-intro";
    public static final String TAG_SHOP = "atur-shop";
    public static final String TAG_FEEDBACK = "atur-feedback";

    /**
     * A null tag throws NullPointerException, because a switch on a String calls its hashCode.
     */
    public static boolean isTagAvailable(String tag) {
        switch (tag) {
            case TAG_FEEDBACK:
            case TAG_INTRO:
            case TAG_SHOP:
                return true;
            default:
                return false;
        }
    }

    public static Intent getIntent(Context context, String tag) {
        Intent intent = new Intent();
        // NEW_TASK is required when starting an activity from a non-activity context such as a
        // broadcast receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (tag) {
            case TAG_FEEDBACK:
                intent.setClass(context, MainActivity.class);
                // Feedback and shop differ only in the Category value passed to MainActivity under
                // EXTRA_CATEGORY.
                intent.putExtra(Category.EXTRA_CATEGORY, Category.FEEDBACK);

                break;

            case TAG_INTRO:
                intent.setClass(context, IntroActivity.class);
                break;

            case TAG_SHOP:
                intent.setClass(context, MainActivity.class);
                intent.putExtra(Category.EXTRA_CATEGORY, Category.SHOP);
                break;

            default:
                return null;
        }

        return intent;
    }

}
