/*
 * Drives the watch alarm screen the way the Wear host would. deliver builds
 * MessageListenerService, hands it a "/status" message and returns the Intent of the activity the
 * service started. The test builds AlarmActivity from that Intent and checks three things: a "1"
 * vibrates and starts the main image's animation, a click silences both, and a "0" gives an
 * activity that is finishing.
 */
package ch.dolphin.atur.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    /** Delivers a status message as the Wear host would and returns the activity it starts. */
    static Intent deliver(String payload) {
        // create() runs onCreate first, so the message reaches a service in the state the host
        // would leave it.
        MessageListenerService service = Robolectric.buildService(MessageListenerService.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return "/status"; }
            @Override public byte[] getData() { return payload.getBytes(); }
            @Override public String getSourceNodeId() { return "phone"; }
        });
        // Takes the oldest started-activity Intent not yet taken from the application's queue, or
        // null when the service started none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void statusOneAlarmsTapSilencesStatusZeroFinishes() {
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, deliver("1")).setup().get();
        ShadowVibrator vibrator = shadowOf((Vibrator) activity.getSystemService(Vibrator.class));
        View image = activity.findViewById(R.id.ImageViewMain);
        assertTrue(vibrator.isVibrating());
        // The pattern is the one the activity passed: wait 500 ms, then vibrate 250 ms.
        assertArrayEquals(new long[]{500, 250}, vibrator.getPattern());
        assertTrue(image.getAnimation().hasStarted());

        activity.findViewById(R.id.WatchViewStub).performClick();
        assertFalse(vibrator.isVibrating());
        assertTrue(image.getAnimation().hasEnded());

        // A fresh service and activity; the "0" status makes this new activity finish during
        // setup.
        AlarmActivity stopped = Robolectric.buildActivity(AlarmActivity.class, deliver("0")).setup().get();
        assertTrue(stopped.isFinishing());
    }
}
