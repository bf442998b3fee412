/*
 * Shows a full-screen alarm on the watch that vibrates in a repeating pattern and pulses an image
 * when the intent payload carries the start code, and closes otherwise. onCreate and onNewIntent
 * parse the payload the same way. A wake lock is held from onResume to onPause, and window flags
 * let the screen appear over the lock screen. A tap or onStop silences the alarm.
 */
package ch.dolphin.atur.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import ch.dolphin.atur.R;
import ch.dolphin.atur.model.Alarm;

public class AlarmActivity extends Activity implements View.OnClickListener {
    private Animation animation;
    private ImageView imageView;
    private PowerManager.WakeLock wakeLock;
    private Vibrator vibrator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Loaded before inflation so that both the inflation callback and startAlarming can start
        // the same animation.
        animation = AnimationUtils.loadAnimation(this, R.anim.pulse);
        WatchViewStub watchViewStub = (WatchViewStub) findViewById(R.id.WatchViewStub);
        // The watch layout inflates asynchronously, so imageView stays null until this callback
        // runs. startAlarming skips the animation until then, and this callback starts it instead.
        watchViewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                imageView = (ImageView) stub.findViewById(R.id.ImageViewMain);
                imageView.startAnimation(animation);
                stub.setOnClickListener(AlarmActivity.this);
            }
        });

        // Created here but acquired only in onResume or onNewIntent. ACQUIRE_CAUSES_WAKEUP makes
        // acquiring it turn the screen on.
        wakeLock = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "AlarmCenter");

        setWindowFlags();

        // Any intent without the start code, such as a stop message, closes the activity instead
        // of starting the alarm.
        if(shouldAlarmStart(getIntent())){
            startAlarming();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        startWakeLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopWakeLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen silences the alarm but does not finish the activity.
        stopAlarming();
    }

    /**
     * called if an already active activity gets a new intent
     * @param intent new intent of the activity
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // startWakeLock checks isHeld, so this call and a following onResume acquire the lock only
        // once.
        startWakeLock();

        // Here the activity is already running, so a stop message finishes the ongoing alarm, and
        // onStop then cancels the vibration.
        if(shouldAlarmStart(intent)){
            startAlarming();
        } else {
            finish();
        }
    }

    private void setWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * The payload holds the bytes of a decimal number in the platform charset. For example, "1"
     * parses to 1 and returns true, while "0" returns false. Non-numeric bytes make
     * Integer.valueOf throw NumberFormatException.
     */
    private boolean shouldAlarmStart(Intent intent){
        boolean result = false;
        if(intent != null && intent.hasExtra(Alarm.EXTRA_TEXT)){
            byte[] textArray = intent.getByteArrayExtra(Alarm.EXTRA_TEXT);
            Integer alarmState = Integer.valueOf(new String(textArray));
            result = (alarmState == Alarm.STATUS_START);
        }

        return result;
    }

    private void startAlarming(){
        startVibration();

        if(imageView != null) {
            imageView.startAnimation(animation);
        }
    }

    private void stopAlarming(){
        stopVibration();

        // Stops the pulse on imageView. The next start message restarts it through startAlarming.
        animation.cancel();
    }

    private void startWakeLock(){
        // The isHeld checks keep acquire and release paired, since onResume and onNewIntent can
        // both request the lock.
        if(!wakeLock.isHeld()){
            wakeLock.acquire();
        }
    }

    private void stopWakeLock(){
        if(wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    private void startVibration(){
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()){
            // The pattern waits 500 ms and then vibrates 250 ms. Repeat index 0 loops the whole
            // pattern until cancel is called.
            vibrator.vibrate(new long[]{500, 250}, 0);
        }
    }

    private void stopVibration(){
        // vibrator stays null until startVibration runs, as when onStop follows a creation that
        // finished at once.
        if(vibrator != null && vibrator.hasVibrator()){
            vibrator.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        stopAlarming();
    }
}
