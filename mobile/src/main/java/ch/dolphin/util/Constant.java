/*
 * Groups fixed integer identifiers: positive notification IDs (1 to 3) that keep each notification
 * kind separate, and negative request codes (-1 to -6), each one different, so requests can be
 * told apart.
 */
package ch.dolphin.util;

/**
 * This class contains constants used in different classes and for different purposes.
 *
 */
public class Constant {
    public static final int NOTIFICATION_ID_ALARM_CENTER = 1;
    public static final int NOTIFICATION_ID_MESSAGE = 2;
    public static final int NOTIFICATION_ID_DO_NOT_DISTURB = 3;

    public static final int REQUEST_CODE_ALARM_CENTER_NOTIFICATION = -1;
    public static final int REQUEST_CODE_ALARM_CENTER_REMINDER = -2;
    public static final int REQUEST_CODE_MAINTENANCE = -3;
    public static final int REQUEST_CODE_MESSAGE_NOTIFICATION = -4;
    public static final int REQUEST_CODE_DO_NOT_DISTURB_NOTIFICATION = -5;
    public static final int REQUEST_CODE_DO_NOT_DISTURB_INTENT_SERVICE = -6;
}
