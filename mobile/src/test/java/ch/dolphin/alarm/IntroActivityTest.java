/*
 * Tests where the enter tile of IntroActivity leads. enter() follows the started intents by hand:
 * first the walkthrough if one is shown, skipped with its skip button, then MainActivity. The
 * first entry must land on the device list, and a second entry in the same test must land on the
 * alarm log. That shows the first run leaves state behind until tearDown runs AppReset.reset.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** Starts the intro, taps the enter tile and builds what it leads to, through the walkthrough if shown. */
    private static MainActivity enter() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The enter tile is found by its view tag "0", not by an id.
        intro.getWindow().getDecorView().findViewWithTag("0").performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        if (WalkthroughActivity.class.getName().equals(next.getComponent().getClassName())) {
            Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class, next).setup().get();
            // Skip starts the next activity itself, so the intent it starts replaces the
            // walkthrough's own intent.
            walkthrough.findViewById(R.id.ButtonWalkthroughSkip).performClick();
            next = shadowOf(walkthrough).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void enteringShowsDevicesOnFirstRunThenTheAlarmLog() {
        MainActivity first = enter();
        // A first run opens category 1, shown by both its title and the fragment in
        // FrameLayoutMainContainer.
        assertEquals(first.getString(R.string.title_category1), first.getSupportActionBar().getTitle());
        assertEquals(DeviceListFragment.class, first.getFragmentManager().findFragmentById(R.id.FrameLayoutMainContainer).getClass());

        MainActivity later = enter();
        // Called again without a reset, so the walkthrough and tutorial state from the first run
        // is still there.
        assertEquals(AlarmListFragment.class, later.getFragmentManager().findFragmentById(R.id.FrameLayoutMainContainer).getClass());
    }
}
