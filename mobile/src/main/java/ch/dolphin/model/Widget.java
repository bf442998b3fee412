/*
 * Asks every placed instance of the app's widget to reload its list view data; the lookup and the
 * notify run on a new thread, so the caller does not wait for them.
 */
package ch.dolphin.model;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import ch.dolphin.alarm.WidgetProvider;
import ch.dolphin.atur.R;

public class Widget {
	
	/** public method update notifies the listview in the widget */
	public static void update(final Context context) {		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
				// With no widget placed the array is empty and nothing is notified.
				if (ids.length > 0) {
					appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.ListViewWidget);
				}
			}
		});
		thread.start();
	}

}
