package ch.dolphin.shop;

import ch.dolphin.base.billing.GooglePurchase;
import ch.dolphin.base.billing.GoogleSku;

/**
 * One shop package: its billing sku, the title and description shown in the shop, and the
 * purchase once one is made (null until then).
 */
public class Product {

    private GoogleSku sku;
    private String title = "";
    private String description = "";
    private GooglePurchase purchase;

    public GoogleSku getSku() {
        return sku;
    }

    public void setSku(GoogleSku sku) {
        this.sku = sku;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GooglePurchase getPurchase() {
        return purchase;
    }

    public void setPurchase(GooglePurchase purchase) {
        this.purchase = purchase;
    }
}
