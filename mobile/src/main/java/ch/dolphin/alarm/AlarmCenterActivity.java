/*
 * Lists triggered alarms by ID and lets the user confirm or cancel each one, sounding an alarm
 * notice for up to two minutes. IDs come from intent extras in onCreate and onNewIntent and
 * collect in alarmIds; onResume reloads them through AlarmController into AlarmArrayAdapter,
 * refreshes the open-alarm count in the title and schedules a one-second check that starts
 * alarming if AlarmBellManager says the bell should ring. Alarming starts AlarmNoticeService,
 * shows a pulsing mute item and arms a two-minute stop timer; onPause stops both timers and the
 * service, and onStop hands a still-ringing alarm to ReminderManager. Each row confirms or cancels
 * through IntentionalButton press-time callbacks, which save the alarm and clear the bell once
 * none is open.
 */
package ch.dolphin.alarm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ch.dolphin.atur.R;
import ch.dolphin.base.ad.GoogleAdView;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.Device;
import ch.dolphin.media.Wearable;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.DeviceController;
import ch.dolphin.module.AlarmBellManager;
import ch.dolphin.module.DoNotDisturb;
import ch.dolphin.module.ReminderManager;
import ch.dolphin.shop.Parcel;
import ch.dolphin.widget.AturToast;
import ch.dolphin.widget.IntentionalButton;
import ch.dolphin.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the activity in which triggered alarms are listed.
 *
 * @see DolphinActivity
 */
public class AlarmCenterActivity extends DolphinActivity {
    private LinearLayout linearLayoutAd;
    /**
     * Created only while ads are shown and the screen is in the device's default orientation, so
     * every use below checks it for null first.
     */
    private GoogleAdView googleAdView;
    private ListView listView;
    private AlarmArrayAdapter alarmArrayAdapter;
    /**
     * Accumulates IDs from every intent this instance receives; this class only adds to it, so
     * later intents widen the list rather than replace it.
     */
    private Set<Long> alarmIds = new HashSet<Long>();
    /**
     * Stays null until onCreateOptionsMenu runs, and enableMenuMute and disableMenuMute do nothing
     * before then.
     */
    private Menu menu;
    /**
     * Acquired in onResume and onNewIntent and released in onPause, each guarded by isHeld so a
     * reference-counted lock is never taken twice without a matching release.
     */
    private PowerManager.WakeLock wakeLock;
    private AturToast aturToast;
    /**
     * Created on the UI thread, so posting to it moves timer callbacks from the Timer's background
     * thread onto the thread that may touch views and the menu.
     */
    private Handler handler = new Handler();
    /**
     * Index 1 holds the pulse animation played on the mute item's action view.
     */
    private Animation[] animation = new Animation[2];
    /**
     * Index 0 is the one-second ring check from onResume; index 1 is the two-minute auto-stop from
     * startAlarming.
     */
    private Timer[] timer = new Timer[2];
    /**
     * True once startAlarming ran during the current visit; onResume resets it, and onStop reads
     * it to decide whether a reminder must take over.
     */
    private boolean alarmStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so the IDs are already in place when onResume calls
        // setContent.
        addAlarmsFromExtra(this.getIntent());

        this.setContentView(R.layout.activity_alarmcenter);
        this.animation[0] = AnimationUtils.loadAnimation(this, R.anim.shake);
        this.animation[1] = AnimationUtils.loadAnimation(this, R.anim.pulse);
        // The adapter gets its own empty list, which setContent fills; the text view ID is the
        // same one getView later overwrites with the alarm's text.
        this.alarmArrayAdapter = new AlarmArrayAdapter(this, R.layout.element_alarmcenterlist, R.id.TextViewElementAlarmCenterText, new ArrayList<Alarm>());
        this.listView = (ListView) this.findViewById(R.id.ListViewAlarmCenter);
        // The empty view is shown by the ListView whenever the adapter has no rows, for example
        // when no ID loads.
        this.listView.setEmptyView(this.findViewById(R.id.empty));
        this.listView.setAdapter(this.alarmArrayAdapter);
        this.linearLayoutAd = (LinearLayout) this.findViewById(R.id.LinearLayoutAlarmCenterAd);

        // The ad is created only when the device is in its default orientation;
        // onConfigurationChanged creates it later if the screen is first rotated into that
        // orientation.
        if (Parcel.getInstance(this).isAdShowing()
                && this.getResources().getConfiguration().orientation == Device.getDeviceDefaultOrientation(this)) {
            this.googleAdView = new GoogleAdView(this, this.getString(R.string.api_code_google_ad), false);
            this.googleAdView.load();
            this.linearLayoutAd.addView(this.googleAdView.getView());
        }

        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A full wake lock that also wakes the device, so the alarm list is visible when the
        // activity starts from a sleeping screen.
        this.wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "AlarmCenter");

        Wearable.getInstance(this).connectGoogleApiClient(this);

        this.setActionBar();
        // Window flags let the activity show over the lock screen, dismiss the keyguard, turn the
        // screen on and keep it on.
        this.setWindowFlags();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

        this.alarmStarted = false;
        // A new Timer each visit, because onPause cancels and drops the old one and a cancelled
        // Timer cannot be scheduled again.
        this.timer[0] = new Timer();
        this.timer[0].schedule(new TimerTask() {
            @Override
            public void run() {
                // Posting to the handler keeps startAlarming, which changes the menu and starts a
                // service, on the UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        if (AlarmBellManager.getInstance().shouldRing()) {
                            startAlarming();
                        }
                    }
                });
            }
        }, 1000);


        // Reloading here also covers onNewIntent, because Android calls onResume after delivering
        // a new intent to a paused activity.
        this.setContent();

        GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());

        if (this.googleAdView != null) {
            this.googleAdView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here stops a ring check still pending after the user has left within the
        // first second.
        if (this.timer[0] != null) {
            this.timer[0].cancel();
            this.timer[0] = null;
        }

        // Also cancels the two-minute timer, hides the mute item and stops AlarmNoticeService, so
        // nothing keeps sounding while the activity is in the background.
        this.stopAlarming();

        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        if (this.googleAdView != null) {
            this.googleAdView.onPause();
        }

        this.stopToast();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an alarm that started ringing on this visit and was neither muted nor confirmed
        // gets here; the bell flag is cleared and ReminderManager takes over.
        if (this.alarmStarted && AlarmBellManager.getInstance().shouldRing()) {
            AlarmBellManager.getInstance().setRing(false);
            this.startReminder();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.googleAdView != null) {
            this.googleAdView.onDestroy();
        }

        // Pairs with the connect call in onCreate, so the Wearable connection lives as long as
        // this activity instance.
        Wearable.getInstance(this).disconnectGoogleApiClient();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new alarm can arrive while the activity is still on top, so the screen is woken again
        // before the new IDs are added.
        if (!this.wakeLock.isHeld()) {
            this.wakeLock.acquire();
        }

        this.addAlarmsFromExtra(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        this.getMenuInflater().inflate(R.menu.alarm_center, menu);

        // When the menu is built after alarming has begun, the mute item is shown here, because
        // enableMenuMute did nothing while menu was still null.
        if (AlarmBellManager.getInstance().shouldRing()) {
            this.enableMenuMute();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean event;

        switch (item.getItemId()) {
            // The up arrow finishes without a transition animation rather than going to a parent
            // activity.
            case android.R.id.home:
                this.finishActivity();

                event = true;

                break;
            default:
                event = super.onOptionsItemSelected(item);
        }

        return event;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Outside the default orientation the ad container is only hidden, not destroyed; the ad
        // view is created once and reused on later rotations back.
        if (Parcel.getInstance(this).isAdShowing()) {
            if (newConfig.orientation != Device.getDeviceDefaultOrientation(this)) {
                this.linearLayoutAd.setVisibility(View.GONE);
            } else {
                if (this.googleAdView == null) {
                    this.googleAdView = new GoogleAdView(this, this.getString(R.string.api_code_google_ad), false);
                    this.googleAdView.load();
                    this.linearLayoutAd.addView(this.googleAdView.getView());
                }

                this.linearLayoutAd.setVisibility(View.VISIBLE);
            }
        } else {
            this.linearLayoutAd.setVisibility(View.GONE);
        }
    }

    /**
     * Changes window flags to ensure optimal appearance of the activity.
     */
    private void setWindowFlags() {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Configures action bar appearance.
     */
    private void setActionBar() {
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.ToolbarDefault);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Updates count of open tasks and sets the new title text of the
     * action bar accordingly.
     */
    private void updateActionBar() {
        // This is the adapter's own list, so the count reflects any confirmation changes made to
        // these Alarm objects in memory.
        List<Alarm> alarms = this.alarmArrayAdapter.getAlarms();
        int openAlarms = 0;

        for (Alarm alarm : alarms) {
            if (alarm.getConfirmationStatus() == Alarm.CONFIRMATION_STATUS_NOT_CONFIRMED) {
                openAlarms++;
            }
        }

        String title;

        if (openAlarms == 0) {
            title = this.getString(R.string.title_alarmcenter);
        } else {
            // The plural resource is picked by count and formatted with it; with 3 open alarms the
            // form for 3 is chosen and 3 is filled in.
            title = String.format(this.getResources().getQuantityText(R.plurals.alarm_open_alarms, openAlarms).toString(), openAlarms);
        }

        ActionBar actionBar = this.getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Inflates a tutorial layout on the screen explaining the usage of the
     * activity.
     */
    private void setTutorial() {
        // A null result means the tutorial has not been inflated yet on this screen; otherwise it
        // is only shown again if the preference still allows it.
        View view = this.findViewById(R.id.RelativeLayoutTutorial);

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a parent attaches the tutorial to FrameLayoutAlarmCenter, so a later
            // findViewById finds it and the next call takes the else branch.
            layoutInflater.inflate(R.layout.tutorial_alarmcenter, (ViewGroup) this.findViewById(R.id.FrameLayoutAlarmCenter));
            this.findViewById(R.id.RelativeLayoutTutorial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing the tutorial also stores false under the tutorial key, so
                    // enableMenuMute stops bringing it back in later sessions.
                    view.setVisibility(View.GONE);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AlarmCenterActivity.this).edit();
                    editor.putBoolean(getString(R.string.tutorial_alarmcenter_show_key), false);
                    editor.apply();
                }
            });
        } else {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showTutorial = sharedPreferences.getBoolean(this.getString(R.string.tutorial_alarmcenter_show_key), true);

            if (showTutorial) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Removes the tutorial from the screen if it was inflated in a
     * previous method call of {@link #setTutorial()}.
     *
     * @see #setTutorial()
     */
    private void removeTutorial() {
        View viewTutorial = this.findViewById(R.id.RelativeLayoutTutorial);

        if (viewTutorial != null) {
            // Simulating a click runs the listener set in setTutorial, which hides the view and
            // stores the do-not-show-again preference as well.
            viewTutorial.performClick();
        }
    }

    /**
     * Gets and adds alarm IDs from the given intent and adds them
     * to the {@link #alarmIds} collection.
     *
     * @param intent Intent with alarm IDs.
     */
    private void addAlarmsFromExtra(Intent intent) {
        if (intent.hasExtra(Alarm.EXTRA_IDS)) {
            // Putting the IDs through a set first drops duplicates within the extra before they
            // join alarmIds; an ID already in alarmIds is also kept only once.
            long[] ids = intent.getLongArrayExtra(Alarm.EXTRA_IDS);
            Set<Long> idPool = new HashSet<Long>();

            for (long id : ids) {
                idPool.add(id);
            }

            this.alarmIds.addAll(idPool);
        }
    }

    /**
     * Adds alarms with IDs stored in {@link #alarmIds} to the list in
     * this activity.
     */
    private void setContent() {
        List<Alarm> alarms = new ArrayList<Alarm>();

        try {
            // The controller receives the IDs and an ORDER BY suffix; if loading throws, the list
            // stays empty and the empty view is shown.
            alarms = AlarmController.getInstance(this).getAlarms(new ArrayList<Long>(this.alarmIds), " ORDER BY timestamp_created DESC");
        } catch (Exception exception) {
            // Do nothing
        }

        this.alarmArrayAdapter.clear();
        this.alarmArrayAdapter.addAll(alarms);
        // The comparator puts newer alarms first: an alarm created at 200 against one at 100 gives
        // -1, so the one at 200 comes before the other; equal timestamps give 0.
        this.alarmArrayAdapter.sort(new Comparator<Alarm>() {
            @Override
            public int compare(Alarm lhs, Alarm rhs) {
                return (lhs.getTimestampCreated() > rhs.getTimestampCreated() ? -1 : (lhs.getTimestampCreated() < rhs.getTimestampCreated() ? 1 : 0));
            }
        });
        this.alarmArrayAdapter.notifyDataSetChanged();
        // Scrolls back to the first row, which after sorting is the newest alarm.
        this.listView.setSelectionAfterHeaderView();
        this.updateActionBar();
    }

    /**
     * Starts alarming this activity and starts a timer which
     * stops alarming for this activity after a 2 minutes timeout.
     */
    private void startAlarming() {
        // Set before anything else so onStop knows this visit actually rang.
        this.alarmStarted = true;
        this.startAlarmNotice();
        this.enableMenuMute();

        // Each start creates a fresh timer; stopAlarming cancels it and clears the slot when
        // alarming ends early.
        this.timer[1] = new Timer();
        this.timer[1].schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        stopAlarming();
                    }
                });
            }
        }, 120000); // 2 Minutes
    }

    /**
     * Stops the alarming in this activity and stops the timer
     * in case it's running.
     */
    private void stopAlarming() {
        // The null check makes stopAlarming safe to call when no alarming was started, as onPause
        // and the row callbacks do.
        if (this.timer[1] != null) {
            this.timer[1].cancel();
            this.timer[1] = null;
        }

        this.disableMenuMute();
        this.stopAlarmNotice();
    }

    private void startAlarmNotice() {
        Intent intent = new Intent(this, AlarmNoticeService.class);
        this.startService(intent);
    }

    private void stopAlarmNotice() {
        // The service is stopped only when the ActivityManager scan finds it running.
        if (this.isAlarmNoticeServiceRunning()) {
            Intent intent = new Intent(this, AlarmNoticeService.class);
            this.stopService(intent);
        }
    }

    private boolean isAlarmNoticeServiceRunning() {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the scan cannot miss
        // AlarmNoticeService because of a size limit.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            // Services are compared by fully qualified class name against this app's
            // AlarmNoticeService.
            if (AlarmNoticeService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts alarm reminder.
     */
    private void startReminder() {
        ReminderManager reminderManager = ReminderManager.getInstance(this);
        reminderManager.start();
    }

    /**
     * Resets the {@link ReminderManager} and stops ringing in case there
     * are no more open alarms.
     */
    private void stopReminder() {
        // Any alarm still unconfirmed ends the method early, so the reminder and bell keep running
        // until the last open alarm is answered.
        for (Alarm alarm : this.alarmArrayAdapter.getAlarms()) {
            if (alarm.getConfirmationStatus() == Alarm.CONFIRMATION_STATUS_NOT_CONFIRMED) {
                return;
            }
        }

        // With every alarm confirmed, the reminder is reset and the bell flag cleared, but only if
        // the bell was still marked as ringing.
        if (AlarmBellManager.getInstance().shouldRing()) {
            ReminderManager reminderManager = ReminderManager.getInstance(this);
            reminderManager.reset();
            AlarmBellManager.getInstance().setRing(false);
        }
    }

    /**
     * Enables mute button in action bar to stop alarming this activity.
     */
    private void enableMenuMute() {
        if (this.menu != null) {
            MenuItem menuItem = this.menu.findItem(R.id.menu_item_mute);
            // The mute item is shown again on each call; disableMenuMute hides it when alarming
            // stops.
            menuItem.setVisible(true);
            View view = menuItem.getActionView();

            if (view != null) {
                // Tapping mute starts Do Not Disturb, stops alarming, dismisses the tutorial and
                // clears the bell flag, but does not confirm any alarm.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDoNotDisturb();
                        stopAlarming();
                        removeTutorial();
                        AlarmBellManager.getInstance().setRing(false);
                    }
                });
                // The pulse plays only when the item has an action view to animate.
                view.startAnimation(this.animation[1]);
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showTutorial = sharedPreferences.getBoolean(this.getString(R.string.tutorial_alarmcenter_show_key), true);

            // The tutorial appears with the mute item until the user dismisses it, which stores
            // false under this key.
            if (showTutorial) {
                this.setTutorial();
            }
        }
    }

    /**
     * Disables mute button in action bar to stop alarming this activity
     * and removes the tutorial from the screen in case it is inflated.
     *
     * @see #setTutorial()
     */
    private void disableMenuMute() {
        if (this.menu != null) {
            MenuItem menuItem = this.menu.findItem(R.id.menu_item_mute);

            // The tutorial is only hidden here, with no change to the preference, so it can appear
            // again the next time the mute item is enabled.
            if (menuItem.isVisible()) {
                menuItem.setVisible(false);
            }

            View view = this.findViewById(R.id.RelativeLayoutTutorial);

            if (view != null && view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if all alarms were confirmed by the user.
     *
     * @return Boolean value.
     */
    private boolean isConfirmed() {
        // Returns true for an empty list, since there is then no unconfirmed alarm to find.
        for (Alarm alarm : this.alarmArrayAdapter.getAlarms()) {
            if (alarm.getConfirmationStatus() == Alarm.CONFIRMATION_STATUS_NOT_CONFIRMED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the alarm confirmed and stops the {@link ReminderManager} if
     * all alarms has been confirmed.
     *
     * @param alarm Alarm to confirm.
     * @param mode  Mode in which the alarm has been confirmed.
     */
    private void setConfirmed(Alarm alarm, int mode) {
        // Status is set before stopReminder so that loop already counts this alarm as confirmed;
        // if it was the last open one, the bell stops.
        alarm.setConfirmationStatus(Alarm.CONFIRMATION_STATUS_IS_CONFIRMED);
        // The mode is stored as the confirmation type, which getView reads to show this row as
        // confirmed or cancelled.
        alarm.setConfirmationType(mode);
        this.stopReminder();

        try {
            // A failed save is ignored, so the in-memory alarm and the title show it as confirmed
            // even when it was not stored.
            AlarmController.getInstance(this).saveAlarm(alarm);
        } catch (Exception exception) {
            // Do nothing
        }

        this.stopToast();
        this.updateActionBar();
    }

    /**
     * Starts {@link DoNotDisturb} by using do not disturb time from
     * R.array.pref_do_not_disturb_entries_values at list position 1.
     *
     * @see DoNotDisturb#start()
     */
    private void startDoNotDisturb() {
        DoNotDisturb doNotDisturb = DoNotDisturb.getInstance(this);
        // Position 1 of the values array is saved as the Do Not Disturb time before start is
        // called; the array needs at least two entries.
        doNotDisturb.saveTimeToPreferences(this.getResources().getStringArray(R.array.pref_do_not_disturb_entries_values)[1]);
        doNotDisturb.start();
    }

    /**
     * Shows a toast.
     */
    private void showToast() {
        // Any toast still showing is cancelled first, so repeated failed presses never stack
        // toasts.
        this.stopToast();
        this.aturToast = new AturToast(this);
        this.aturToast.setText(R.string.intentional_button_toast);
        // Pinned to the top centre, clear of the row buttons.
        this.aturToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        this.aturToast.setDuration(Toast.LENGTH_LONG);
        this.aturToast.show();
    }

    /**
     * Stops toast.
     */
    private void stopToast() {
        if (this.aturToast != null) {
            this.aturToast.cancel();
            this.aturToast = null;
        }
    }

    /**
     * Finishes this activity.
     */
    private void finishActivity() {
        this.stopToast();
        // Passing 0 for both animations right after finish suppresses the exit transition.
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean event;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Either volume key works as a mute, in the same order as the mute item minus the
                // tutorial; returning true consumes the key, so the volume does not change.
                this.startDoNotDisturb();
                this.stopAlarming();
                AlarmBellManager.getInstance().setRing(false);
                event = true;

                break;
            default:
                event = super.onKeyDown(keyCode, keyEvent);
        }

        return event;
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishActivity, so it also drops the toast and skips the exit
        // animation.
        this.finishActivity();
    }

    private class AlarmArrayAdapter extends ArrayAdapter<Alarm> {
        /**
         * The same list passed to the super constructor, which ArrayAdapter keeps by reference, so
         * clear, addAll and sort on the adapter change what getAlarms returns.
         */
        private List<Alarm> alarms;

        public AlarmArrayAdapter(Context context, int resourceId, int textViewResourceId, List<Alarm> values) {
            super(context, resourceId, textViewResourceId, values);
            this.alarms = values;
        }

        public List<Alarm> getAlarms() {
            return this.alarms;
        }

        @Override
        public int getCount() {
            // The count comes from the shared list, so it matches what clear and addAll left in
            // it.
            return this.alarms.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;

            // A new row is inflated by the super call and every child view is looked up once; a
            // recycled row takes its holder from the tag.
            if (convertView == null) {
                view = super.getView(position, convertView, parent);
                holder = new ViewHolder();
                holder.linearLayoutElement = (LinearLayout) view.findViewById(R.id.LinearLayoutElementAlarmCenter);
                holder.imageViewDeviceType = (ImageView) view.findViewById(R.id.ImageViewElementAlarmCenterTriggerDeviceType);
                holder.textViewTrigger = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterTrigger);
                holder.textViewTitle = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterTitle);
                holder.textViewText = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterText);
                holder.textViewDate = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterDate);
                holder.relativeLayoutConfirmation = (RelativeLayout) view.findViewById(R.id.RelativeLayoutElementAlarmCenterConfirmation);
                holder.progressBarConfirmation = (ProgressBar) view.findViewById(R.id.ProgressBarElementAlarmCenterConfirmation);
                holder.imageViewConfirmation = (ImageView) view.findViewById(R.id.ImageViewElementAlarmCenterConfirmation);
                holder.textViewConfirmation = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterConfirmation);
                holder.textViewConfirmationAddOn = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterConfirmationAddOn);
                // Each IntentionalButton is built once per inflated row and reused when the row is
                // recycled, so getView replaces its listener and state for each alarm.
                holder.intentionalButtonConfirmation = new IntentionalButton(holder.relativeLayoutConfirmation, holder.progressBarConfirmation, holder.imageViewConfirmation, holder.textViewConfirmation, holder.textViewConfirmationAddOn, IntentionalButton.Type.CONFIRMATION);
                holder.relativeLayoutCancel = (RelativeLayout) view.findViewById(R.id.RelativeLayoutElementAlarmCenterCancel);
                holder.imageViewCancel = (ImageView) view.findViewById(R.id.ImageViewElementAlarmCenterCancel);
                holder.textViewCancel = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterCancel);
                holder.progressBarCancel = (ProgressBar) view.findViewById(R.id.ProgressBarElementAlarmCenterCancel);
                holder.textViewCancelAddOn = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterCancelAddOn);
                holder.intentionalButtonCancel = new IntentionalButton(holder.relativeLayoutCancel, holder.progressBarCancel, holder.imageViewCancel, holder.textViewCancel, holder.textViewCancelAddOn, IntentionalButton.Type.CANCEL);
                holder.textViewLink = (TextView) view.findViewById(R.id.TextViewElementAlarmCenterLink);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Alarm alarm = this.alarms.get(position);
            // Alternates row backgrounds by name: position 4 loads drawable element_alarmcenter0
            // and position 5 loads element_alarmcenter1.
            holder.linearLayoutElement.setBackgroundResource(AlarmCenterActivity.this.getResources().getIdentifier("element_alarmcenter" + (position % 2), "drawable", AlarmCenterActivity.this.getPackageName()));

            if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_SMS) {
                holder.imageViewDeviceType.setImageResource(R.drawable.ic_action_device_type_sms);
            } else if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_CALL) {
                holder.imageViewDeviceType.setImageResource(R.drawable.ic_action_device_type_call);
            }

            StringBuilder alarmTrigger = new StringBuilder();

            try {
                // If the device lookup succeeds its name goes on the first line and the trigger on
                // the second; if it throws, only the trigger is shown.
                ch.dolphin.model.Device device = DeviceController.getInstance(this.getContext()).getDevice(alarm.getDeviceType(), alarm.getTrigger());
                alarmTrigger.append(device.getName() + "\n");
            } catch (Exception exception) {
                // Do nothing
            }

            alarmTrigger.append(alarm.getTrigger());
            holder.textViewTrigger.setText(alarmTrigger.toString());

            // An empty title hides its view; recycled rows need the VISIBLE branch to show a title
            // again.
            if (alarm.getTitle().equals("")) {
                holder.textViewTitle.setVisibility(View.GONE);
            } else {
                holder.textViewTitle.setVisibility(View.VISIBLE);
                holder.textViewTitle.setText(alarm.getTitle());
            }

            holder.textViewText.setText(alarm.getText());

            if (alarm.getText().equals("")) {
                holder.textViewText.setVisibility(View.GONE);
            } else {
                holder.textViewText.setVisibility(View.VISIBLE);
            }

            holder.textViewDate.setText(alarm.getTimestampCreatedText());
            holder.intentionalButtonConfirmation.setCustomText(alarm.getConfirmationText());
            holder.intentionalButtonCancel.setCustomText(alarm.getCancelText());

            // Only an idle alarm gets live buttons; confirmed or cancelled alarms get their
            // listeners removed so a recycled row cannot act for an earlier alarm.
            if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_IDLE) {
                holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.ENABLED);
                holder.intentionalButtonConfirmation.setOnIntentionalButtonListener(new IntentionalButton.OnIntentionalButtonListener() {
                    @Override
                    public void onPressStart(RelativeLayout relativeLayout) {
                        // While one button is pressed the other is made inactive, so both cannot
                        // be pressed at once.
                        holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.INACTIVE);
                        stopToast();
                    }

                    @Override
                    public void onPressTimeFailed(RelativeLayout relativeLayout) {
                        // A press released too early re-enables the other button and shows the
                        // toast from showToast.
                        holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.ENABLED);

                        showToast();
                    }

                    @Override
                    public void onPressTimeReached(RelativeLayout relativeLayout) {
                        // The listener is removed first so this confirmation can only run once for
                        // this row.
                        holder.intentionalButtonConfirmation.setOnIntentionalButtonListener(null);
                        stopAlarming();
                        setConfirmed(alarm, Alarm.CONFIRMATION_TYPE_OK);

                        // A reply is only attempted on devices with telephony: an SMS alarm opens
                        // a message to the trigger with the confirmation code as body, a call
                        // alarm opens the dialer.
                        if (Device.hasTelephony(relativeLayout.getContext())) {
                            Intent intent = new Intent();
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_SMS) {
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("sms:" + alarm.getTrigger()));
                                intent.putExtra("sms_body", alarm.getConfirmationCode());
                            } else if (alarm.getDeviceType() == ch.dolphin.model.Device.TYPE_CALL) {
                                intent.setAction(Intent.ACTION_DIAL);
                                intent.setData(Uri.parse("tel:" + alarm.getTrigger()));
                            }

                            // The activity starts only if one can handle the intent; for other
                            // device types the intent has no action set.
                            if (intent.resolveActivity(AlarmCenterActivity.this.getPackageManager()) != null) {
                                AlarmCenterActivity.this.startActivity(intent);
                            }
                        }

                        // After confirming, the cancel button is hidden, matching how getView
                        // shows a confirmed alarm after the list is rebuilt.
                        holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.HIDE);
                    }
                });
                holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.ENABLED);
                holder.intentionalButtonCancel.setOnIntentionalButtonListener(new IntentionalButton.OnIntentionalButtonListener() {
                    @Override
                    public void onPressStart(RelativeLayout relativeLayout) {
                        holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.INACTIVE);
                    }

                    @Override
                    public void onPressTimeFailed(RelativeLayout relativeLayout) {
                        holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.ENABLED);

                        showToast();
                    }

                    @Override
                    public void onPressTimeReached(RelativeLayout relativeLayout) {
                        // As with confirming, the listener goes first, then alarming stops and the
                        // alarm is saved as cancelled, which also counts as answered for
                        // stopReminder.
                        holder.intentionalButtonCancel.setOnIntentionalButtonListener(null);
                        stopAlarming();
                        setConfirmed(alarm, Alarm.CONFIRMATION_TYPE_CANCEL);
                        holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.HIDE);
                    }
                });
            } else if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_OK) {
                holder.intentionalButtonConfirmation.setOnIntentionalButtonListener(null);
                holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.DISABLED);
                holder.intentionalButtonCancel.setOnIntentionalButtonListener(null);
                holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.HIDE);
            } else if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_CANCEL) {
                holder.intentionalButtonConfirmation.setOnIntentionalButtonListener(null);
                holder.intentionalButtonConfirmation.setButtonState(IntentionalButton.ButtonState.HIDE);
                holder.intentionalButtonCancel.setOnIntentionalButtonListener(null);
                holder.intentionalButtonCancel.setButtonState(IntentionalButton.ButtonState.DISABLED);
            }

            // An alarm without a link hides the link view; otherwise it shows the link text and
            // sets its click action.
            if (alarm.getLinkType() == Alarm.LINK_TYPE_NONE) {
                holder.textViewLink.setVisibility(View.GONE);
            } else {
                holder.textViewLink.setVisibility(View.VISIBLE);
                holder.textViewLink.setText(alarm.getLinkText());
                holder.textViewLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Following a link also stops the alarm sound, but the alarm stays
                        // unconfirmed.
                        stopAlarming();

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // A call link opens the dialer with the stored value as number; a web link
                        // opens the value as a URI with ACTION_VIEW.
                        if (alarm.getLinkType() == Alarm.LINK_TYPE_CALL) {
                            intent.setAction(Intent.ACTION_DIAL);
                            intent.setData(Uri.parse("tel:" + alarm.getLinkTypeValue()));
                        } else if (alarm.getLinkType() == Alarm.LINK_TYPE_LINK) {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(alarm.getLinkTypeValue()));
                        }

                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            AlarmCenterActivity.this.startActivity(intent);
                        }
                    }
                });
            }

            return view;
        }

        /**
         * Holds one row's child views and its two IntentionalButtons, stored in the row's tag so
         * recycling skips the lookups.
         */
        private class ViewHolder {
            private LinearLayout linearLayoutElement;
            private ImageView imageViewDeviceType;
            private TextView textViewTrigger;
            private TextView textViewTitle;
            private TextView textViewText;
            private TextView textViewDate;
            private RelativeLayout relativeLayoutConfirmation;
            private ProgressBar progressBarConfirmation;
            private ImageView imageViewConfirmation;
            private TextView textViewConfirmation;
            private TextView textViewConfirmationAddOn;
            private RelativeLayout relativeLayoutCancel;
            private ProgressBar progressBarCancel;
            private ImageView imageViewCancel;
            private TextView textViewCancel;
            private TextView textViewCancelAddOn;
            private TextView textViewLink;
            private IntentionalButton intentionalButtonConfirmation;
            private IntentionalButton intentionalButtonCancel;
        }
    }
}
