/*
 * Talks to the Play Store in-app billing service, API version 3, over a bound AIDL interface and
 * reports results through a single listener. onCreate binds the service, and the connection
 * callback then stores the interface and fires onServiceConnected; until that happens every query
 * is skipped. Each asynchronous query runs once on its own java.util.Timer background thread, so
 * listener callbacks arrive off the calling thread. Every response code is read through
 * getBillingResponseCode, and onDestroy cancels the timers and unbinds.
 */
package ch.dolphin.base.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GoogleBilling {
    public final static String PURCHASE_TYPE_INAPP = "inapp";
    public final static String PURCHASE_TYPE_SUBSCRIPTION = "subs";
    public final static int REQUEST_CODE = 1001;
    public final static int BILLING_RESPONSE_RESULT_OK = 0;
    public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
    public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    /**
     * Used here whenever a call throws or the response carries no readable code.
     */
    public final static int BILLING_RESPONSE_RESULT_UNKNOWN = -1;
    private final static int BILLING_VERSION = 3;
    private final static String RESPONSE_CODE = "RESPONSE_CODE";
    private final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private Context context;
    private IInAppBillingService iInAppBillingService;
    private OnBillingListener onBillingListener;
    private ServiceConnection serviceConnection;
    /**
     * Holds one slot per asynchronous operation: 0 for isPurchasable, 1 for getPurchasedItems, 2
     * for purchase and 3 for consume. A new call replaces the Timer in its slot, so onDestroy
     * cancels only the most recent timer of each kind.
     */
    private Timer[] timers = new Timer[4];

    public interface OnBillingListener {
        void onServiceConnected();

        void onPurchasable(GoogleSku sku, boolean purchasable);

        void onPurchasedItems(List<GooglePurchase> purchases, List<GoogleSku> skus);

        void onPurchase(PendingIntent pendingIntent);

        void onPurchaseError(int errorCode);

        void onConsume(GooglePurchase purchase, boolean consumed);
    }

    public GoogleBilling(Context context) {
        this.context = context;
        // The connection object is created once and reused by both bindService and unbindService,
        // which need the same instance.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                iInAppBillingService = IInAppBillingService.Stub.asInterface(service);
                if (onBillingListener != null) {
                    onBillingListener.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the field makes later queries no-ops and stops onDestroy from
                // unbinding.
                iInAppBillingService = null;
            }
        };
    }

    /**
     * Must be called before any query, and results become possible only after the connection
     * callback stores the service.
     */
    public void onCreate() {
        Intent request = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        request.setPackage("com.android.vending");
        context.bindService(request, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        // Cancelling a Timer stops its thread, but a task that is already running still finishes
        // and may call the listener.
        for (Timer timer : timers) {
            if (timer != null) {
                timer.cancel();
            }
        }
        // Unbinds only while connected, because after onServiceDisconnected the field is null and
        // unbinding is skipped.
        if (iInAppBillingService != null) {
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Runs synchronously on the caller's thread. A RemoteException leaves the code at
     * BILLING_RESPONSE_RESULT_UNKNOWN, so the result is false, and it is also false when there is
     * no connection.
     */
    public boolean isBillingSupported(String type) {
        boolean supported = false;
        if (iInAppBillingService != null) {
            int response = BILLING_RESPONSE_RESULT_UNKNOWN;
            try {
                response = iInAppBillingService.isBillingSupported(BILLING_VERSION, context.getPackageName(), type);
            } catch (RemoteException e) {
            }
            if (response == BILLING_RESPONSE_RESULT_OK) {
                supported = true;
            }
        }
        return supported;
    }

    /**
     * Looks up one product's details and reports whether it can be bought. Nothing is reported at
     * all while the service is not connected.
     */
    public void isPurchasable(final String type, final GoogleSku googleSku) {
        if (iInAppBillingService != null) {
            timers[0] = new Timer();
            timers[0].schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean purchasable = false;
                    ArrayList<String> skus = new ArrayList<>();
                    skus.add(googleSku.getProductId());
                    Bundle request = new Bundle();
                    request.putStringArrayList("ITEM_ID_LIST", skus);
                    Bundle response = null;
                    try {
                        response = iInAppBillingService.getSkuDetails(BILLING_VERSION, context.getPackageName(), type, request);
                    } catch (RemoteException e) {
                    }
                    if (isBillingResponseResultOk(response)) {
                        ArrayList<String> skuJsonList = response.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
                        // Each returned JSON entry overwrites the same sku object, so with several
                        // entries the last one wins. With an empty list the sku keeps whatever
                        // fields the caller set.
                        for (String skuJson : skuJsonList) {
                            googleSku.setJson(skuJson);
                        }
                        // Valid means productId and type are both non-empty after parsing. For
                        // example, a JSON entry lacking type leaves type empty and gives false.
                        if (googleSku.isValid()) {
                            purchasable = true;
                        }
                    }
                    if (onBillingListener != null) {
                        onBillingListener.onPurchasable(googleSku, purchasable);
                    }
                }
            }, 0);
        }
    }

    /**
     * Collects owned items of both purchase types into one result, in-app items first and then
     * subscriptions. The two lists are index-aligned, so the purchase at position i belongs to the
     * sku at position i.
     */
    public void getPurchasedItems() {
        if (iInAppBillingService != null) {
            timers[1] = new Timer();
            timers[1].schedule(new TimerTask() {
                @Override
                public void run() {
                    List<GooglePurchase> googlePurchaseList = new ArrayList<>();
                    List<GoogleSku> googleSkuList = new ArrayList<>();
                    String[] purchaseTypes = new String[]{PURCHASE_TYPE_INAPP, PURCHASE_TYPE_SUBSCRIPTION};
                    for (String purchaseType : purchaseTypes) {
                        Bundle response = null;
                        try {
                            // Passing null as the continuation token requests the first page of
                            // results.
                            response = iInAppBillingService.getPurchases(BILLING_VERSION, context.getPackageName(), purchaseType, null);
                        } catch (RemoteException e) {
                        }
                        if (isBillingResponseResultOk(response)) {
                            ArrayList<String> inappPurchaseItemList = response.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> inappPurchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                            ArrayList<String> inappDataSignatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE");
                            // The data, item and signature lists are taken to have equal length,
                            // and the data list sets the loop bound.
                            int size = inappPurchaseDataList.size();
                            for (int i = 0; i < size; i++) {
                                GooglePurchase googlePurchase = new GooglePurchase();
                                googlePurchase.setJson(inappPurchaseDataList.get(i));
                                // A missing signature list gives an empty signature instead of
                                // skipping the purchase.
                                googlePurchase.setSignature(inappDataSignatureList == null ? "" : inappDataSignatureList.get(i));
                                googlePurchaseList.add(googlePurchase);
                                GoogleSku googleSku = new GoogleSku();
                                googleSku.setProductId(inappPurchaseItemList.get(i));
                                googleSkuList.add(googleSku);
                            }
                        }
                    }
                    if (onBillingListener != null) {
                        onBillingListener.onPurchasedItems(googlePurchaseList, googleSkuList);
                    }
                }
            }, 0);
        }
    }

    /**
     * Requests a buy intent for the sku, and the listener must launch the PendingIntent itself.
     * developerPayload is handed to the service as given.
     */
    public void purchase(final String type, final GoogleSku googleSku, final String developerPayload) {
        if (iInAppBillingService != null) {
            timers[2] = new Timer();
            timers[2].schedule(new TimerTask() {
                @Override
                public void run() {
                    Bundle bundle = null;
                    try {
                        bundle = iInAppBillingService.getBuyIntent(BILLING_VERSION, context.getPackageName(), googleSku.getProductId(), type, developerPayload);
                    } catch (RemoteException e) {
                    }
                    if (onBillingListener != null) {
                        // A null bundle after a RemoteException gives errorCode -1. This means a
                        // set listener always receives either onPurchase or onPurchaseError.
                        if (isBillingResponseResultOk(bundle)) {
                            PendingIntent pendingIntent = bundle.getParcelable(RESPONSE_BUY_INTENT);
                            onBillingListener.onPurchase(pendingIntent);
                        } else {
                            int errorCode = getBillingResponseCode(bundle);
                            onBillingListener.onPurchaseError(errorCode);
                        }
                    }
                }
            }, 0);
        }
    }

    /**
     * Consumes by the purchase token alone, so the purchase must carry its token, as those built
     * in getPurchasedItems do. The listener gets the same object back, with true only for
     * BILLING_RESPONSE_RESULT_OK.
     */
    public void consume(final GooglePurchase googlePurchase) {
        if (iInAppBillingService != null) {
            timers[3] = new Timer();
            timers[3].schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean consumed = false;
                    int response = BILLING_RESPONSE_RESULT_UNKNOWN;
                    try {
                        response = iInAppBillingService.consumePurchase(BILLING_VERSION, context.getPackageName(), googlePurchase.getPurchaseToken());
                    } catch (RemoteException e) {
                    }
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        consumed = true;
                    }
                    if (onBillingListener != null) {
                        onBillingListener.onConsume(googlePurchase, consumed);
                    }
                }
            }, 0);
        }
    }

    private boolean isBillingResponseResultOk(Bundle response) {
        boolean isBillingResponseResultOk = false;
        if (getBillingResponseCode(response) == BILLING_RESPONSE_RESULT_OK) {
            isBillingResponseResultOk = true;
        }
        return isBillingResponseResultOk;
    }

    /**
     * Reads RESPONSE_CODE whether the service stored it as an Integer or a Long; for example, a
     * Long 7 becomes 7, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. A null bundle, a missing key
     * or any other type gives BILLING_RESPONSE_RESULT_UNKNOWN.
     */
    private int getBillingResponseCode(Bundle response) {
        int responseCode = BILLING_RESPONSE_RESULT_UNKNOWN;
        if (response != null && response.containsKey(RESPONSE_CODE)) {
            Object responseObject = response.get(RESPONSE_CODE);
            if (responseObject instanceof Integer) {
                responseCode = (Integer) responseObject;
            } else if (responseObject instanceof Long) {
                responseCode = (int) ((Long) responseObject).longValue();
            }
        }
        return responseCode;
    }

    /**
     * Only one listener is held, so setting a new one replaces the old, and null silences all
     * callbacks. Setting it before onCreate ensures onServiceConnected is not missed.
     */
    public void setOnBillingListener(OnBillingListener onBillingListener) {
        this.onBillingListener = onBillingListener;
    }
}
