/*
 * Checks both time formatters: minutes and seconds from milliseconds, and spelled-out days, hours,
 * minutes and seconds from seconds, including rounding, zero units and negative input.
 */
package ch.dolphin.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void humanReadable() {
        // 125999 ms is truncated to 125 s, which gives 2:05 rather than rounding up to 2:06.
        assertEquals("2:05", Time.getHumanReadableMSS(125999));
        // Minutes do not wrap into hours, so one hour shows as 60:00.
        assertEquals("60:00", Time.getHumanReadableMSS(3600000));
        // Negative durations are clamped to 0:00.
        assertEquals("0:00", Time.getHumanReadableMSS(-5000));
        Application app = RuntimeEnvironment.getApplication();
        // 176461 s is 2 days (172800) plus 3661 s, which is 1 hour, 1 minute and 1 second; a count
        // of 1 takes the singular unit.
        assertEquals("2 days 1 hour 1 minute 1 second", Time.getHumanReadableDaysHoursMinutesSeconds(app, 176461));
        // Once a larger unit is shown, smaller zero units are still written out, as in "0
        // minutes", while leading zero units are left out.
        assertEquals("1 hour 0 minutes 5 seconds", Time.getHumanReadableDaysHoursMinutesSeconds(app, 3605));
        assertEquals("2 minutes 0 seconds", Time.getHumanReadableDaysHoursMinutesSeconds(app, 120));
        assertEquals("0 seconds", Time.getHumanReadableDaysHoursMinutesSeconds(app, 0));
    }
}
