/*
 * Holds one product's store details, either set field by field or parsed from a SKU details JSON
 * entry, and isValid decides whether the entry describes a product. GoogleBilling fills it in
 * isPurchasable and also creates bare instances with only a productId for owned items.
 */
package ch.dolphin.base.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSku {
    /**
     * Default for priceAmountMicros when no price has been parsed.
     */
    public final static long PRICE_AMOUNT_MICROS_UNKNOWN = -1;
    private String productId = "";
    private String type = "";// inapp or subs
    private String price = "";
    private long priceAmountMicros = PRICE_AMOUNT_MICROS_UNKNOWN;
    private String priceCurrencyCode = "";
    private String title = "";
    private String description = "";

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }

    public void setPriceAmountMicros(long priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Checks only productId and type, so price and title play no part.
     */
    public boolean isValid() {
        boolean valid = true;
        if (productId.equals("") || type.equals("")) {
            valid = false;
        }
        return valid;
    }

    /**
     * Most fields use optString, which yields an empty string for a missing key, but
     * price_amount_micros uses getLong, which throws. The exception is swallowed, so a missing
     * price amount leaves productId, type and price updated while the currency, title and
     * description keep their earlier values. Invalid JSON changes nothing.
     */
    public void setJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            productId = jsonObject.optString("productId");
            type = jsonObject.optString("type");
            price = jsonObject.optString("price");
            priceAmountMicros = jsonObject.getLong("price_amount_micros");
            priceCurrencyCode = jsonObject.optString("price_currency_code");
            title = jsonObject.optString("title");
            description = jsonObject.optString("description");
        } catch (JSONException e) {
        }
    }

    @Override
    public String toString() {
        return "Sku [productId=" + productId + ", type=" + type + ", price=" + price + ", priceAmountMicros=" + priceAmountMicros + ", priceCurrencyCode=" + priceCurrencyCode + ", title=" + title + ", description=" + description + "]";
    }
}
