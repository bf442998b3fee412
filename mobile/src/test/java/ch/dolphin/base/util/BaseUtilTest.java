/*
 * Tests the base utility helpers one by one against Robolectric's shadows: phone number
 * normalisation, device type and SIM country, orientation and Android id, network state, launcher
 * icons, store links, a stopwatch, a counter and the user parameters with their URL encoding.
 * Shadow state such as system features, the SIM country or the active network is set right before
 * the call it should affect. AppReset clears shared state after each test, and the store test also
 * resets it itself through newStore whenever it needs a fresh Store.
 */
package ch.dolphin.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;

import ch.dolphin.AppReset;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AppReset.reset();
    }

    @Test
    public void phoneNumber() {
        // With region CH, the leading 0 is dropped and +41 prepended.
        assertEquals("+41446681800", PhoneNumber.normalizedNumber("044 668 18 00", "CH"));
        // unparsable (no country to dial from): the stripped form; under 5 characters: unchanged
        assertEquals("044(668)1800", PhoneNumber.normalizedNumber("044 (668) 18-00", "ZZ"));
        // This input has four characters, under the limit of five, so it comes back with its
        // spaces and dash intact.
        assertEquals("1 2-", PhoneNumber.normalizedNumber("1 2-", "CH"));
    }

    @Test
    public void device() {
        PackageManager pm = app.getPackageManager();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric's default configuration is expected to count as a smartphone.
        assertEquals(Device.Type.SMARTPHONE, Device.getType(app));
        assertTrue(Device.isSmartphone(app) && !Device.isTablet(app));
        // Before telephony is enabled, CH is expected; afterwards a two-letter ISO code comes back
        // upper-cased.
        assertEquals("CH", Device.getSimCountry(app));
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(tm).setSimCountryIso("de");
        assertEquals("DE", Device.getSimCountry(app));
        // "deu" is not a two-letter code, so the result is CH again.
        shadowOf(tm).setSimCountryIso("deu");
        assertEquals("CH", Device.getSimCountry(app));
        assertEquals(Configuration.ORIENTATION_PORTRAIT, Device.getDeviceDefaultOrientation(app));
        // A null Android id is reported as ANDROID_ID_UNKNOWN, and a set one as stored.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertEquals(Device.ANDROID_ID_UNKNOWN, Device.getAndroidId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", Device.getAndroidId(app));
        // The leanback feature is expected to make the type TV even though telephony is also
        // enabled.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(Device.Type.TV, Device.getType(app));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void deviceTabletLandscape() {
        // The sw600dp qualifier is expected to map to TABLET_7INCH.
        assertEquals(Device.Type.TABLET_7INCH, Device.getType(app));
        assertTrue(Device.isTablet(app));
        // a device turned to landscape is a portrait device; one showing landscape unturned is not
        assertEquals(Configuration.ORIENTATION_PORTRAIT, Device.getDeviceDefaultOrientation(app));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, Device.getDeviceDefaultOrientation(app));
    }

    @Test
    public void network() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network counts as available, and getCurrentNetwork reports its type
        // and subtype as given here.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 13, true, NetworkInfo.State.CONNECTED));
        assertTrue(Network.isNetworkAvailable(app));
        assertEquals("{Type=0, Subtype=13}", Network.getCurrentNetwork(app).toString());
        // A network that is still connecting is not available, even though it is the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(Network.isNetworkAvailable(app));
        // With no active network, both type and subtype are reported as -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Network.isNetworkAvailable(app));
        assertEquals("{Type=-1, Subtype=-1}", Network.getCurrentNetwork(app).toString());
    }

    @Test
    public void icon() {
        // Before the shadow knows the package, no icon is found; afterwards the very same drawable
        // instance comes back.
        assertNull(Icon.getLauncherIcon(app, Icon.APP_ID_GOOGLE_PLUS));
        Drawable installed = new ColorDrawable(Color.RED);
        shadowOf(app.getPackageManager()).setApplicationIcon(Icon.APP_ID_GOOGLE_PLUS, installed);
        assertSame(installed, Icon.getLauncherIcon(app, Icon.APP_ID_GOOGLE_PLUS));
    }

    @Test
    public void store() throws Exception {
        // newStore resets first so getInstance builds a new Store from this context rather than
        // returning the one from an earlier call.
        Store store = newStore(app);
        assertTrue(store.isAppStore(Store.AppStore.GOOGLE));
        // Both links are built on the package name.
        assertEquals("market://details?id=ch.dolphin.atur", store.getAppStoreLink(app));
        assertEquals("https://play.google.com/store/apps/details?id=ch.dolphin.atur", store.getWebStoreLink(app));
        // Once a Store is built, getInstance ignores its argument, even null, and returns that
        // same Store.
        assertTrue(Store.getInstance(null) == store);
        // The wrapper changes only the package name, whose suffix is meant to select the other
        // store.
        Context samsung = new ContextWrapper(app) {
            @Override public String getPackageName() { return "ch.dolphin.atur.SamSung"; }
        };
        assertEquals(Store.AppStore.SAMSUNG, newStore(samsung).getAppStore());
        // getInstance(app) still returns the store built from the wrapper, and for it both links
        // are expected to be empty.
        assertEquals("", Store.getInstance(app).getAppStoreLink(samsung) + Store.getInstance(app).getWebStoreLink(samsung));
        // With a null context the store is UNKNOWN and has no links.
        store = newStore(null);
        assertEquals(Store.AppStore.UNKNOWN, store.getAppStore());
        assertEquals("", store.getAppStoreLink(app) + store.getWebStoreLink(app));
    }

    private static Store newStore(Context context) {
        AppReset.reset();
        return Store.getInstance(context);
    }

    @Test
    public void timeMeasurementAndUniqueId() throws Exception {
        TimeMeasurement measurement = new TimeMeasurement("t");
        measurement.start();
        // The 30 ms sleep gives a lower bound for the duration; the 5 s upper bound leaves room
        // for a slow test machine.
        Thread.sleep(30);
        long duration = measurement.stop();
        assertTrue(duration >= 30 && duration < 5000 && duration == measurement.getDuration());
        // Consecutive calls are expected to return consecutive ints.
        int id = UniqueId.getId();
        assertEquals(id + 1, UniqueId.getId());
    }

    @Test
    public void user() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> few = User.getFewParamaters(activity);
        assertEquals("ch.dolphin.atur", few.get("app_id"));
        assertEquals("1", few.get("app_version"));
        assertEquals("35", few.get("api_level"));
        assertEquals("SMARTPHONE", few.get("device_type"));
        // Telephony must be enabled before the line number is read; the IMSI is never set and
        // comes back as "".
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+41790000000");
        HashMap<String, String> all = User.getAllParamaters(activity);
        // The full set is expected to hold every entry of the short set with the same value.
        for (Map.Entry<String, String> entry : few.entrySet()) {
            assertEquals(entry.getValue(), all.get(entry.getKey()));
        }
        assertNotNull(all.get("user_agent"));
        assertEquals("+41790000000", all.get("phone_number"));
        assertEquals("", all.get("phone_imsi"));

        HashMap<String, String> params = new HashMap<>();
        // An empty map gives "", not a lone separator.
        assertEquals("", User.convertParametersToUrl(params));
        params.put("a", "1");
        params.put("b", "x y&z");
        // Form encoding turns the space into + and the & inside the value into %26, and this
        // two-key map comes out as a then b. The Base64 variant encodes that same string.
        assertEquals("a=1&b=x+y%26z", User.convertParametersToUrl(params));
        assertEquals("a=1&b=x+y%26z", new String(Base64.decode(User.convertParametersToUrlBase64(params), Base64.DEFAULT)));
    }
}
