/*
 * Checks how purchased packages switch app features: the startup inventory, the settings screen,
 * and the per-package flags together with their persistence across an AppReset. addPackage adds
 * one package, while setPackage replaces the whole list. After a reset, a fresh getInstance still
 * reports the packages stored before it.
 */
package ch.dolphin.shop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.MainActivity;
import ch.dolphin.alarm.ShopFragmentTest;
import ch.dolphin.atur.R;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** A start of the application reads the purchases the billing service reports. */
    @Test
    public void inventoryAtStartSetsPurchasedPackages() throws Exception {
        // The billing fake reports package2, and the reset and onCreate then imitate an
        // application start that reads the inventory.
        ShopFragmentTest.bindBilling("package2");
        AppReset.reset();
        app.onCreate();
        final Parcel parcel = Parcel.getInstance(app);
        // The inventory arrives asynchronously, so the test waits until package2 shows up instead
        // of asserting at once.
        ShopFragmentTest.await(() -> parcel.containsPackage("package2"));
        assertFalse(parcel.containsPackage("package1"));
        assertTrue(parcel.isControllingVibrationEnabled());
    }

    /** Settings offer vibration, flash and custom sound with package2 only. */
    @Test
    public void package2ShowsAlarmControlsInSettings() {
        // A vibrator, a camera and a flash are faked first, so any missing preference below can
        // only be due to the package.
        shadowOf((Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE)).setHasVibrator(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Without package2 the vibration preference is absent.
        assertNull(settings().findPreference(app.getString(R.string.pref_vibration_key)));
        Parcel.getInstance(app).addPackage("package2");
        PreferenceFragment settings = settings();
        for (int key : new int[] {R.string.pref_vibration_key, R.string.pref_camera_flash_key, R.string.pref_custom_sound_key}) {
            assertNotNull(settings.findPreference(app.getString(key)));
        }
        // The filter category stays hidden, since package2 does not enable the private message
        // filter.
        assertNull(settings.findPreference(app.getString(R.string.pref_cat_filter_key)));
    }

    private PreferenceFragment settings() {
        // Category 3 opens the settings screen in the main container.
        Intent intent = new Intent(app, MainActivity.class).putExtra("ExtraCategory", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling commits the pending fragment transaction, so findFragmentById can return the
        // settings fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.FrameLayoutMainContainer);
    }

    @Test
    public void featureFlagsPerPackageSurviveRestart() throws Exception {
        Parcel parcel = Parcel.getInstance(app);
        // With no package, ads show and every feature is off.
        assertTrue(parcel.isAdShowing());
        assertFalse(parcel.isPrivateMessageFilterEnabled() || parcel.isControllingVibrationEnabled()
                || parcel.isControllingCameraFlashEnabled() || parcel.isSoundMuteCustomEnabled());
        // package1 removes ads and enables only the message filter.
        parcel.addPackage("package1");
        assertFalse(parcel.isAdShowing());
        assertTrue(parcel.isPrivateMessageFilterEnabled());
        assertFalse(parcel.isControllingVibrationEnabled());
        // setPackage replaces package1, so ads come back and the filter turns off; package2
        // enables the vibration, flash and custom-sound flags.
        parcel.setPackage(Arrays.asList("package2", "package7"));
        assertTrue(parcel.isAdShowing());
        assertFalse(parcel.isPrivateMessageFilterEnabled());

        AppReset.reset();
        parcel = Parcel.getInstance(app);
        // The list saved before the reset is what the new instance reads.
        assertTrue(parcel.containsPackage("package2") && !parcel.containsPackage("package1"));
        assertTrue(parcel.isControllingVibrationEnabled() && parcel.isControllingCameraFlashEnabled() && parcel.isSoundMuteCustomEnabled());
        // An empty list, once persisted and reloaded, gives the defaults again: no custom sound,
        // and ads shown.
        parcel.setPackage(Collections.<String>emptyList());
        AppReset.reset();
        assertFalse(Parcel.getInstance(app).isSoundMuteCustomEnabled());
        assertTrue(Parcel.getInstance(app).isAdShowing());
    }
}
