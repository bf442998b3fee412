/*
 * Looks up the launcher icon of an installed package by application ID, returning null when
 * PackageManager finds no such package.
 */
package ch.dolphin.base.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class Icon {
    public static final String APP_ID_GOOGLE_PLUS = "com.google.android.apps.plus";

    public static Drawable getLauncherIcon(Context context, String appId) {
        Drawable icon = null;
        try {
            icon = context.getPackageManager().getApplicationIcon(appId);
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return icon;
    }
}
