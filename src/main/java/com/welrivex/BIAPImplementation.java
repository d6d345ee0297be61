/*
 * Declares the store operations a billing backend must provide: setup checks, purchase and restore
 * flows, activity-result forwarding, price lookup, consumption and teardown, implemented here by
 * BIAPGooglePlay.
 */
package com.welrivex;

import android.content.Intent;

public interface BIAPImplementation {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    boolean isSetupFinished();

    void purchaseProduct(String prodId);

    void restoreProduct(String prodId);

    boolean restorePaymentQueueTransactions();

    void restoreAllProducts();

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    BIAPProductInfo getProductInfo(String productId);

    void setNeedCompleteProductId(String aProductId);

    void consumeTransaction(String productId);

    void cleanup();
}
