package com.welrivex;

/** A product's id, currency and price as the store lists it. */
public class BIAPProductInfo {
    public String mProductID;
    public String mCurrencyCode;
    /**
     * The price stays text, exactly as the store lists it.
     */
    public String mPrice;
}
