/*
 * Holds one purchase record as reported by the billing service, filled either field by field or
 * from the purchase JSON through setJson. The signature never comes from that JSON and is set
 * separately by the caller. Fields that are never set keep their defaults: empty strings, time 0
 * and PURCHASE_STATE_UNKNOWN.
 */
package ch.dolphin.base.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchase {
    public final static int PURCHASE_STATE_PURCHASED = 0;
    public final static int PURCHASE_STATE_CANCELED = 1;
    public final static int PURCHASE_STATE_REFUNDED = 2;
    /**
     * Default for purchaseState until a state is set or parsed.
     */
    public final static int PURCHASE_STATE_UNKNOWN = -1;
    private String orderId = "";
    private String packageName = "";
    private String productId = "";
    private long purchaseTime = 0;
    private int purchaseState = PURCHASE_STATE_UNKNOWN;
    private String developerPayload = "";
    private String purchaseToken = "";
    private String signature = "";

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Fields are read in order with getString, getLong and getInt, each of which throws on a
     * missing key. The exception is swallowed, so fields before the missing key are updated and
     * later ones keep their previous values. For example, JSON without developerPayload updates
     * orderId through purchaseState but leaves developerPayload and purchaseToken unchanged.
     * Invalid JSON changes nothing.
     */
    public void setJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            orderId = jsonObject.getString("orderId");
            packageName = jsonObject.getString("packageName");
            productId = jsonObject.getString("productId");
            purchaseTime = jsonObject.getLong("purchaseTime");
            purchaseState = jsonObject.getInt("purchaseState");
            developerPayload = jsonObject.getString("developerPayload");
            purchaseToken = jsonObject.getString("purchaseToken");
        } catch (JSONException e) {
        }
    }

    /**
     * The signature is not included.
     */
    @Override
    public String toString() {
        return "Purchase [orderId=" + orderId + ", packageName=" + packageName + ", productId=" + productId + ", purchaseTime=" + purchaseTime + ", purchaseState=" + purchaseState + ", developerPayload=" + developerPayload + ", purchaseToken=" + purchaseToken + "]";
    }
}
