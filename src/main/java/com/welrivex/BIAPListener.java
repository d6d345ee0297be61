/*
 * Callbacks that carry store outcomes back to the game: plain purchase results, token-bearing
 * results and raw receipt data for server validation, and consume completion.
 */
package com.welrivex;

public interface BIAPListener {

    void onPurchaseConsumeComplete(String aProdId);

    void onPurchaseRespond(String aProdId, ePurchaseType aTransType, ePurchaseStatus aStatus);

    void onPurchaseRespondWithGCSValidation(String aProdId, String aToken, ePurchaseType aTransType, ePurchaseStatus aStatus);

    void onPurchaseRespondWithAdditionalInfoValidation(String aProdId, String aPMServerResponse, String aSignature);
}
