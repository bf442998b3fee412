package ch.dolphin.alarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import ch.dolphin.atur.R;
import ch.dolphin.base.util.UniqueId;
import ch.dolphin.model.Alarm;
import ch.dolphin.model.Category;

public class WidgetProvider extends AppWidgetProvider {
    //Provides name for various extras used by the WidgetList
    public static final String EXTRA_ITEM = "ExtraItem";
    public static final String EXTRA_VIEW = "ExtraView";

    @Override
    public void onReceive(Context context, Intent intent) {
        //If view action is detected launches the AlarmCenter
        if (intent.getAction().equals(EXTRA_VIEW)) {
            Intent startIntent = new Intent(context, AlarmCenterActivity.class);
            startIntent.putExtra(Alarm.EXTRA_IDS, intent.getLongArrayExtra(Alarm.EXTRA_IDS));
            // A receiver has no activity task, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }

        // The base class dispatches the standard widget broadcasts, e.g. to onUpdate, so it must
        // run for every action.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        //Sets up every widget instance and connects it to the WidgetService
        for (int appWidgetId : appWidgetIds) {
            //Sets layout of the Widget
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            //Hides the loading element in the Widget
            views.setViewVisibility(R.id.LinearLayoutWidgetLoading, View.GONE);

            // Sets the remote adapter used to fill in the list items
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intents that differ only in extras compare as equal. Putting the intent's own URI
            // into its data makes each widget id's service intent distinct, so each widget gets
            // its own adapter.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.ListViewWidget, serviceIntent);

            //empty view is shown when the list has no items
            views.setEmptyView(R.id.ListViewWidget, R.id.empty);

            //PendingIntent to launch the Alarm Center
            Intent viewIntent = new Intent(context, WidgetProvider.class);
            viewIntent.setAction(EXTRA_VIEW);
            viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // PendingIntents whose intents match and share a request code are the same object, and
            // FLAG_UPDATE_CURRENT would overwrite its extras. Each one therefore gets its request
            // code from UniqueId.getId().
            PendingIntent viewPendingIntent = PendingIntent.getBroadcast(context, UniqueId.getId(), viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // List items cannot hold their own PendingIntents. They supply fill-in intents that
            // are merged into this template broadcast.
            views.setPendingIntentTemplate(R.id.ListViewWidget, viewPendingIntent);


            // by clicking on logo launch application
            Intent intentMain = new Intent();
            intentMain.setClass(context, IntroActivity.class);
            intentMain.setAction(Intent.ACTION_MAIN);
            intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
            intentMain.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            PendingIntent pendingIntentMain = PendingIntent.getActivity(context, UniqueId.getId(), intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ImageViewWidgetLogo, pendingIntentMain);


            //by clicking on button launch settings
            Intent intentSettings = new Intent(context, MainActivity.class);
            intentSettings.putExtra(Category.EXTRA_CATEGORY, Category.SETTINGS);
            PendingIntent pendingIntentSettings = PendingIntent.getActivity(context, UniqueId.getId(), intentSettings, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ImageViewWidgetSettings, pendingIntentSettings);


            //by clicking on button launch alarm list
            Intent intentAlarmList = new Intent(context, MainActivity.class);
            intentAlarmList.putExtra(Category.EXTRA_CATEGORY, Category.ALARM_LOG);
            PendingIntent pendingIntentAlarmList = PendingIntent.getActivity(context, UniqueId.getId(), intentAlarmList, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.ImageViewWidgetAlarmList, pendingIntentAlarmList);


            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
