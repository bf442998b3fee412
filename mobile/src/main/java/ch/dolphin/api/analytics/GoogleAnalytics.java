package ch.dolphin.api.analytics;

/**
 * Helper class to bundle all constants which are specific for Google Analytics
 */

public class GoogleAnalytics {

    /**
     * Strings are sent as they are, so renaming one starts a separate category in the reports.
     */
    public static final String CATEGORY_SHOP = "Shop";
    public static final String CATEGORY_MESSAGE = "Messages";
    public static final String CATEGORY_SHARE_NAVIGATIONDRAWER = "Share - NavigationDrawer";

    public static final String CLICK = "Click";

    public static final String CALL = "Call";
    public static final String SMS = "SMS";
}
