/*
 * Parses one product's listing JSON once, keeping the raw text for toString and reading the id
 * that Inventory keys on, plus the currency and price.
 */
package com.welrivex.gplayutils;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the store lists them. */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mCurrencyCode;
    private final long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        mJson = json;
        // Only a missing productId throws; optString and optLong give an empty currency and a
        // price of 0 when their fields are missing.
        mSku = data.getString("productId");
        mCurrencyCode = data.optString("price_currency_code");
        mPriceAmountMicros = data.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getPriceCurrencyCode() {
        return mCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
