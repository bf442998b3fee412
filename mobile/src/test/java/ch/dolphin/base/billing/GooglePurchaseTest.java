/*
 * Checks how GooglePurchase and GoogleSku read the JSON that the billing service reports. A full
 * purchase from ShopFragmentTest's builder fills every field. A partial one leaves the fields
 * after the first missing key at their defaults, and text that is not JSON leaves earlier values
 * in place. For SKUs, missing fields fall back to defaults, and isValid is checked against the
 * presence of the id and the type.
 */
package ch.dolphin.base.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.dolphin.AppReset;
import ch.dolphin.alarm.ShopFragmentTest;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {
    @After
    public void tearDown() {
        AppReset.reset();
    }

    /** A purchase as the billing service reports it; a missing key stops the reading there. */
    @Test
    public void purchaseJson() {
        GooglePurchase purchase = new GooglePurchase();
        // The shared builder, given the product and 0, supplies the order id, package, time and
        // token asserted below.
        purchase.setJson(ShopFragmentTest.purchase("package2", 0));
        assertEquals("GPA.1234-5678", purchase.getOrderId());
        assertEquals("ch.dolphin.atur", purchase.getPackageName());
        assertEquals("package2", purchase.getProductId());
        assertEquals(1700000000000L, purchase.getPurchaseTime());
        assertEquals(GooglePurchase.PURCHASE_STATE_PURCHASED, purchase.getPurchaseState());
        assertEquals("token.package2", purchase.getPurchaseToken());

        GooglePurchase partial = new GooglePurchase();
        // packageName is missing right after orderId, so reading stops there: productId stays ""
        // and the state UNKNOWN, although both appear in the JSON.
        partial.setJson("{\"orderId\":\"o\",\"productId\":\"package1\",\"purchaseState\":0}");
        assertEquals("o", partial.getOrderId());
        assertEquals("", partial.getProductId());
        assertEquals(GooglePurchase.PURCHASE_STATE_UNKNOWN, partial.getPurchaseState());
        // Unparseable input changes nothing; the order id read earlier survives.
        partial.setJson("not json");
        assertEquals("o", partial.getOrderId());
    }

    /** SKU details as the billing service reports them; a SKU needs an id and a type. */
    @Test
    public void skuJson() {
        GoogleSku sku = new GoogleSku();
        sku.setJson("{\"productId\":\"package1\",\"type\":\"inapp\",\"price\":\"CHF 3.00\",\"price_amount_micros\":3000000,"
                + "\"price_currency_code\":\"CHF\",\"title\":\"No ads (Alarm)\",\"description\":\"Removes the ads\"}");
        assertEquals("package1", sku.getProductId());
        assertEquals("inapp", sku.getType());
        assertEquals("CHF 3.00", sku.getPrice());
        // 3,000,000 micros is 3.00 in micro units, matching the price string.
        assertEquals(3000000L, sku.getPriceAmountMicros());
        assertEquals("CHF", sku.getPriceCurrencyCode());
        assertEquals("No ads (Alarm)", sku.getTitle());
        assertEquals("Removes the ads", sku.getDescription());
        assertTrue(sku.isValid());

        GoogleSku noMicros = new GoogleSku();
        noMicros.setJson("{\"productId\":\"package1\",\"type\":\"inapp\",\"title\":\"t\"}");
        // Without price_amount_micros the amount is PRICE_AMOUNT_MICROS_UNKNOWN, and the title
        // stays "" even though the JSON has one. The SKU still counts as valid because its id and
        // type were read.
        assertEquals(GoogleSku.PRICE_AMOUNT_MICROS_UNKNOWN, noMicros.getPriceAmountMicros());
        assertEquals("", noMicros.getTitle());
        assertTrue(noMicros.isValid());

        GoogleSku noType = new GoogleSku();
        // Without a type the SKU is invalid, even though an id and an amount are present.
        noType.setJson("{\"productId\":\"package1\",\"price_amount_micros\":1}");
        assertFalse(noType.isValid());
    }
}
