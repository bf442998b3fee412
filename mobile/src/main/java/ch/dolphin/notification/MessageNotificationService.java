/*
 * Short-lived service that warns when alarms still have confirmation_message 0. onCreate loads
 * those alarms newest first and posts one notification listing them when any exist. It then stops
 * itself whether or not anything was shown, and a repeated start replaces the notification under
 * the same fixed ID. The static removeNotification cancels that ID from any context without
 * starting the service, and the service cannot be bound.
 */
package ch.dolphin.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ch.dolphin.alarm.AlarmCenterActivity;
import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class MessageNotificationService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts empty so a failed query leaves nothing to show rather than a null list.
        List<Alarm> alarms = new ArrayList<>();
        try {
            alarms = AlarmController.getInstance(this).getAlarms(" WHERE confirmation_message = 0"
                + " ORDER BY timestamp_created DESC");
        } catch(Exception e) {
        }

        // Show notification if there are alarms whose confirmation message is still open.
        if(alarms.size() > 0) {
            this.showNotification(alarms);
        }
        // All work happens synchronously in onCreate, so the service has nothing left to do after
        // posting and ends here.
        stopSelf();
    }

    // Start notification.
    private void showNotification(List<Alarm> alarms) {
        int numberOfAlarms = alarms.size();
        long[] alarmIds = new long[numberOfAlarms];
        for(int i = 0; i < numberOfAlarms; i++) {
            alarmIds[i] = alarms.get(i).getId();
        }
        Intent resultIntent = new Intent(this, AlarmCenterActivity.class);
        resultIntent.putExtra(Alarm.EXTRA_IDS, alarmIds);
        // FLAG_UPDATE_CURRENT refreshes the ID extras of an existing pending intent with the same
        // request code on each run.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Constant.REQUEST_CODE_MESSAGE_NOTIFICATION, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Ongoing keeps it from being swiped away, while auto-cancel removes it once the user taps
        // it to open the alarm center.
        builder.setOngoing(true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_error);
        // Quantity strings pick the singular or plural form by count, and the same count fills the
        // format placeholder; for example, 3 alarms selects the plural form and inserts 3.
        builder.setContentTitle(String.format(getResources().getQuantityText(R.plurals.confirmation_message_notification_error_title, numberOfAlarms).toString(), numberOfAlarms));
        builder.setContentText(String.format(getResources().getQuantityText(R.plurals.confirmation_message_notification_error_text, numberOfAlarms).toString(), numberOfAlarms));
        builder.setContentIntent(pendingIntent);
        builder.setContentInfo(String.valueOf(numberOfAlarms));
        builder.setTicker(String.format(getResources().getQuantityText(R.plurals.confirmation_message_notification_error_title, numberOfAlarms).toString(), numberOfAlarms));
        builder.setLights(Color.RED, 1000, 500);
        builder.setColor(getResources().getColor(R.color.app_main));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(String.format(getResources().getQuantityText(R.plurals.confirmation_message_notification_error_title, numberOfAlarms).toString(), numberOfAlarms));
        // The summary sentence is repeated as the first expanded line, followed by one bullet per
        // alarm text.
        inboxStyle.addLine(String.format(getResources().getQuantityText(R.plurals.confirmation_message_notification_error_text, numberOfAlarms).toString(), numberOfAlarms));
        for(Alarm alarm: alarms) {
            inboxStyle.addLine("\u2022" + alarm.getText());
        }
        inboxStyle.setSummaryText(getString(R.string.app_name));
        builder.setStyle(inboxStyle);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Constant.NOTIFICATION_ID_MESSAGE, builder.build());
    }

    /**
     * Static so callers can clear the warning without a running service instance; cancelling an ID
     * that is not shown has no effect.
     */
    public static void removeNotification(Context context) {
        NotificationManager notificationManager  = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constant.NOTIFICATION_ID_MESSAGE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
