/*
 * Drives the shop screen of MainActivity under Robolectric, with a fake in-app billing service
 * bound in place of the store's one. bindBilling must run before shop() so that the activity's
 * bind request finds the fake. The first test binds nothing, and the shop then reports billing as
 * not available. row, icon and price find views by child position inside the shop container, so
 * they are tied to the row layout. await polls the main looper because billing answers arrive from
 * background work and are posted back to it. tearDown runs AppReset.reset after every test.
 */
package ch.dolphin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.HitBuilders;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

import ch.dolphin.AppReset;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.shop.Parcel;

/**
 * Shop (drawer position 2) and its purchase flow, against a billing service bound by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {
    /** Purchase data as the billing service reports it. */
    public static String purchase(String productId, int state) {
        // Builds one purchase record as JSON. state goes into purchaseState, where 0 means
        // purchased, and the token is derived from the product id: purchase("package1", 0) gives
        // purchaseToken "token.package1".
        return "{\"orderId\":\"GPA.1234-5678\",\"packageName\":\"ch.dolphin.atur\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state
                + ",\"developerPayload\":\"\",\"purchaseToken\":\"token." + productId + "\"}";
    }

    /** The device's billing service, answering that the given purchases are owned. */
    public static void bindBilling(final String... owned) {
        // Held in a final local so the anonymous stub's getBuyIntent can create its PendingIntent
        // from it.
        final Application app = RuntimeEnvironment.getApplication();
        // Every call of this stub reports success, either as a returned 0 or as RESPONSE_CODE 0 in
        // its bundle, so no billing error path is reached.
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            public int isBillingSupported(int version, String packageName, String type) {
                return 0;
            }

            public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
                ArrayList<String> details = new ArrayList<>();
                // Adds one detail entry per requested id, each priced CHF 3.00 (3000000 micros).
                // Two requested ids give two entries at the same price.
                for (String id : skus.getStringArrayList("ITEM_ID_LIST")) {
                    details.add("{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"CHF 3.00\","
                            + "\"price_amount_micros\":3000000,\"price_currency_code\":\"CHF\",\"title\":\"t\",\"description\":\"d\"}");
                }
                Bundle bundle = ok();
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }

            public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                Bundle bundle = ok();
                // The buy intent wraps a placeholder action. The tests only check that the
                // activity starts it as an intent sender, and they never send it.
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }

            public Bundle getPurchases(int version, String packageName, String type, String token) {
                ArrayList<String> items = new ArrayList<>();
                ArrayList<String> data = new ArrayList<>();
                // The type check sits in the loop condition, so any type other than inapp yields
                // empty lists. Owned ids are reported with purchaseState 0, and no continuation
                // token is set.
                for (int i = 0; "inapp".equals(type) && i < owned.length; i++) {
                    items.add(owned[i]);
                    data.add(purchase(owned[i], 0));
                }
                Bundle bundle = ok();
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                return bundle;
            }

            public int consumePurchase(int version, String packageName, String token) {
                return 0;
            }

            // Base bundle shared by every answer, carrying RESPONSE_CODE 0.
            private Bundle ok() {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", 0);
                return bundle;
            }
        };
        // The shadow hands the stub out only for a bind whose intent matches this action and
        // package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), billing);
    }

    /** Runs the main looper until the condition holds, as background billing calls post back. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Tries up to 1000 rounds of 10 ms, about ten seconds in total. Each round idles the main
        // looper so that posted callbacks run, and the sleep gives background threads time.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Evaluates the condition once more after the last round, so the test fails here if it
        // never held.
        assertTrue(condition.call());
    }

    @After
    public void tearDown() {
        AppReset.reset();
    }

    private static MainActivity shop() {
        // ExtraCategory 2 opens the drawer on the shop.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("ExtraCategory", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs work posted during setup before any row is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static ViewGroup row(Activity main, int index) {
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.LinearLayoutShopContainer)).getChildAt(index);
    }

    private static int icon(Activity main, int index) {
        // The icon is the row's second child. getCreatedFromResId returns the resource id the
        // drawable was loaded from, so it can be compared with R.drawable constants.
        return shadowOf(((ImageView) row(main, index).getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    private static String price(Activity main, int index) {
        // The price text is child 1 of child 0 of the row's child 0. Any change to that nesting
        // breaks this lookup.
        return ((TextView) ((ViewGroup) ((ViewGroup) row(main, index).getChildAt(0)).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    @Test
    public void unpaidShopShowsPackagesAndBillingNotAvailable() {
        MainActivity main = shop();
        ViewGroup container = main.findViewById(R.id.LinearLayoutShopContainer);
        // Both package rows are built even when no billing service is bound.
        assertEquals(2, container.getChildCount());
        assertEquals(R.drawable.ic_shop, icon(main, 0));
        // With no billing bound, clicking package1 shows a snackbar instead of starting a buy
        // flow.
        row(main, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = main.findViewById(R.id.snackbar_text);
        assertEquals(main.getString(R.string.shop_billing_not_available), snackbar.getText().toString());
        assertFalse(Parcel.getInstance(main).containsPackage("package1"));
    }

    @Test
    public void purchaseAddsPackage() throws Exception {
        bindBilling();
        final MainActivity main = shop();
        // Waits until the SKU details have filled row 1's price, which shows that billing has
        // answered before the click.
        await(() -> price(main, 1).equals("CHF 3.00"));
        row(main, 0).performClick();
        final ShadowActivity shadow = shadowOf(main);
        // The buy intent is started from the asynchronous billing path, so the test polls until
        // the activity has launched it.
        await(() -> shadow.getLastIntentSenderRequest() != null);
        // The shop starts the buy flow with request code 1001, and the result delivered below must
        // carry the same code to be handled.
        assertEquals(1001, shadow.getLastIntentSenderRequest().requestCode);
        // The click also records an analytics event, with category Shop and the product id as its
        // action.
        Map<String, String> hit = last();
        assertEquals("Shop", hit.get(HitBuilders.CATEGORY));
        assertEquals("package1", hit.get(HitBuilders.ACTION));

        // Simulates the store returning a successful purchase: RESULT_OK, response code 0 and
        // purchase data for package1 in state 0.
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase("package1", 0)).putExtra("INAPP_DATA_SIGNATURE", "sig"));
        assertTrue(Parcel.getInstance(main).containsPackage("package1"));
        // Only the bought row switches to the purchased icon, while row 1 keeps the shop icon.
        assertEquals(R.drawable.ic_purchased, icon(main, 0));
        assertEquals(R.drawable.ic_shop, icon(main, 1));
    }

    private static Map<String, String> last() {
        java.util.List<Map<String, String>> hits = GoogleAnalyticsController.getInstance().getTracker().getHits();
        // The newest hit is last in the list. With no hits recorded, get(-1) throws.
        return hits.get(hits.size() - 1);
    }

    /** Cancelled, failed, not purchased or unknown: none of these results adds a package. */
    @Test
    public void purchaseResultsThatAddNothing() {
        // No billing is bound here, because results are fed straight into onActivityResult.
        MainActivity main = shop();
        ShadowActivity shadow = shadowOf(main);
        // The four results cover cancelled, response code 1, purchaseState 1 and the unknown
        // product package9, in that order.
        shadow.callOnActivityResult(1001, Activity.RESULT_CANCELED, new Intent());
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1)
                .putExtra("INAPP_PURCHASE_DATA", purchase("package1", 0)));
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase("package1", 1)));
        shadow.callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase("package9", 0)));
        Parcel parcel = Parcel.getInstance(main);
        assertFalse(parcel.containsPackage("package1") || parcel.containsPackage("package9"));
        // Ads remain shown after all four results.
        assertTrue(parcel.isAdShowing());
        assertEquals(R.drawable.ic_shop, icon(main, 0));
    }
}
