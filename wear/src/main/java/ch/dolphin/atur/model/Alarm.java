/*
 * Constants naming the status message path, payload extra key, and start/stop codes.
 */
package ch.dolphin.atur.model;

public class Alarm {
    public static final String EXTRA_TEXT = "ExtraAlarmText";
    public static final String PATH_STATUS = "/status";
    public static final int STATUS_START = 1;
    public static final int STATUS_STOP = 0;
}
