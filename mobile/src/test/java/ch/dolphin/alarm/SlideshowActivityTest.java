/*
 * Checks SlideshowActivity, started with a title and an image resource, for its action bar title,
 * two-finger zoom on the image and the ways it closes. touch builds multi-finger MotionEvents and
 * dispatches them straight to the image view. scale reads the horizontal scale of that view's
 * image matrix, so zoom is measured as a change in the matrix. Each way of closing is expected to
 * leave no pending transition animation, seen as resource id 0.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class SlideshowActivityTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    private static SlideshowActivity slideshow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowActivity.class)
                .putExtra("ExtraTitleActivity", "The alarm center")
                .putExtra("ExtraImageResource", R.drawable.help_image_large1);
        return Robolectric.buildActivity(SlideshowActivity.class, intent).setup().get();
    }

    /** A touch event of one finger per x coordinate, all on one line. */
    private static void touch(View view, long time, int action, float... xs) {
        // Builds one property and one coordinate entry per finger. Pointer ids run 0, 1, … in the
        // order of xs, so the second finger has id 1.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // Every finger sits at the view's vertical middle, so only the horizontal spread
            // between them changes.
            coords[i].y = view.getHeight() / 2f;
        }
        // All events share down time 0 with the given event time, and x and y precision are both
        // 1.
        MotionEvent event = MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
    }

    private static float scale(View view) {
        float[] values = new float[9];
        ((android.widget.ImageView) view).getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale entry of the 3x3 matrix.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void showsTitleAndImageZoomsWithTwoFingersAndClosesOnTap() {
        SlideshowActivity activity = slideshow();
        assertEquals("The alarm center", activity.getSupportActionBar().getTitle());
        View zoom = activity.findViewById(R.id.ImageViewSlideshow);
        assertTrue(zoom.getWidth() > 0);
        assertTrue(((android.widget.ImageView) zoom).getDrawable() instanceof BitmapDrawable);
        // Scale after layout has fitted the image; this is the baseline for the zoom check.
        float fitted = scale(zoom);

        float middle = zoom.getWidth() / 2f;
        // Pinch: the fingers start 100 px apart around the middle, and four moves each push them
        // 50 px further out, ending 500 px apart. That is a fivefold spread, and the assertion
        // only asks for more than double.
        touch(zoom, 0, MotionEvent.ACTION_DOWN, middle - 50);
        // The pointer index 1, shifted into the action, marks the second finger as the one going
        // down.
        touch(zoom, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - 50, middle + 50);
        for (int step = 1; step <= 4; step++) {
            touch(zoom, 10 + step * 20, MotionEvent.ACTION_MOVE, middle - 50 - step * 50, middle + 50 + step * 50);
        }
        // Lifts the second finger first, then the first.
        touch(zoom, 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - 250, middle + 250);
        touch(zoom, 120, MotionEvent.ACTION_UP, middle - 250);
        assertTrue(scale(zoom) > fitted * 2);
        // A zoom gesture must not count as the tap that closes the screen.
        assertFalse(activity.isFinishing());

        // A single 50 ms tap after the zoom closes the activity.
        touch(zoom, 500, MotionEvent.ACTION_DOWN, middle);
        touch(zoom, 550, MotionEvent.ACTION_UP, middle);
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void backAndUpCloseWithoutAnimation() {
        SlideshowActivity back = slideshow();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(0, shadowOf(back).getPendingTransitionExitAnimationResourceId());

        SlideshowActivity up = slideshow();
        // RoboMenuItem with android.R.id.home stands for the action bar's up button.
        // onOptionsItemSelected returns true when it handles the item.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(up.onOptionsItemSelected(home));
        assertTrue(up.isFinishing());
        assertEquals(0, shadowOf(up).getPendingTransitionExitAnimationResourceId());
    }
}
