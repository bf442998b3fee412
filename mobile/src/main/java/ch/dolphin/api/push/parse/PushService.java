/*
 * Wraps Parse push setup behind a lazily created singleton. init must run before subscribe, since
 * it initializes the Parse SDK and saves the current installation. subscribe then adds a channel
 * and tags the installation with a language and, in the PRO edition, an edition marker. All saves
 * run in the background, and only the channel subscription reports its errors, to the log.
 */
package ch.dolphin.api.push.parse;

import android.content.Context;
import android.util.Log;

import ch.dolphin.app.Edition;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

/**
 * API for the Parse Push Notification Service.
 *
 * It's  build as singleton.
 */

public class PushService {

    private static PushService pushService = null;

    private PushService() {

    }

    /**
     * synchronized makes concurrent first calls create a single instance.
     */
    public static synchronized PushService getInstance() {
        if(pushService == null) pushService = new PushService();
        return pushService;
    }

    public void init(Context context, String applicationId, String clientKey) {

        // This must precede any other Parse call, including those made in subscribe.
        Parse.initialize(context, applicationId, clientKey);
        ParseInstallation.getCurrentInstallation().saveInBackground();

    }

    /**
     * The channel subscription and the installation save run independently, so the language and
     * edition can be saved even when subscribing fails. In the free edition no edition key is put
     * at all.
     */
    public void subscribe(final Context context, String channel, String language) {

        //subscribe the channel
        ParsePush.subscribeInBackground(channel, new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    // The log tag is the app's package name, and failures are only logged, never
                    // retried.
                    Log.e(context.getPackageName(), e.getMessage());
                }
            }
        });

        //get current installation
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();

        //set language (e.g. "de")
        installation.put("language", language);

        //mark PRO edition
        if(Edition.getInstance(context).isPro()) installation.put("edition", "pro");

        //save in background
        installation.saveInBackground();

    }

}
