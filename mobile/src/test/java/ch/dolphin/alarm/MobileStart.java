/*
 * Each step goes through screen(), which idles the main looper, reads the title and draws the
 * decor view into an ARGB_8888 bitmap before writing the PNG. Native graphics mode makes that
 * drawing produce real pixels, and the qualifiers fix the screen at 360 by 640 dp at xhdpi.
 * follow() builds whichever activity the previous one started, so the path is taken from the
 * intents the app sends, not fixed in the test.
 */
package ch.dolphin.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;

/**
 * Start of the phone app, doing the host's part only: resolves the launcher activity from the
 * manifest, starts it, taps the enter tile, goes through the first-run walkthrough to MainActivity
 * and opens each drawer category, printing each screen's title and writing a PNG of it to
 * target/screens/. Run with: mvn -pl mobile test -Dtest=MobileStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MobileStart {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void start() throws Exception {
        // The launcher query is limited to the app's own package, and the first match is used, so
        // the test fails with an index error if the manifest declares none.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> infos = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(infos.get(0).activityInfo.packageName, infos.get(0).activityInfo.name);
        // The class is loaded by the name the manifest gives, so the launcher activity is never
        // named in the test.
        Activity intro = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(infos.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        screen(intro, "intro");

        intro.getWindow().getDecorView().findViewWithTag("0").performClick();
        Activity walkthrough = follow(intro);
        // Captures and advances one page per loop while the Next button is visible. After each tap
        // the clock moves two seconds so the page change can finish, and the last page is captured
        // after the loop.
        for (int page = 1; walkthrough.findViewById(R.id.ButtonWalkthroughNext).getVisibility() == View.VISIBLE; page++) {
            screen(walkthrough, "walkthrough" + page);
            walkthrough.findViewById(R.id.ButtonWalkthroughNext).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        screen(walkthrough, "walkthrough_last");
        walkthrough.findViewById(R.id.ButtonWalkthroughDone).performClick();

        MainActivity main = (MainActivity) follow(walkthrough);
        screen(main, "main_first_run");
        main.findViewById(R.id.RelativeLayoutTutorial).performClick();
        // Opens drawer categories 0 to 6 in turn, after the tutorial has been tapped away.
        for (int category = 0; category < 7; category++) {
            main.getNavigationDrawerFragment().selectItem(category);
            shadowOf(Looper.getMainLooper()).idle();
            screen(main, "category" + category);
        }
    }

    /** Builds the activity that the given one started. */
    private static Activity follow(Activity from) throws Exception {
        // Throws a NullPointerException if the activity started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void screen(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the support action bar title only when the activity is an AppCompatActivity that
        // has one, and the window title otherwise.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs fails quietly when the directory already exists, so the same run can be repeated.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " \"" + title + "\" -> " + file.getAbsolutePath());
    }
}
