/*
 * Refreshes the locally stored set of purchased packages from Google in-app billing. update opens
 * a fresh billing connection. Once connected, and if in-app items are supported, purchased items
 * are requested, and the result replaces Parcel's package list before the connection is closed.
 * The remaining billing callbacks are left empty.
 */
package ch.dolphin.shop;

import android.app.PendingIntent;
import android.content.Context;

import ch.dolphin.base.billing.GoogleBilling;
import ch.dolphin.base.billing.GooglePurchase;
import ch.dolphin.base.billing.GoogleSku;

import java.util.ArrayList;
import java.util.List;

public class Inventory implements GoogleBilling.OnBillingListener {

    private static Inventory inventory;
    private Context context;

    private Parcel parcel;
    private GoogleBilling googleBilling;

    private Inventory(Context context) {
        this.context = context;
        parcel = Parcel.getInstance(context);
    }

    /**
     * Synchronized lazy singleton; the first context passed is the one kept.
     */
    public static synchronized Inventory getInstance(Context context) {
        if(inventory == null) {
            inventory = new Inventory(context);
        }
        return inventory;
    }

    public void update() {
        // A new billing object is created on every call, and this instance registers itself to
        // receive its callbacks before onCreate starts the connection.
        googleBilling = new GoogleBilling(context);
        googleBilling.setOnBillingListener(this);
        googleBilling.onCreate();
    }

    @Override
    public void onServiceConnected() {
        // When in-app billing is unsupported, no query is made and Parcel keeps its stored
        // packages.
        if(googleBilling.isBillingSupported("inapp")) {
            googleBilling.getPurchasedItems();
        }
    }

    @Override
    public void onPurchaseError(int requestCode) {
    }

    @Override
    public void onPurchasable(GoogleSku sku, boolean purchasable) {
    }

    @Override
    public void onPurchasedItems(List<GooglePurchase> purchases, List<GoogleSku> skus) {
        List<String> packages = new ArrayList<>();
        for(GooglePurchase purchase: purchases) {
            // Purchase state 0 means purchased.
            if(purchase.getPurchaseState() == 0) {
                packages.add(purchase.getProductId());
            }
        }
        // Replaces rather than merges, so a package absent from this result is dropped and its
        // features revert to defaults.
        parcel.setPackage(packages);
        googleBilling.onDestroy();
    }

    @Override
    public void onPurchase(PendingIntent pendingIntent) {
    }

    @Override
    public void onConsume(GooglePurchase purchase, boolean success) {
    }

}
