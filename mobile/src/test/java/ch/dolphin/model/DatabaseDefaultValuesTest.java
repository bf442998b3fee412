/*
 * Checks that starting the app a second time leaves exactly one test-alarm device of each type. It
 * resets state, runs onCreate again, and lists every device with the TESTALARM number, ordered by
 * type, as name, type and status. Two entries are expected, of types 0 and 1, both with status 1.
 */
package ch.dolphin.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ch.dolphin.AppReset;

@RunWith(RobolectricTestRunner.class)
public class DatabaseDefaultValuesTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** Robolectric has started the app once; a second start adds nothing. */
    @Test
    public void defaultDevicesOnEveryStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppReset.reset();
        // onCreate runs the app's start-up a second time on the same application object.
        app.onCreate();
        StringBuilder found = new StringBuilder();
        for (Device device : DeviceController.getInstance(app).getDevices(" ORDER BY type")) {
            if (PhoneNumber.TESTALARM.equals(device.getNumber())) {
                found.append(device.getName()).append('|').append(device.getType()).append('|').append(device.getStatus()).append(';');
            }
        }
        assertEquals("Test alarm|0|1;Test alarm|1|1;", found.toString());
    }
}
