/*
 * Keeps one shared Google API client for talking to paired wearables and pushes the alarm start or
 * stop status to them. connectGoogleApiClient must run first: it builds the client lazily, only
 * when Google Play services report success, and then connects it. Until then the client stays null
 * and the alarm methods send nothing. startAlarming and stopAlarming each hand a one-character
 * status to a background task, which looks up every connected node and sends the status to each on
 * the status path. disconnectGoogleApiClient drops the connection but keeps the client for a later
 * reconnect.
 */
package ch.dolphin.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import ch.dolphin.atur.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

public class Wearable {

    /**
     * Message path on which the wearable side receives status messages.
     */
    private static final String PATH_STATUS = "/status";

    /**
     * Status values are sent as their decimal text, so the payload is "0" for stop and "1" for
     * start.
     */
    private static final int STATUS_STOP = 0;
    private static final int STATUS_START = 1;

    private static Wearable wearable;
    private GoogleApiClient googleApiClient; // Used to connect wearable devices

    private Wearable() {}

    /**
     * Lazily creates the single process-wide instance; synchronized so that concurrent first calls
     * cannot create two.
     */
    public static synchronized Wearable getInstance(Context context) {
        if (Wearable.wearable == null) {
            Wearable.wearable = new Wearable();
        }

        return Wearable.wearable;
    }

    private boolean isGoogleApiClientAvailable(Context context) {
        int result  = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        return (result == ConnectionResult.SUCCESS);
    }

    private void createGoogleApiClient(Context context) {

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle connectionHint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }

        });
        builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
            }

        });
        // addApiIfAvailable lets the client still connect when the Wearable API is absent on the
        // device, instead of failing the whole connection.
        builder.addApiIfAvailable(com.google.android.gms.wearable.Wearable.API);

        this.googleApiClient = builder.build();
    }

    public void connectGoogleApiClient(Context context) {

        // The client is built at most once; later calls only reconnect the existing one.
        if (this.googleApiClient == null) {
            if (this.isGoogleApiClientAvailable(context) == false) {
                return;
            }
            this.createGoogleApiClient(context);
        }

        this.googleApiClient.connect();
    }

    public void disconnectGoogleApiClient() {

        if (this.googleApiClient != null) {
            this.googleApiClient.disconnect();
        }
    }

    public boolean isGoogleApiConnected() {

        if (this.googleApiClient != null) {
            // A client that is still connecting counts as connected, so a message may be queued
            // before the connection finishes.
            return (this.googleApiClient.isConnected() || this.googleApiClient.isConnecting());
        }

        return false;
    }

    public void startAlarming() {
        // Without a client or a connection the status is dropped without any error.
        if (this.googleApiClient != null && this.isGoogleApiConnected()) {
            Wearable.SendMessageAsynTask sendMessageAsynTask = new Wearable.SendMessageAsynTask();
            sendMessageAsynTask.execute(String.valueOf(Wearable.STATUS_START));
        }
    }

    public void stopAlarming() {

        if (this.googleApiClient != null && this.isGoogleApiConnected()) {
            Wearable.SendMessageAsynTask sendMessageAsynTask = new Wearable.SendMessageAsynTask();
            sendMessageAsynTask.execute(String.valueOf(Wearable.STATUS_STOP));
        }
    }

    public static boolean isEnabled(Context context) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the default from resources when the user has never changed the setting.
        return sharedPreferences.getBoolean(context.getString(R.string.pref_wearable_key),
                context.getResources().getBoolean(R.bool.pref_wearable_default_value));
    }

    /**
     * Non-static inner class, so it reads the outer instance's googleApiClient; only text[0] is
     * used as the payload.
     */
    private class SendMessageAsynTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String[] text) {

            // await() blocks, which is why this runs in doInBackground, off the main thread.
            NodeApi.GetConnectedNodesResult nodes = com.google.android.gms.wearable.Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
            for (Node node : nodes.getNodes()) {

                // Sends one message per connected node and waits for each before sending the next.
                MessageApi.SendMessageResult result = com.google.android.gms.wearable.Wearable.MessageApi.sendMessage(googleApiClient, node.getId(),
                        PATH_STATUS, text[0].getBytes()).await();
            }

            return null;
        }

    }


}
