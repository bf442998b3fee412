/*
 * Supplies the list rows of the home-screen widget. The factory reloads every alarm, newest
 * created first, into an in-memory list when it is created and each time the data set changes.
 * getCount and getViewAt then read from that list. Each row shows device and status icons, the
 * trigger with an optional device name, the title, text and date, and a fill-in intent carrying
 * that alarm's id.
 */
package ch.dolphin.alarm;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import ch.dolphin.atur.R;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.AlarmController;
import ch.dolphin.model.Device;
import ch.dolphin.model.DeviceController;

import java.util.ArrayList;
import java.util.List;

public class WidgetService extends RemoteViewsService {

    @Override
    //called when the widget list needs a factory for its views
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        //creates the factory filling the widget list
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    /**
     * The alarms list is shared by every callback. It is replaced on each reload and cleared on
     * destroy.
     */
    public class WidgetRemoteViewsFactory implements RemoteViewsFactory {
        //Data fields
        private Context context = null;
        /**
         * Starts empty, so getCount reports 0 until the first load completes.
         */
        private List<Alarm> alarms = new ArrayList<Alarm>();

        //constructor for creating the factory of the widget list
        public WidgetRemoteViewsFactory(Context context, Intent intent) {
            this.context = context;
        }

        private void updateWidgetListView() {
            // Any failure during the query is swallowed. The list then stays as cleared here, and
            // the widget shows zero rows instead of stale ones.
            this.alarms.clear();

            try {
                // Requests all alarms sorted by creation time, newest first.
                this.alarms = AlarmController.getInstance(context).getAlarms(" ORDER BY timestamp_created DESC");
            } catch (Exception e) {
            }
        }

        //retrieves number of elements in result list
        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public long getItemId(int position) {
            // Row positions act as ids. They shift whenever a new alarm is inserted at the top,
            // which matches hasStableIds returning false.
            return position;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host use its default loading view while rows are built.
            return null;
        }

        //builds the view of the element at the given position
        //in the result list
        @Override
        public RemoteViews getViewAt(int position) {
            Alarm alarm = alarms.get(position);

            RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.element_alarmlist_widget);

            //Sets the alternating background of the element
            remoteView.setInt(R.id.LinearLayoutWidgetElement, "setBackgroundResource", getResources().getIdentifier("element" + (position % 2), "drawable", getPackageName()));

            //Sets the device type and status images
            if (alarm.getDeviceType() == Device.TYPE_SMS) {
                remoteView.setImageViewResource(R.id.ImageViewWidgetElementDeviceType, R.drawable.ic_action_device_type_sms);

            } else if (alarm.getDeviceType() == Device.TYPE_CALL) {
                remoteView.setImageViewResource(R.id.ImageViewWidgetElementDeviceType, R.drawable.ic_action_device_type_call);
            }

            // Cancelled and confirmed have their own icon; every other value shares the status0 icon.
            if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_CANCEL) {
                remoteView.setImageViewResource(R.id.ImageViewWidgetElementStatus, R.drawable.ic_element_confirmation_type0);
            } else if (alarm.getConfirmationType() == Alarm.CONFIRMATION_TYPE_OK) {
                remoteView.setImageViewResource(R.id.ImageViewWidgetElementStatus, R.drawable.ic_element_confirmation_type1);
            } else {
                remoteView.setImageViewResource(R.id.ImageViewWidgetElementStatus, R.drawable.ic_element_confirmation_status0);
            }

            StringBuilder alarmTrigger = new StringBuilder();
            Device device = null;

            try {
                // A failed lookup is ignored, and the row then shows the trigger alone.
                device = DeviceController.getInstance(context).getDevice(alarm.getDeviceType(), alarm.getTrigger());
            } catch (Exception e) {
            }

            if (device != null) {
                alarmTrigger.append(device.getName() + "\n");
            }

            // For example, with a device named "Gate" and the trigger "T1", the row reads
            // "Gate\nT1"; with no device it reads "T1".
            alarmTrigger.append(alarm.getTrigger());


            //sets the texts; title and text are hidden when empty
            remoteView.setTextViewText(R.id.TextViewWidgetElementTrigger, alarmTrigger.toString());


            if (alarm.getTitle().equals("")) {
                remoteView.setViewVisibility(R.id.TextViewWidgetElementTitle, View.GONE);
            } else {
                // The view is set VISIBLE explicitly because row views can be reused, and an
                // earlier row may have hidden it.
                remoteView.setViewVisibility(R.id.TextViewWidgetElementTitle, View.VISIBLE);
                remoteView.setTextViewText(R.id.TextViewWidgetElementTitle, alarm.getTitle());
            }

            remoteView.setTextViewText(R.id.TextViewWidgetElementText, alarm.getText());
            if (alarm.getText().equals("")) {
                remoteView.setViewVisibility(R.id.TextViewWidgetElementText, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.TextViewWidgetElementText, View.VISIBLE);
            }

            remoteView.setTextViewText(R.id.TextViewWidgetElementDate, alarm.getTimestampCreatedText());

            //Define fill in pending intent
            Intent fillInIntent = new Intent(context, AlarmCenterActivity.class);
            // These extras are merged into the broadcast template that the widget provider sets on
            // the list. The provider's receiver forwards this single-element id array to the alarm
            // center.
            fillInIntent.putExtra(Alarm.EXTRA_IDS, new long[]{alarm.getId()});
            fillInIntent.putExtra(WidgetProvider.EXTRA_ITEM, position);
            remoteView.setOnClickFillInIntent(R.id.LinearLayoutWidgetElement, fillInIntent);

            return remoteView;
        }

        @Override
        public int getViewTypeCount() {
            // Every row uses the same layout.
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // The ids are positions, so they cannot stay stable across reloads.
            return false;
        }

        @Override
        public void onCreate() {
            updateWidgetListView();
        }

        @Override
        public void onDataSetChanged() {
            // Called when the widget is told its list data changed. Reloading here refreshes the
            // list before the rows are rebuilt.
            updateWidgetListView();
        }

        @Override
        public void onDestroy() {
            alarms.clear();
        }

    }

}
