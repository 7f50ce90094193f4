package com.zalrebex.vauxtalk.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing (one entry of the store's DETAILS_LIST): SKU, title and price, the
 * amount in micros and its ISO currency code as the server's purchase validation takes them.
 */
public class BillingProduct {
    private final String sku;
    private final String title;
    private final String price;
    private final long priceAmount;
    private final String priceCurrency;

    public BillingProduct(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        title = o.optString("title");
        price = o.optString("price");
        priceAmount = o.optLong("price_amount_micros");
        priceCurrency = o.optString("price_currency_code");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public long getPriceAmount() {
        return priceAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    @Override
    public String toString() {
        return sku + " " + title + " " + price;
    }
}
