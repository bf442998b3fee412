/*
 * Tests WalkthroughActivity, a paged introduction chosen by the ExtraWalkthroughId extra. When it
 * is left through Skip or Done, it starts the intent passed in ExtraIntentTarget and finishes.
 * Pages sit in a ViewPager with one indicator dot per page, and the Skip, Next and Done buttons
 * depend on whether the last page is showing. Walkthrough(context, id, true).isCompleted is
 * expected true once the highlights walkthrough has started. It stays false for an id with no
 * pages, which closes at once and starts nothing.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.Walkthrough;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughActivityTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    private static WalkthroughActivity walkthrough(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalkthroughActivity.class)
                .putExtra("ExtraWalkthroughId", id)
                .putExtra("ExtraIntentTarget", new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        return Robolectric.buildActivity(WalkthroughActivity.class, intent).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Lets the page change posted by a button click settle before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A hidden view yields "", so a single string comparison checks both visibility and text.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    /** Title of the page the pager shows. */
    private static String title(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.WalkthroughViewPager);
        // Asks the adapter for the fragment at the current index, then reads the title from that
        // fragment's view.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return ((TextView) page.getView().findViewById(R.id.TextViewWalkthroughTitle)).getText().toString();
    }

    @Test
    public void firstRunWalksThroughThePagesToTheTarget() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // The intro's view tagged "0" leads into the walkthrough; its started intent is reused
        // below.
        intro.getWindow().getDecorView().findViewWithTag("0").performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        WalkthroughActivity activity = Robolectric.buildActivity(WalkthroughActivity.class, next).setup().get();
        // The walkthrough is already marked completed once the activity has been created, before
        // any page is left.
        assertTrue(new Walkthrough(activity, "highlights", true).isCompleted());
        assertEquals("Highlights", activity.getSupportActionBar().getTitle());

        // A rotation keeps the page's text.
        activity = Robolectric.buildActivity(WalkthroughActivity.class, next).setup().recreate().get();
        assertEquals("Alarms by SMS and call", title(activity));
        // Two Next clicks from page 0 reach the third and last page.
        click(activity, R.id.ButtonWalkthroughNext);
        click(activity, R.id.ButtonWalkthroughNext);
        assertEquals("Alarm log", title(activity));
        click(activity, R.id.ButtonWalkthroughDone);
        assertTrue(activity.isFinishing());
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        // The target brings MainActivity up on category 1.
        assertEquals(1, target.getIntExtra("ExtraCategory", -1));
    }

    @Test
    public void pageCountDotsAndButtonsPerPage() {
        WalkthroughActivity activity = walkthrough("highlights");
        ViewGroup dots = activity.findViewById(R.id.LinearLayoutWalkthroughPageIndicator);
        // Three pages give three dots. Only the dot at the current page index uses the active
        // image.
        assertEquals(3, dots.getChildCount());
        for (int page = 0; page < 3; page++) {
            for (int dot = 0; dot < 3; dot++) {
                int image = shadowOf(((ImageView) dots.getChildAt(dot)).getDrawable()).getCreatedFromResId();
                assertEquals(dot == page ? R.drawable.page_indicator_activ : R.drawable.page_indicator_inactiv, image);
            }
            boolean last = page == 2;
            // The first two pages show Skip and Next, and only the last page shows Done.
            assertEquals(last ? "" : "Skip", shown(activity, R.id.ButtonWalkthroughSkip));
            assertEquals(last ? "" : "Next", shown(activity, R.id.ButtonWalkthroughNext));
            assertEquals(last ? "Done" : "", shown(activity, R.id.ButtonWalkthroughDone));
            if (!last) {
                click(activity, R.id.ButtonWalkthroughNext);
            }
        }
    }

    @Test
    public void skipLeavesToTargetAndAnIdWithoutPagesClosesAtOnce() {
        WalkthroughActivity skipped = walkthrough("highlights");
        // Skip from the first page finishes the activity and starts the target.
        click(skipped, R.id.ButtonWalkthroughSkip);
        assertTrue(skipped.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // "none" has no pages, so the activity finishes during setup without inflating the pager,
        // starts no target and is not marked completed.
        WalkthroughActivity empty = walkthrough("none");
        assertTrue(empty.isFinishing());
        assertNull(empty.findViewById(R.id.WalkthroughViewPager));
        assertNull(shadowOf(empty).getNextStartedActivity());
        assertFalse(new Walkthrough(empty, "none", true).isCompleted());
    }
}
