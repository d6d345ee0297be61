package com.welrivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import java.security.KeyPairGenerator;

import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private static String price(String product)
    {
        long end = System.currentTimeMillis() + 10000;
        while (BIAP.getPurchaseInfo(product).isEmpty() && System.currentTimeMillis() < end)
            Host.pump(50);
        return BIAP.getPurchaseInfo(product);
    }

    @Test
    public void purchasesEndUnpaidUnlessPaidAndAreRestoredAndConsumed() throws Exception
    {
        Activity activity = Host.start().get();
        BIAP.iniPurchaseServiceGooglePlay(BillingService.PUBLIC_KEY);
        Host.await("BIAP.initRespond(true)");
        assertTrue(BIAP.isInited());
        assertEquals("gems_small|EUR|1.99|", price("gems_small"));

        BIAP.purchaseProduct("gems_small");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespond(gems_small, 0, 1)");

        BillingService.payNextPurchase();
        BIAP.purchaseProduct("gems_small");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespond(gems_small, 0, 0)");
        BIAP.restoreProduct("gems_small");
        Host.await("BIAP.purchaseRespond(gems_small, 1, 0)");

        // With the game's server validating, it gets the token and the signed data, and hears of the consume.
        BIAP.enableValidationService(eValidationService.VS_GCS_SERVER.ordinal());
        BillingService.payNextPurchase();
        BIAP.purchaseProduct("vip_wardrobe");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespondWithGCSValidation(vip_wardrobe, ");
        assertTrue(Host.await("BIAP.purchaseRespondWithAdditionalInfoValidation(vip_wardrobe, {").contains("\"productId\":\"vip_wardrobe\""));
        BIAP.setNeedCompleteProductId("vip_wardrobe");
        Host.await("BIAP.purchaseConsumeComplete(vip_wardrobe)");
        assertTrue(BIAP.restorePaymentQueueTransactions());
        BIAP.consumeTransaction("gems_small");
        Host.await("BIAP.purchaseConsumeComplete(gems_small)");
        // Consumed, it can be bought again: the store shows its purchase screen.
        BIAP.purchaseProduct("gems_small");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespondWithGCSValidation(gems_small, , 0, 1)");
    }

    @Test
    public void aProductTheStoreLacksOrAPurchaseSignedForAnotherKeyIsAnError() throws Exception
    {
        Activity activity = Host.start().get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        BIAP.iniPurchaseServiceGooglePlay(Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
        Host.await("BIAP.initRespond(true)");
        BIAP.purchaseProduct("golden_shoes");
        Host.await("BIAP.purchaseRespond(, 0, 2)");

        BillingService.payNextPurchase();
        BIAP.purchaseProduct("gems_large");
        Host.finishPurchaseScreen(activity);
        Host.await("BIAP.purchaseRespond(, 0, 2)", 2);
    }
}
