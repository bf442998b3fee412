package ch.dolphin.util;

import ch.dolphin.atur.BuildConfig;

/**
 * This class identifies the current build type and mode based on static final values.
 *
 */
public class Build {
    public static final String TYPE_DEBUG = "debug";
    public static final String TYPE_RELEASE = "release";

    /**
     * Only the two type names here are recognised; any other build type makes both checks false.
     */
    public static boolean isTypeDebug() { return TYPE_DEBUG.equals(BuildConfig.BUILD_TYPE); }

    public static boolean isTypeRelease() { return TYPE_RELEASE.equals(BuildConfig.BUILD_TYPE); }

    /**
     * This follows the debuggable flag, which can differ from the build type name.
     */
    public static boolean isModeDebug() { return BuildConfig.DEBUG; }
}
