/*
 * Runs as a one-shot job: all work happens in onCreate on the main thread and stopSelf then ends
 * the service, so each later start, such as the twelve-hour repeating alarm set at boot, runs the
 * work again.
 */
package ch.dolphin.module;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ch.dolphin.model.Widget;
import ch.dolphin.notification.AlarmNotification;
import ch.dolphin.util.Maintenance;

/**
 * class MaintenanceService
 */
public class MaintenanceService extends Service {
	
	public MaintenanceService() {		
	}
	
	/** onCreate cleans the logs, updates widget and notification, then stops itself */
	@Override
	public void onCreate() {
		super.onCreate();
		Maintenance maintenance = new Maintenance(this);
		maintenance.cleanAlarmLog();
		maintenance.cleanNewsLog();
		Widget.update(this);
		AlarmNotification notification = AlarmNotification.getInstance(this);
		notification.update();
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {		
		// Binding is not offered; returning null refuses any bind request.
		return null;
	}

}
