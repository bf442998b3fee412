/*
 * Times one interval in wall-clock milliseconds from start to stop and logs it as text=duration
 * under the "dolphin" tag. getDuration keeps the last result until the next start.
 */
package ch.dolphin.base.util;

import android.util.Log;

public class TimeMeasurement {
    private String text = "";
    private long duration = 0;
    private long timeStart = 0;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public long getDuration() {
        return duration;
    }

    public TimeMeasurement() {
    }

    public TimeMeasurement(String text) {
        this.text = text;
    }

    public void start() {
        duration = 0;
        timeStart = System.currentTimeMillis();
    }

    public long stop() {
        duration = System.currentTimeMillis() - timeStart;
        Log.v("dolphin", text + "=" + duration);
        return duration;
    }
}
