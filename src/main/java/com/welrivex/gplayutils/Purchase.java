/*
 * Parses the store's purchase JSON once, keeping the raw text and signature beside the product id
 * and token read from it; consumeAsync sends that token to the store.
 */
package com.welrivex.gplayutils;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: its JSON data and the store's signature of that data. */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String json, String signature) throws JSONException {
        JSONObject data = new JSONObject(json);
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        mSku = data.getString("productId");
        // A missing productId throws JSONException but a missing token does not: purchaseToken is
        // tried, then token, then an empty string.
        mToken = data.optString("purchaseToken", data.optString("token"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase(" + mItemType + "): " + mOriginalJson;
    }
}
