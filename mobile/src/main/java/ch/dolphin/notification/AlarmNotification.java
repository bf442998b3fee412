/*
 * Keeps one ongoing status-bar notification that lists unconfirmed alarms, rebuilt from the alarm
 * store on each start or update call. start queries alarms with confirmation_status 0, newest
 * first. If none remain it cancels the notification; otherwise it posts the notification under one
 * fixed ID, so each call replaces the previous one instead of stacking. The NotificationManager is
 * fetched once in the private constructor and reused through the process-wide instance.
 */
package ch.dolphin.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class AlarmNotification {

    /**
     * Single shared instance, created on the first getInstance call; the Context passed then is
     * the one kept for all later calls.
     */
    private static AlarmNotification alarmNotification;
    private Context context;

    private NotificationManager notificationManager;

    private AlarmNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so two threads cannot both see null and create separate instances; context
     * arguments on later calls are ignored.
     */
    public static synchronized AlarmNotification getInstance(Context context) {
        if(alarmNotification == null) {
            alarmNotification = new AlarmNotification(context);
        }
        return alarmNotification;
    }

    public void start() {
        List<Alarm> alarms = new ArrayList<>();
        // If loading fails the list stays empty, so the code falls through to cancelling the
        // notification.
        try {
            alarms = AlarmController.getInstance(context).getAlarms(" WHERE confirmation_status = 0" +
                " ORDER BY timestamp_created DESC");
        } catch(Exception e) {
        }
        if(alarms.size() < 1) {
            this.stop();
        } else {
            int numberOfAlarms = alarms.size();
            // IDs reach AlarmCenterActivity in the same newest-first order as the query.
            long[] alarmIds = new long[numberOfAlarms];
            for(int i = 0; i < numberOfAlarms; i++) {
                alarmIds[i] = alarms.get(i).getId();
            }
            Intent resultIntent = new Intent(context, AlarmCenterActivity.class);
            resultIntent.putExtra(Alarm.EXTRA_IDS, alarmIds);
            // FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of an existing
            // matching pending intent, so a tap opens the current ID list rather than a stale one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, Constant.REQUEST_CODE_ALARM_CENTER_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_stat_alarm);
            builder.setContentTitle(String.format(context.getResources().getQuantityText(R.plurals.alarm_open_alarms, numberOfAlarms).toString(), numberOfAlarms));
            // Index 0 is the newest alarm because of the DESC ordering.
            builder.setContentText(alarms.get(0).getTitle());
            builder.setContentIntent(pendingIntent);
            builder.setContentInfo(String.valueOf(numberOfAlarms));
            builder.setTicker(context.getString(R.string.alarm_notification_title));
            builder.setLights(Color.RED, 1000, 500);
            builder.setColor(context.getResources().getColor(R.color.app_main));
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(String.format(context.getResources().getQuantityText(R.plurals.alarm_open_alarms, numberOfAlarms).toString(), numberOfAlarms));
            for(Alarm alarm: alarms) {
                // An alarm with empty text falls back to its title, so each line shows something.
                inboxStyle.addLine("\u2022" + (alarm.getText().equals("") ? alarm.getTitle() : alarm.getText()));
            }
            inboxStyle.setSummaryText(context.getString(R.string.app_name));
            builder.setStyle(inboxStyle);

            notificationManager.notify(Constant.NOTIFICATION_ID_ALARM_CENTER, builder.build());
        }
    }

    /**
     * Same as start: the notification is fully rebuilt from the store.
     */
    public void update() {
        this.start();
    }

    public void stop() {
        notificationManager.cancel(Constant.NOTIFICATION_ID_ALARM_CENTER);
    }

}
