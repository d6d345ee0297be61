/*
 * Tests the static BIAP purchase flow on the billing service: init, price lookup, purchases that
 * end unpaid, refused or paid, restore and consume, and hand-off to the game's own validation
 * server. buyPaid marks the next purchase as paid, then buys and closes the store screen.
 */
package com.welrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.BillingService;

import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Polls getPurchaseInfo for up to 10 seconds, pumping 50 ms each time, until it is non-empty.
     * On timeout it returns the last, empty answer, so the assertion shows what was missing.
     */
    private static String price(String product)
    {
        long end = System.currentTimeMillis() + 10000;
        while (BIAP.getPurchaseInfo(product).isEmpty() && System.currentTimeMillis() < end)
            Host.pump(50);
        return BIAP.getPurchaseInfo(product);
    }

    private static void buyPaid(Activity activity, String product) throws Exception
    {
        BillingService.payNextPurchase();
        BIAP.purchaseProduct(product);
        Host.finishPurchaseScreen(activity);
    }

    @Test
    public void purchasesEndUnpaidOrAtTheSignatureCheckAndAreConsumed() throws Exception
    {
        Activity activity = Host.start().get();
        BIAP.iniPurchaseServiceGooglePlay(Host.PURCHASE_KEY);
        Host.await("BIAP.initRespond(true)");
        assertTrue(BIAP.isInited());
        assertEquals("gems_small|EUR|1.99|", price("gems_small"));
        BIAP.purchaseProduct("golden_shoes");
        // golden_shoes gets a response with an empty product name.
        Host.await("BIAP.purchaseRespond(, 0, 2)");

        BIAP.purchaseProduct("gems_small");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespond(gems_small, 0, 1)");
        // Paid, the store's signature is not one of the game's key: refused, and restored for nobody.
        buyPaid(activity, "gems_small");
        Host.await("BIAP.purchaseRespond(, 0, 2)", 2);
        BIAP.restoreProduct("gems_small");
        assertTrue(BIAP.restorePaymentQueueTransactions());
        Host.pump(500);
        // Three purchase responses so far, for golden_shoes, the unpaid gems_small and the refused
        // paid one, so the restore added none.
        assertEquals(3, Host.calls().stream().filter(call -> call.startsWith("BIAP.purchaseRespond")).count());

        // Consumed, it can be bought again: the store shows its purchase screen.
        BIAP.consumeTransaction("gems_small");
        BIAP.purchaseProduct("gems_small");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespond(gems_small, 0, 1)", 2);
    }

    @Test
    public void withTheGamesServerValidatingEachOwnedItemIsRestored() throws Exception
    {
        Activity activity = Host.start().get();
        BIAP.iniPurchaseServiceGooglePlay(Host.PURCHASE_KEY);
        Host.await("BIAP.initRespond(true)");
        BIAP.enableValidationService(eValidationService.VS_GCS_SERVER.ordinal());
        buyPaid(activity, "gems_small");
        buyPaid(activity, "gems_large");
        // Both paid purchases come back with empty fields, and the 2 waits for the second of them.
        Host.await("BIAP.purchaseRespondWithGCSValidation(, , 0, 2)", 2);

        // One restore hands each to the game's server: the token, the signed data and its signature.
        assertTrue(BIAP.restorePaymentQueueTransactions());
        Host.await("BIAP.purchaseRespondWithGCSValidation(gems_small, ");
        Host.await("BIAP.purchaseRespondWithGCSValidation(gems_large, ");
        // The additional-info callback carries JSON with the product id of gems_large.
        assertTrue(Host.await("BIAP.purchaseRespondWithAdditionalInfoValidation(gems_large, {").contains("\"productId\":\"gems_large\""));
    }
}
