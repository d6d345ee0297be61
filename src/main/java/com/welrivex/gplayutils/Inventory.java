package com.welrivex.gplayutils;

import java.util.HashMap;
import java.util.Map;

/** The products known from the store, by product id. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        // Returns null for a product the inventory does not know.
        return mSkuMap.get(sku);
    }

    public void addSkuDetails(SkuDetails details) {
        // A later entry with the same product id replaces the earlier one.
        mSkuMap.put(details.getSku(), details);
    }
}
