/*
 * Tests the help screen, which is drawer item 4 of MainActivity. Its LinearLayoutHelpContainer
 * holds one ViewGroup block per entry. One test taps each block and its inner link and button and
 * checks the activity or URL each one starts. The other compares the order of the blocks in the
 * free edition with that under ProActivity, which returns "pro" for app_edition. addHandler is
 * shared with other tests, which need a resolvable app for a VIEW or SENDTO intent.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class HelpFragmentTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** Registers an app of the device that handles the action for the scheme. */
    static void addHandler(String action, String scheme) throws Exception {
        // A made-up component, registered only in Robolectric's package manager, so implicit
        // intents have a target.
        ComponentName handler = new ComponentName("org.example.handler", "Handler");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // startActivity resolves implicit intents only against filters that carry
        // CATEGORY_DEFAULT, so without it the handler would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(handler, filter);
    }

    /**
     * Builds MainActivity with no extras, switches the drawer to item 4 and idles so the help
     * fragment has filled its container.
     */
    private static ViewGroup help() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getNavigationDrawerFragment().selectItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.LinearLayoutHelpContainer);
    }

    /**
     * Each block is a ViewGroup whose child 0 is its title TextView, which entries relies on.
     */
    private static ViewGroup block(ViewGroup blocks, int index) {
        return (ViewGroup) blocks.getChildAt(index);
    }

    @Test
    public void blocksOpenSlideshowVideoLinkPlaygroundAndWalkthrough() throws Exception {
        ViewGroup blocks = help();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        block(blocks, 0).performClick();
        Intent slideshow = app.getNextStartedActivity();
        assertEquals(SlideshowActivity.class.getName(), slideshow.getComponent().getClassName());
        assertEquals("The alarm center", slideshow.getStringExtra("ExtraTitleActivity"));
        // The slideshow is given the block's title and a drawable resource id as extras, and 0 is
        // only the fallback when the extra is missing.
        assertEquals(R.drawable.help_image_large1, slideshow.getIntExtra("ExtraImageResource", 0));

        block(blocks, 1).performClick();
        // Without an app for https links the video block starts nothing, and once addHandler has
        // registered one the same tap opens the video URL.
        assertNull(app.getNextStartedActivity());
        addHandler(Intent.ACTION_VIEW, "https");
        block(blocks, 1).performClick();
        assertEquals("https://www.example.com/help/video1", app.getNextStartedActivity().getDataString());
        // Children 2 and 3 of the video block are a link to the regex help page and a button to
        // the regex playground.
        block(blocks, 1).getChildAt(2).performClick();
        assertEquals("https://www.example.com/help/regex", app.getNextStartedActivity().getDataString());
        block(blocks, 1).getChildAt(3).performClick();
        assertEquals(PlaygroundRegexActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        block(blocks, 2).performClick();
        Intent walkthrough = app.getNextStartedActivity();
        assertEquals(WalkthroughActivity.class.getName(), walkthrough.getComponent().getClassName());
        assertEquals("highlights", walkthrough.getStringExtra("ExtraWalkthroughId"));
    }

    /** Stands for a pro build: the same app with the string app_edition "pro". */
    public static class ProActivity extends Activity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.app_edition ? "pro" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * Lists each block as "title (child count)" separated by spaces, then trims the trailing
     * space, for example "The alarm center (2)".
     */
    private static String entries(ViewGroup blocks) {
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < blocks.getChildCount(); i++) {
            entries.append(((TextView) block(blocks, i).getChildAt(0)).getText())
                    .append(" (").append(block(blocks, i).getChildCount()).append(") ");
        }
        return entries.toString().trim();
    }

    @Test
    public void entryOrderByEditionAndOptionalLinkAndButton() {
        // The video block counts four children, since its title, link and button make three with
        // one more child. The image and walkthrough blocks count two each.
        String image = "The alarm center (2)", video = "Filter messages with regular expressions (4)", walkthrough = "Highlights (2)";
        assertEquals(image + " " + video + " " + walkthrough, entries(help()));

        Activity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        // HelpFragment is added straight into the content view of ProActivity. commitNow makes its
        // views exist before the line below reads them.
        pro.getFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commitNow();
        // Under the pro edition the video entry moves ahead of the image entry, and the
        // walkthrough stays last.
        assertEquals(video + " " + image + " " + walkthrough, entries(pro.findViewById(R.id.LinearLayoutHelpContainer)));
    }
}
