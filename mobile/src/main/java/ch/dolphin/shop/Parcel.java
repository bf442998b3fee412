/*
 * Derives feature flags from the set of purchased package names and persists that set in default
 * shared preferences as one comma-joined string. Construction reads the stored string into the
 * set; setPackage and addPackage change it. Every change recomputes all flags from the Features
 * defaults, writes the set back and notifies the single registered listener. Getters only return
 * the cached flags, so they reflect the last recompute.
 */
package ch.dolphin.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import ch.dolphin.setting.Features;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Parcel {

    private static Parcel parcel;

    /**
     * Package names must not contain this character, or they would split into separate entries
     * when read back.
     */
    private static final String SEPERATOR = ",";
    private static final String PREFERENCE_KEY_PACKAGES = "PurchasedPackages";

    private SharedPreferences sharedPreferences;
    /**
     * A set, so a package added twice counts once.
     */
    private Set<String> packages;

    private static final String PACKAGE1 = "package1";
    private static final String PACKAGE2 = "package2";

    private static final Boolean SHOW_AD_DEFAULT_VALUE = Features.SHOW_AD;
    private static final Boolean ENABLE_PRIVATE_MESSAGE_FILTER_DEFAULT_VALUE = Features.ENABLE_PRIVATE_MESSAGE_FILTER;
    private static final Boolean ENABLE_CONTROLLING_VIBRATION_DEFAULT_VALUE = Features.ENABLE_CONTROLLING_VIBRATION;
    private static final Boolean ENABLE_CONTROLLING_CAMERA_FLASH_DEFAULT_VALUE = Features.ENABLE_CONTROLLING_CAMERA_FLASH;
    private static final Boolean ENABLE_SOUND_MUTE_CUSTOM_DEFAULT_VALUE = Features.ENABLE_SOUND_MUTE_CUSTOM;

    /**
     * These start at the defaults, then readPreferences in the constructor overwrites them from
     * the stored packages.
     */
    private boolean showAd = SHOW_AD_DEFAULT_VALUE;
    private boolean enablePrivateMessageFilter = ENABLE_PRIVATE_MESSAGE_FILTER_DEFAULT_VALUE;
    private boolean enableControllingVibration = ENABLE_CONTROLLING_VIBRATION_DEFAULT_VALUE;
    private boolean enableControllingCameraFlash = ENABLE_CONTROLLING_CAMERA_FLASH_DEFAULT_VALUE;
    private boolean enableSoundMuteCustom = ENABLE_SOUND_MUTE_CUSTOM_DEFAULT_VALUE;

    private OnParcelListener onParcelListener;

    private Parcel(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        packages = new HashSet<>();
        this.readPreferences();
    }

    public static synchronized Parcel getInstance(Context context) {
        if(parcel == null) {
            parcel = new Parcel(context);
        }
        return parcel;
    }

    private void readPreferences() {
        // An empty or missing value splits to a single empty string, which is skipped, leaving the
        // set empty and all flags at their defaults.
        String readPackages = sharedPreferences.getString(PREFERENCE_KEY_PACKAGES, "");
        packages.clear();
        for(String packageName: readPackages.split(SEPERATOR)) {
            if(!packageName.equals("")) {
                packages.add(packageName);
            }
        }
        // Recomputing here also writes the same set straight back to preferences.
        this.setSettingsFromPackages();
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_KEY_PACKAGES, TextUtils.join(SEPERATOR, packages));
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Replaces the whole set; an empty list clears every purchase.
     */
    public void setPackage(List<String> packages) {
        this.packages.clear();
        this.packages.addAll(packages);
        this.setSettingsFromPackages();
    }

    public void addPackage(String packageName) {
        this.packages.add(packageName);
        this.setSettingsFromPackages();
    }

    public boolean containsPackage(String packageName) {
        return packages.contains(packageName);
    }

    /**
     * Flags are rebuilt from defaults each time rather than patched, so removing a package turns
     * its features back off. For example, {package1} gives showAd false and the message filter on,
     * with vibration, flash and mute at their false defaults, while {package1, package2} turns all
     * four enables on and ads off. Unknown names change no flag but are still saved.
     */
    private void setSettingsFromPackages() {
        boolean tmpShowAd = SHOW_AD_DEFAULT_VALUE;
        boolean tmpEnablePrivateMessageFilter = ENABLE_PRIVATE_MESSAGE_FILTER_DEFAULT_VALUE;
        boolean tmpEnableControllingVibration = ENABLE_CONTROLLING_VIBRATION_DEFAULT_VALUE;
        boolean tmpEnableControllingCameraFlash = ENABLE_CONTROLLING_CAMERA_FLASH_DEFAULT_VALUE;
        boolean tmpEnableSoundMuteCustom = ENABLE_SOUND_MUTE_CUSTOM_DEFAULT_VALUE;
        for(String packageName: packages) {
            switch(packageName) {
                case PACKAGE1: {
                    tmpShowAd = false;
                    tmpEnablePrivateMessageFilter = true;
                    break;
                }
                case PACKAGE2: {
                    tmpEnableControllingVibration = true;
                    tmpEnableControllingCameraFlash = true;
                    tmpEnableSoundMuteCustom = true;
                    break;
                }
            }
        }
        showAd = tmpShowAd;
        enablePrivateMessageFilter = tmpEnablePrivateMessageFilter;
        enableControllingVibration = tmpEnableControllingVibration;
        enableControllingCameraFlash = tmpEnableControllingCameraFlash;
        enableSoundMuteCustom = tmpEnableSoundMuteCustom;
        this.savePreferences();

        if(onParcelListener != null) {
            // The listener receives the shared static instance; during construction that field is
            // still null, but no listener can have been registered by then.
            onParcelListener.onPackageChange(parcel);
        }
    }

    public boolean isAdShowing() {
        return showAd;
    }

    public boolean isPrivateMessageFilterEnabled() {
        return enablePrivateMessageFilter;
    }

    public boolean isControllingVibrationEnabled() {
        return enableControllingVibration;
    }

    public boolean isControllingCameraFlashEnabled() {
        return enableControllingCameraFlash;
    }

    public boolean isSoundMuteCustomEnabled() {
        return enableSoundMuteCustom;
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops notifications.
     */
    public void setOnParcelListener(OnParcelListener onParcelListener) {
        this.onParcelListener = onParcelListener;
    }

    public interface OnParcelListener {
        void onPackageChange(Parcel parcel);
    }

}
