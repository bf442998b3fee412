/*
 * Turns incoming push messages into stored News entries and routes opened notifications to app
 * screens. On receive, the JSON payload under KEY_PUSH_DATA is read into a News object. The object
 * gets a default expiry when none was sent and a creation time of now, then is saved through
 * NewsController. On open, the payload's uri value is checked against PushIntent's tags. A known
 * tag starts the matching screen, and any other non-empty value falls back to the parent's open
 * handling.
 */
package ch.dolphin.api.push.parse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ch.dolphin.model.News;
import ch.dolphin.model.NewsController;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadcastReceiver which produces a News-object from a push and saves it in the database.
 *
 * When the notification is opened, a known app-tag in the uri-value starts the matching screen of the app.
 */

public class PushBroadcastReceiver extends ParsePushBroadcastReceiver {

    public static final String PARSE_TITLE = "title";
    public static final String PARSE_TEXT = "alert";
    public static final String PARSE_URI = "uri";
    public static final String TIMESTAMP_EXPIRED = "timestampExpired";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // Calling super first lets the parent class handle the push as usual before the payload is
        // stored.
        super.onPushReceive(context, intent);

        //get data
        Bundle extras = intent.getExtras();
        // Pushes without a payload are ignored, and nothing is stored.
        if(extras.containsKey(KEY_PUSH_DATA)) {

            //create and fill News-object
            News news = new News();

            // Each field is optional, so a missing key leaves that field at the News default.
            try {
                JSONObject json = new JSONObject(extras.getString(KEY_PUSH_DATA));

                if(json.has(PARSE_TITLE)) news.setTitle(json.getString(PARSE_TITLE));
                if(json.has(PARSE_TEXT)) news.setText(json.getString(PARSE_TEXT));
                if(json.has(PARSE_URI)) news.setUri(json.getString(PARSE_URI));
                if(json.has(TIMESTAMP_EXPIRED)) news.setTimestampExpired(json.getLong(TIMESTAMP_EXPIRED));

            } catch (JSONException e) {
                // Malformed JSON drops the push entirely, so no partial News is saved.
                return;
            }

            //set default expired date if none was sent
            if(news.getTimestampExpired() == 0) news.setTimestampExpiredDefault();

            // The zero check above treats an expiry sent as 0 the same as a missing one, so both
            // get the default.
            news.setTimestampCreatedNow();

            try {
                // Save failures are swallowed, so a push that cannot be stored is lost without
                // trace.
                NewsController.getInstance(context).saveNews(news);
            } catch (Exception e) {
                //do nothing
            }

        }

    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        // Without a payload an open does nothing: no analytics tracking and no parent handling.
        if(extras.containsKey(KEY_PUSH_DATA)) {

            //track notification if it's opened
            ParseAnalytics.trackAppOpenedInBackground(intent);

            JSONObject json;

            try {
                json = new JSONObject(extras.getString(KEY_PUSH_DATA));
            } catch (JSONException e) {
                return;
            }

            String uri;
            try {
                // A payload without a uri key ends handling here, so the parent's open handling is
                // skipped as well.
                uri = json.getString(PARSE_URI);
            } catch (JSONException e) {
                return;
            }

            //if app-tag => start app
            if(PushIntent.isTagAvailable(uri)) {
                Intent uriIntent = PushIntent.getIntent(context, uri);
                // getIntent returns non-null here because it switches on the same three tags that
                // isTagAvailable accepts. If no activity resolves the intent, nothing is opened.
                if (uriIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(uriIntent);
                }
            } else if(!uri.equals("")) {
                // For example, uri "atur-shop" opens the shop screen, any other non-empty uri goes
                // to the parent, and an empty uri opens nothing.
                super.onPushOpen(context, intent);
            }

        }

    }

}
