package com.zalrebex.vauxtalk.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reported, parsed from its signed JSON (INAPP_PURCHASE_DATA). The SKU is
 * the key ProductRegistry keeps it under.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.optString("productId");
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson + " signature:" + signature;
    }
}
