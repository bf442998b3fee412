package ch.dolphin.alarm;

import android.app.Application;

import ch.dolphin.api.push.parse.PushService;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.model.DatabaseDefaultValues;
import ch.dolphin.shop.Inventory;

/**
 * Custom Application class.
 *
 * Before initializing any Activity,
 * the application’s onCreate() method is called.
 */
public class MainApplication extends Application {
	
    // ================================================================================
    // lifecycle callbacks
    // ================================================================================
	/**
	 * Called when the application is starting, before any other application objects have been created.
	 */
    @Override
    public void onCreate() {
        super.onCreate();
        
		/** Update the shop inventory */
		Inventory.getInstance(this).update();
        
        /** Parse: register the push service */
        PushService pushService = PushService.getInstance();
        // The push service must be initialised before subscribing, using the application id and
        // client key.
        pushService.init(this, getString(R.string.api_code_parse_application_id), getString(R.string.api_code_parse_client_key));

		/** Push notifications for the user */
        pushService.subscribe(this, getString(R.string.push_parse_channel), getString(R.string.push_parse_language));

		/** Google analytics */
		GoogleAnalyticsController googleAnalyticsController = GoogleAnalyticsController.getInstance();
		// The tracker is set here, before any activity runs, because activities and fragments call
		// trackScreen in onResume.
		googleAnalyticsController.setTracker(this, getString(R.string.api_code_google_analytics));
		
		/** Default values in database */
		DatabaseDefaultValues databaseDefaultValues = new DatabaseDefaultValues(this);
		// Default devices are inserted on every application start.
		databaseDefaultValues.insertDevices();
    }

}
