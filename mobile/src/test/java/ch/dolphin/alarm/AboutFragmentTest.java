/*
 * Opens the main activity, selects drawer row 6 and checks that the about screen shows its title
 * and the version line built from the version name and edition.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void namesAppVersionAndEdition() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getNavigationDrawerFragment().selectItem(6);
        // Runs the queued main-looper work, so the selected screen is in place before its views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About", main.getSupportActionBar().getTitle());
        assertEquals("Version 1.0, FREE edition", ((TextView) main.findViewById(R.id.TextViewAboutVersion)).getText().toString());
    }
}
