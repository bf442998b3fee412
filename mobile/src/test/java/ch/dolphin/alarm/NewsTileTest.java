/*
 * Tests the news tile of IntroActivity. save() stores news through the NewsController singleton.
 * The tile stays hidden with no news, and after a pause and resume it shows the newest news that
 * has not yet expired. A tap then starts MainActivity on the category that the news's uri tag
 * points to.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.model.News;
import ch.dolphin.model.NewsController;

@RunWith(RobolectricTestRunner.class)
public class NewsTileTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    /**
     * The text is always the title plus " text", so the assertions can predict it.
     */
    private static void save(String title, String uri, long created, long expired) throws Exception {
        News news = new News();
        news.setTitle(title);
        news.setText(title + " text");
        news.setUri(uri);
        news.setTimestampCreated(created);
        news.setTimestampExpired(expired);
        NewsController.getInstance(RuntimeEnvironment.getApplication()).saveNews(news);
    }

    /** The newest current news fills the tile (a newer expired one is ignored); a tap opens its tag's screen. */
    @Test
    public void tileShowsLatestCurrentNewsAndOpensItsScreen() throws Exception {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        View tile = intro.findViewById(R.id.LinearLayoutIntroTileNews);
        // Nothing is stored yet, so the tile is GONE.
        assertEquals(View.GONE, tile.getVisibility());

        long now = System.currentTimeMillis();
        // "Expired" is the newest by creation time, 1 second old, but it expired 1 ms ago. "Shop
        // news", 2 seconds old, therefore beats "Old", which is 5 seconds old.
        save("Old", "atur-feedback", now - 5000, now + 60000);
        save("Shop news", "atur-shop", now - 2000, now + 60000);
        save("Expired", "atur-intro", now - 1000, now - 1);
        // The news is saved after setup, so the test counts on the resume to reload the tile.
        controller.pause().resume();
        assertEquals(View.VISIBLE, tile.getVisibility());
        assertEquals("Shop news", ((TextView) intro.findViewById(R.id.TextViewIntroTileNewsTitle)).getText().toString());
        assertEquals("Shop news text", ((TextView) intro.findViewById(R.id.TextViewIntroTileNewsText)).getText().toString());
        tile.performClick();
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The "atur-shop" tag maps to ExtraCategory 2 of MainActivity.
        assertEquals(2, started.getIntExtra("ExtraCategory", -1));
    }
}
