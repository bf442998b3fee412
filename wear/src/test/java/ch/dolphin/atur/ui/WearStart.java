/*
 * Reuses AlarmActivityTest.deliver to start the alarm screen from a "1" status message, prints the
 * vibration and animation state instead of asserting it, writes the drawn window to a PNG, and
 * prints the state again after a tap. It fails only when a step throws, for example when no
 * activity was started and the Intent is null.
 */
package ch.dolphin.atur.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import ch.dolphin.atur.R;

/**
 * Start of the watch app: does what the Wear host does (a "/status" "1" message from the phone to
 * MessageListenerService), follows the alarm screen and writes a PNG of it to target/screens/.
 * Run with: mvn -pl wear test -Dtest=WearStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WearStart {
    @Test
    public void start() throws Exception {
        Intent intent = AlarmActivityTest.deliver("1");
        System.out.println("MessageListenerService started " + intent.getComponent().getClassName());
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
        View image = activity.findViewById(R.id.ImageViewMain);
        System.out.println("vibrating: " + vibrator.isVibrating() + ", pattern " + Arrays.toString(vibrator.getPattern()));
        // Running means started and not yet ended, the state AlarmActivityTest asserts before its
        // tap.
        System.out.println("pulse animation running: " + (image.getAnimation().hasStarted() && !image.getAnimation().hasEnded()));
        screen(activity.getWindow().getDecorView(), "wear_alarm.png");

        activity.findViewById(R.id.WatchViewStub).performClick();
        System.out.println("after a tap: vibrating " + vibrator.isVibrating() + ", animation ended " + image.getAnimation().hasEnded());
    }

    /**
     * The bitmap takes the laid-out size of the view, so the layout pass from setup() must have
     * run; a width or height of zero makes createBitmap throw. Real pixels are drawn only because
     * the class runs in native graphics mode.
     */
    private static void screen(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Relative, so it resolves against the test's working directory; mkdirs returning false
        // for an existing folder is harmless.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + new File(dir, name).getAbsolutePath());
    }
}
