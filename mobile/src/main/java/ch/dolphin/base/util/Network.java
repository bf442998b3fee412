/*
 * Reads ConnectivityManager's active network to report whether a connection is up and which type
 * and subtype it has. Both public methods go through the private lookup.
 */
package ch.dolphin.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

public class Network {
    public static final String TYPE = "Type";
    public static final String SUBTYPE = "Subtype";

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        // A network that exists but is not connected counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static HashMap<String, Integer> getCurrentNetwork(Context context) {
        NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        if (activeNetworkInfo == null) {
            // -1 under both keys marks that no network is active.
            map.put(TYPE, -1);
            map.put(SUBTYPE, -1);
        }
        else {
            map.put(TYPE, activeNetworkInfo.getType());
            map.put(SUBTYPE, activeNetworkInfo.getSubtype());
        }
        return map;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
