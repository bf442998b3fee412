/*
 * Drives the alarm center activity under Robolectric through four flows: listing and muting a
 * ringing alarm, flash blinking, reminders after leaving while ringing, and confirm, cancel and
 * link taps. The helpers build the activity from an intent with alarm ids, can set the bell
 * ringing first, press a row button for a given time while stepping the main looper, and read
 * alarms back from storage. With the choreographer paused in setUp, the UI only moves when a test
 * idles the main looper, while the one-second timers need real waiting. AppReset clears the static
 * state after each test.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.media.CameraFlash;
import ch.dolphin.media.Rumble;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.module.AlarmBellManager;
import ch.dolphin.module.DoNotDisturb;
import ch.dolphin.module.SmsBroadcastReceiverTest;

@RunWith(RobolectricTestRunner.class)
public class AlarmCenterActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so alarm players
        // can be created without real sound data.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Frames run as the clock moves, as on a device (animations would otherwise end on their
        // first frame, and idling would never end while the mute action pulses).
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() throws Exception {
        // This runs even after a failed assertion, so a ringing bell or an open database never
        // carries over into the next test.
        AppReset.reset();
    }

    private Intent open(long... ids) {
        // Both start and the newIntent step of the first test use this explicit intent, with the
        // ids as a long array under ExtraIDs.
        return new Intent(app, AlarmCenterActivity.class).putExtra("ExtraIDs", ids);
    }

    /** Lets the one-second timers fire and runs what they post to the main thread. */
    private static void afterOneSecond() throws InterruptedException {
        // The wait is real time, with half a second of margin over one timer period; then 100 ms
        // on the paused main looper delivers what was posted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private ActivityController<AlarmCenterActivity> start(long... ids) {
        ActivityController<AlarmCenterActivity> controller = Robolectric.buildActivity(AlarmCenterActivity.class, open(ids)).setup();
        // The idle lets the first frames and any work posted during create, start and resume run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private ActivityController<AlarmCenterActivity> ringing(long id) {
        // The bell has to be ringing before the activity starts, so the screen opens in its
        // ringing state.
        AlarmBellManager.getInstance().setRing(true);
        return start(id);
    }

    private static void hold(View row, int button, long millis) {
        View view = row.findViewById(button);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The clock moves in 20 ms steps instead of one jump, so frame callbacks and timed checks
        // run during the hold; 300 ms gives 15 steps.
        for (long step = 0; step < millis; step += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The release's event time equals millis, so the view sees a press that lasted exactly
        // that long.
        view.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Alarm stored(long id) throws Exception {
        // Each call reads the alarm again, so the assertions see the latest stored confirmation
        // values.
        return AlarmController.getInstance(app).getAlarms(new long[] {id}, null).get(0);
    }

    @Test
    public void listsAlarmsNewestFirstAndRingsUntilMuted() throws Exception {
        long older = SmsBroadcastReceiverTest.alarm(app, 1500000000000L, 0, "Fire in hall 2");
        // The second alarm has the later creation time, 1600000000000 against 1500000000000 ms,
        // and so must be listed first.
        long newer = SmsBroadcastReceiverTest.alarm(app, 1600000000000L, 0, "Smoke in hall 3");
        ActivityController<AlarmCenterActivity> controller = ringing(older);
        // The newer alarm arrives through onNewIntent between pause and resume, the way a second
        // alarm reaches a screen that is already open; the list must then hold both.
        controller.pause().newIntent(open(newer)).resume();
        AlarmCenterActivity activity = controller.get();

        ListView list = activity.findViewById(R.id.ListViewAlarmCenter);
        assertEquals(newer, ((Alarm) list.getItemAtPosition(0)).getId());
        assertEquals(older, ((Alarm) list.getItemAtPosition(1)).getId());
        assertEquals("2 open alarms", activity.getSupportActionBar().getTitle());

        afterOneSecond();
        Intent notice = shadowOf(app).getNextStartedService();
        // Started-service intents without a component are skipped until the explicit intent for
        // the notice service turns up.
        while (notice.getComponent() == null) {
            notice = shadowOf(app).getNextStartedService();
        }
        assertEquals(AlarmNoticeService.class.getName(), notice.getComponent().getClassName());
        MenuItem mute = ((Toolbar) activity.findViewById(R.id.ToolbarDefault)).getMenu().findItem(R.id.menu_item_mute);
        assertTrue(mute.isVisible());
        // A set animation on the action view shows that the mute action is pulsing while the bell
        // rings.
        assertNotNull(mute.getActionView().getAnimation());

        // Robolectric only records a started service, so the notice service is created by hand for
        // its effects to happen.
        Robolectric.buildService(AlarmNoticeService.class, notice).create();
        afterOneSecond();
        assertArrayEquals(Rumble.getInstance(app).getSequence(), shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // After one more timer tick, the vibrator must run the Rumble sequence and the music
        // stream must be at its maximum level.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = notice.getComponent();
        // The shadow activity manager now lists the notice service as running, the state in which
        // muting is expected to stop it, as the last assertion checks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        mute.getActionView().performClick();
        // Muting stores the do-not-disturb value as the string "300", starts DoNotDisturb, hides
        // the mute action and turns the bell off.
        assertEquals("300", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_do_not_disturb", null));
        assertTrue(DoNotDisturb.getInstance(app).isRunning());
        assertFalse(mute.isVisible());
        assertFalse(AlarmBellManager.getInstance().shouldRing());
        assertEquals(notice.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void theFlashBlinksAfterAStopWhileItWasOff() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // This Parameters object is read again after the start, so the test relies on the shadow
        // camera handing out one shared instance.
        Camera.Parameters flash = Camera.open(0).getParameters();
        flash.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // A stop while the mode is off, followed by a start, sets up the case the test name
        // describes.
        CameraFlash.getInstance().stop();
        CameraFlash.getInstance().start();
        try {
            // It toggles every second, starting at once.
            Thread.sleep(500);
            // Half a second in, the first toggle has already switched the torch on.
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash.getFlashMode());
            Thread.sleep(1000);
            // At about 1.5 s, the second toggle has switched it off again.
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash.getFlashMode());
        } finally {
            // Stopping in finally keeps the blinking from running on into later tests when an
            // assertion fails.
            CameraFlash.getInstance().stop();
        }
    }

    @Test
    public void leavingWhileRingingHandsOverToReminders() throws Exception {
        ActivityController<AlarmCenterActivity> controller = ringing(SmsBroadcastReceiverTest.alarm(app, 1500000000000L, 0, "Fire"));
        afterOneSecond();
        // Leaving the screen while the bell rings must stop the ringing and schedule a reminder.
        controller.pause().stop();

        assertFalse(AlarmBellManager.getInstance().shouldRing());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The pending intent of the next scheduled alarm is unwrapped into the intent it would
        // send, which must carry ExtraReminder set to true.
        Intent reminder = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(reminder.getBooleanExtra("ExtraReminder", false));
    }

    private void handles(String action, String scheme) {
        ComponentName handler = new ComponentName("org.example.handler", action);
        // The registered component's class name is just the action string; only the filter
        // matters, so implicit sms: or tel: intents resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // The filter needs the default category, because implicit activity intents are matched
        // with it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    @Test
    public void confirmRepliesAndStoresOkCancelStoresCancelEarlyReleaseHints() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        handles(Intent.ACTION_VIEW, "sms");
        // The device gets telephony plus handlers for viewing sms: and dialing tel:, the
        // conditions under which the reply and dial intents are expected to start.
        handles(Intent.ACTION_DIAL, "tel");
        Alarm sms = new Alarm(app);
        sms.setTrigger("+41791234567");
        sms.setDeviceType(0);
        sms.setConfirmationCode("4711");
        sms.setTimestampCreated(1600000000000L);
        sms.setLinkType(0);
        sms.setLinkText("Call the office");
        // The trigger number and confirmation code feed the SMS reply checked below, and the link
        // value is the number the link tap dials.
        sms.setLinkTypeValue("+41441234567");
        long smsId = AlarmController.getInstance(app).saveAlarm(sms);
        long otherId = SmsBroadcastReceiverTest.alarm(app, 1500000000000L, 0, "Smoke");
        AlarmCenterActivity activity = start(smsId, otherId).get();
        // Row 0 is the SMS alarm, since its creation time 1600000000000 is later than the other's
        // 1500000000000.
        ListView list = activity.findViewById(R.id.ListViewAlarmCenter);

        // A 300 ms hold is too short to confirm: it shows the intentional-button toast and leaves
        // the confirmation status at 0.
        hold(list.getChildAt(0), R.id.RelativeLayoutElementAlarmCenterConfirmation, 300);
        assertEquals(activity.getString(R.string.intentional_button_toast),
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.TextViewToast)).getText().toString());
        assertEquals(0, stored(smsId).getConfirmationStatus());

        hold(list.getChildAt(0), R.id.RelativeLayoutElementAlarmCenterConfirmation, 1000);
        // A 1000 ms hold confirms, storing status 1 and type 1, and starts an SMS to the trigger
        // number with the code as its body.
        assertArrayEquals(new int[] {1, 1}, new int[] {stored(smsId).getConfirmationStatus(), stored(smsId).getConfirmationType()});
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("sms:+41791234567", reply.getDataString());
        assertEquals("4711", reply.getStringExtra("sms_body"));

        hold(list.getChildAt(1), R.id.RelativeLayoutElementAlarmCenterCancel, 1000);
        // Cancelling also stores status 1, but with type 0, which tells it apart from a
        // confirmation.
        assertArrayEquals(new int[] {1, 0}, new int[] {stored(otherId).getConfirmationStatus(), stored(otherId).getConfirmationType()});
        // With both alarms answered, the title no longer shows a count of open alarms.
        assertEquals("Alarm center", activity.getSupportActionBar().getTitle());

        // Tapping the link on the SMS alarm dials its link value.
        list.getChildAt(0).findViewById(R.id.TextViewElementAlarmCenterLink).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+41441234567", dial.getDataString());
    }
}
