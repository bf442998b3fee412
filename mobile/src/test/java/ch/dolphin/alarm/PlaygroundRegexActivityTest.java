/*
 * Tests PlaygroundRegexActivity, which checks a typed regular expression against a typed message.
 * The result shows as one of three drawables on ImageViewPlaygroundRegex: active for a match,
 * inactive for no match and unknown for a regex that does not compile, which also sets an error on
 * the regex field. The help button opens the regex help URL once an https handler exists. Each
 * test sets the activity field before it calls the helpers.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class PlaygroundRegexActivityTest {
    /**
     * Set by each test before it calls type, icon or error, which all read from this activity.
     */
    private PlaygroundRegexActivity activity;

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * The message is set before the regex. Setting the text alone updates the result, with no
     * extra step between this and the assertions.
     */
    private void type(String message, String regex) {
        ((EditText) activity.findViewById(R.id.EditTextPlaygroundRegexMessage)).setText(message);
        ((EditText) activity.findViewById(R.id.EditTextPlaygroundRegexRegex)).setText(regex);
    }

    /**
     * Reads back, through the drawable's shadow, which resource the shown icon was made from.
     */
    private int icon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.ImageViewPlaygroundRegex)).getDrawable()).getCreatedFromResId();
    }

    private CharSequence error() {
        return ((EditText) activity.findViewById(R.id.EditTextPlaygroundRegexRegex)).getError();
    }

    @Test
    public void typedRegexMatchesMessageAndButtonOpensRegexHelp() throws Exception {
        activity = Robolectric.buildActivity(PlaygroundRegexActivity.class).setup().get();
        assertEquals("Regex playground", activity.getSupportActionBar().getTitle());
        // "FIRE" matches "Fire alarm", so the match ignores case, and the alternative "flood" does
        // not need to match.
        type("Fire alarm in hall 3", "FIRE|flood");
        assertEquals(R.drawable.ic_logo_playground_regex_active, icon());

        HelpFragmentTest.addHandler(Intent.ACTION_VIEW, "https");
        activity.findViewById(R.id.ButtonPlaygroundRegex).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(activity.getString(R.string.playground_regex_weburl_regex_link), help.getDataString());
    }

    @Test
    public void matchNoMatchAndInvalidRegexStates() {
        activity = Robolectric.buildActivity(PlaygroundRegexActivity.class).setup().get();
        type("Water in cellar", "fire");
        assertEquals(R.drawable.ic_logo_playground_regex_inactive, icon());
        assertNull(error());

        // "(cellar" leaves a group open, so it does not compile: the icon turns unknown and the
        // field shows the error.
        type("Water in cellar", "(cellar");
        assertEquals(R.drawable.ic_logo_playground_regex_unknown, icon());
        assertEquals("Invalid regular expression", error().toString());

        // In Java source "\\s+" is the regex \s+, so "WATER\s+in" matches "Water in" regardless of
        // case, and the error clears again.
        type("Water in cellar", "WATER\\s+in");
        assertEquals(R.drawable.ic_logo_playground_regex_active, icon());
        assertNull(error());

        // Changing only the message, with the same regex, turns the result back to inactive.
        type("Fire in cellar", "WATER\\s+in");
        assertEquals(R.drawable.ic_logo_playground_regex_inactive, icon());
    }
}
