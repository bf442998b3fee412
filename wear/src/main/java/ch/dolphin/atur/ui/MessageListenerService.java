/*
 * For messages on the status path, launches AlarmActivity carrying the raw payload bytes, and
 * AlarmActivity decides from them whether to alarm or close.
 */
package ch.dolphin.atur.ui;

import android.content.Intent;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import ch.dolphin.atur.model.Alarm;

public class MessageListenerService extends WearableListenerService {
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);

        if(Alarm.PATH_STATUS.equals(messageEvent.getPath())){
            Intent alarmIntent = new Intent(this, AlarmActivity.class);
            alarmIntent.putExtra(Alarm.EXTRA_TEXT, messageEvent.getData());
            // Required because a service has no task of its own in which to start an activity.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(alarmIntent);
        }
    }
}
