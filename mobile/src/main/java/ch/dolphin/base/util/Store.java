/*
 * Holds one process-wide instance that decides once, from the package name, which app store the
 * build targets, and builds store links from that. The Context given to the first getInstance call
 * fixes the store; later calls ignore theirs.
 */
package ch.dolphin.base.util;

import android.content.Context;

public class Store {
    private static Store store = null;

    private AppStore appStore;

    private Store(Context context) {
        // Stays UNKNOWN if the first context is null, because setAppStore then does nothing.
        this.appStore = AppStore.UNKNOWN;
        setAppStore(context);
    }

    public static synchronized Store getInstance(Context context) {
        if (store == null) {
            store = new Store(context);
        }
        return store;
    }

    public enum AppStore {
        UNKNOWN, GOOGLE, SAMSUNG
    }

    public AppStore getAppStore() {
        return appStore;
    }

    private void setAppStore(Context context) {
        if (context != null) {
            // The suffix test ignores case, so "a.b.Samsung" counts as Samsung; every other
            // package name counts as Google.
            if (context.getPackageName().toLowerCase().endsWith(".samsung")) {
                appStore = AppStore.SAMSUNG;
            } else {
                appStore = AppStore.GOOGLE;
            }
        }
    }

    public boolean isAppStore(AppStore appStore) {
        return this.appStore == appStore;
    }

    public String getAppStoreLink(Context context) {
        String link = "";
        // Both link methods return an empty string for SAMSUNG and UNKNOWN; only GOOGLE yields a
        // link built from the package name.
        switch (appStore) {
            case GOOGLE:
                link = "market://details?id=" + context.getPackageName();
                break;
            case SAMSUNG:
                link = "";
                break;
        }
        return link;
    }

    public String getWebStoreLink(Context context) {
        String link = "";
        switch (appStore) {
            case GOOGLE:
                link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                break;
            case SAMSUNG:
                link = "";
                break;
        }
        return link;
    }
}
