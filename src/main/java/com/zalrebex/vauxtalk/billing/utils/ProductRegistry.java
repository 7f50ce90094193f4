/*
 * Keeps two in-memory lookups keyed by SKU, one of billing product details and one of purchases,
 * filled through package-private add methods and read through public getters.
 */
package com.zalrebex.vauxtalk.billing.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRegistry {
    Map<String, BillingProduct> detailMap;
    Map<String, Purchase> itemMap;

    ProductRegistry() {
        detailMap = new HashMap<String, BillingProduct>();
        itemMap = new HashMap<String, Purchase>();
    }

    public BillingProduct getDetails(String productId) {
        return detailMap.get(productId);
    }

    /**
     * A later purchase with the same SKU replaces the earlier one.
     */
    void addItem(Purchase item) {
        itemMap.put(item.getSku(), item);
    }

    void addDetails(BillingProduct details) {
        detailMap.put(details.getSku(), details);
    }

    public Purchase getItem(String token) {
        return itemMap.get(token);
    }

    public boolean hasItem(String token) {
        return itemMap.containsKey(token);
    }

    /**
     * Returns every stored purchase SKU equal to productId, so each entry equals productId; the
     * list is empty when none match.
     */
    List<String> listItemIds(String productId) {
        List<String> itemIds = new ArrayList<String>();
        for (Purchase item : itemMap.values())
            if (item.getSku().equals(productId))
                itemIds.add(item.getSku());
        return itemIds;
    }
}
