/*
 * Answers questions about the running device from a device-type string resource, PackageManager
 * feature flags, and the telephony, window and secure-settings services. getType combines the TV
 * feature check with the resource string. User reads getType and hasTelephony when it gathers
 * parameters. Every method is static and keeps no state.
 */
package ch.dolphin.base.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

public class Device {
    public static final String ANDROID_ID_UNKNOWN = "unknown";

	public enum Type { UNKNOWN, SMARTPHONE, TABLET_7INCH, TABLET_10INCH, TV }

    public static boolean isSmartphone(Context context) {
        // Requires an exact match, unlike isTablet, which accepts any resource value containing
        // "tablet", such as "tablet 7 inch".
        return (context.getString(R.string.dolphin_base_util_device_type).equals("smartphone"));
    }

    public static boolean isTablet(Context context) {
        return (context.getString(R.string.dolphin_base_util_device_type).contains("tablet"));
    }

    @SuppressLint("InlinedApi")
	public static boolean isTV(Context context) {
        // Below Jelly Bean no feature is checked; Lollipop and later look for leanback instead of
        // the television feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return false;
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
        }
        else {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        }
    }

	public static Type getType(Context context) {
		Type type = Type.UNKNOWN;
		// A TV takes precedence over the resource string, so a TV whose resource says "smartphone"
		// still reports TV.
		if (isTV(context)) {
			return Type.TV;
		}
		// Any value other than the three cases leaves type at UNKNOWN.
		switch (context.getString(R.string.dolphin_base_util_device_type)) {
		case "smartphone":
			type = Type.SMARTPHONE;
			break;
		case "tablet 7 inch":
			type = Type.TABLET_7INCH;
			break;
		case "tablet 10 inch":
			type = Type.TABLET_10INCH;
			break;
		}
		return type;
	}

	public static String getSimCountry(Context context) {
		// Stays "CH" when there is no telephony, the SIM country is null, or the code is not
		// exactly two characters; "de" becomes "DE".
		String simCountry = "CH"; // default
		if (hasTelephony(context)) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimCountryIso() != null) {
				if (tm.getSimCountryIso().length() == 2) {
					simCountry = tm.getSimCountryIso().toUpperCase(Locale.US);
				}
			}
		}
		return simCountry;
	}

	public static boolean hasTelephony(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

    public static int getDeviceDefaultOrientation(Context context) {
        WindowManager windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Derives the natural orientation. A device at rotation 0 or 180 that shows landscape, or
        // at 90 or 270 that shows portrait, is landscape by nature; every other combination gives
        // portrait. A device at ROTATION_90 showing portrait returns landscape.
        int orientation = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        config.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;

        return orientation;
    }

    public static void dumpFeatures(Context context) {
        for (FeatureInfo fi: context.getPackageManager().getSystemAvailableFeatures()) {
            Log.v("dolphin", fi.name + "=" + fi.flags);
        }
    }

    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ID becomes ANDROID_ID_UNKNOWN, so callers never get null.
        if (androidId == null) {
            androidId = ANDROID_ID_UNKNOWN;
        }
        return androidId;
    }
}
