/*
 * Tests the feedback form that opens when MainActivity starts from the push intent for
 * "atur-feedback". The test picks spinner position 2 and types a message. A tap on send starts
 * nothing until HelpFragmentTest.addHandler registers a mailto handler for ACTION_SENDTO. After
 * that the mail intent's address, subject and body are checked.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;
import ch.dolphin.api.push.parse.PushIntent;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void sendOpensMailWithCategoryTextAndVersionWhenAMailAppIsThere() throws Exception {
        // PushIntent turns the "atur-feedback" target into an intent that opens MainActivity on
        // the feedback screen.
        Intent push = PushIntent.getIntent(RuntimeEnvironment.getApplication(), "atur-feedback");
        Activity main = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) main.findViewById(R.id.SpinnerFeedback)).setSelection(2);
        ((EditText) main.findViewById(R.id.EditTextFeedback)).setText("Please add a louder tone.");

        main.findViewById(R.id.ButtonFeedback).performClick();
        // No app resolves ACTION_SENDTO with mailto yet, so the first tap must start nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        HelpFragmentTest.addHandler(Intent.ACTION_SENDTO, "mailto");
        main.findViewById(R.id.ButtonFeedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject is built from the app name, the version 1.0 and the edition FREE.
        assertEquals("Feedback Alarm Receiver 1.0 FREE", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Spinner position 2 is labelled "Suggestion". The body puts the category line, a blank
        // line and then the typed text.
        assertEquals("Category: Suggestion\n\nPlease add a louder tone.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
