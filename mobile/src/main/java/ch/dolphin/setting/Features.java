package ch.dolphin.setting;

/**
 * Default values of the features. If a value is false, the appropriate feature
 * is not enabled unless a purchased package enables it.
 */
public class Features {

    // Shop
    public static final Boolean SHOW_AD = true;
    public static final Boolean ENABLE_PRIVATE_MESSAGE_FILTER = false;
    public static final Boolean ENABLE_CONTROLLING_VIBRATION = false;
    public static final Boolean ENABLE_CONTROLLING_CAMERA_FLASH = false;
    public static final Boolean ENABLE_SOUND_MUTE_CUSTOM = false;

}
