/*
 * All state is static and in memory only, so ownership and history are shared by every binding in
 * the process and lost when it ends, whereas the store keeps them per account on its servers.
 * getPurchases, consumePurchase and getPurchaseHistory ignore the package name and continuation
 * token and answer for every package in one page.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the store's billing service, which is not part of this project. Its products and
 * prices come from products.json beside it; nobody owns anything at first. A purchase screen it
 * starts ends unpaid (canceled), unless a test has called payNextPurchase(); a paid purchase is
 * owned until consumed, and its data is signed with a key of the stand-in's own, which it gives
 * nobody: the app's check refuses its signatures.
 */
public class BillingService extends Service
{
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    private static final KeyPair KEYS = generateKeys();

    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static final ArrayList<JSONObject> history = new ArrayList<>();
    private static boolean payNext = false;

    private static KeyPair generateKeys()
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The next purchase screen ends paid. */
    public static synchronized void payNextPurchase()
    {
        payNext = true;
    }

    private static JSONObject product(String sku) throws Exception
    {
        JSONArray products = new JSONArray(new String(Files.readAllBytes(
            new File("stubs/com/android/vending/billing/products.json").toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < products.length(); i++)
            if (products.getJSONObject(i).getString("productId").equals(sku))
                return products.getJSONObject(i);
        return null;
    }

    private static String sign(String data) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static Bundle purchases(Iterable<JSONObject> list) throws Exception
    {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (JSONObject purchase : list)
        {
            data.add(purchase.toString());
            signatures.add(sign(purchase.toString()));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return bundle;
    }

    /**
     * The purchase screen's outcome, as the activity that started it gets it: the result code and
     * the result data.
     */
    public static synchronized Object[] finishPurchase(Intent purchaseScreen) throws Exception
    {
        Intent result = new Intent();
        if (!payNext)
        {
            result.putExtra("RESPONSE_CODE", 1);
            return new Object[] {Activity.RESULT_CANCELED, result};
        }
        payNext = false;
        JSONObject purchase = new JSONObject()
            .put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18))
            .put("packageName", purchaseScreen.getStringExtra("packageName"))
            .put("productId", purchaseScreen.getStringExtra("sku"))
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
            .put("purchaseToken", UUID.randomUUID().toString());
        owned.put(purchase.getString("productId"), purchase);
        history.add(purchase);
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        result.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Object[] {Activity.RESULT_OK, result};
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
    {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type)
        {
            // 3 is the billing-unavailable code: only "inapp" is supported here, while the store
            // also answers for subscriptions.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
        {
            Bundle bundle = new Bundle();
            ArrayList<String> details = new ArrayList<>();
            try
            {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                    if (product(sku) != null)
                        details.add(product(sku).toString());
                bundle.putInt("RESPONSE_CODE", 0);
            }
            catch (Exception e)
            {
                bundle.putInt("RESPONSE_CODE", 6);
            }
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Bundle bundle = new Bundle();
            synchronized (BillingService.class)
            {
                try
                {
                    if (product(sku) == null)
                        bundle.putInt("RESPONSE_CODE", 4);
                    else if (owned.containsKey(sku))
                        bundle.putInt("RESPONSE_CODE", 7);
                    else
                    {
                        Intent screen = new Intent(PURCHASE_ACTION).putExtra("packageName", packageName)
                            .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                        bundle.putInt("RESPONSE_CODE", 0);
                    }
                }
                catch (Exception e)
                {
                    bundle.putInt("RESPONSE_CODE", 6);
                }
            }
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            synchronized (BillingService.class)
            {
                try
                {
                    // Every owned purchase is returned whatever its type, with no
                    // INAPP_PURCHASE_ITEM_LIST and no continuation token, both of which the
                    // store's answer carries.
                    return purchases(owned.values());
                }
                catch (Exception e)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 6);
                    return bundle;
                }
            }
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
        {
            synchronized (BillingService.class)
            {
                for (Map.Entry<String, JSONObject> entry : owned.entrySet())
                    if (entry.getValue().optString("purchaseToken").equals(purchaseToken))
                    {
                        owned.remove(entry.getKey());
                        return 0;
                    }
                return 8;
            }
        }

        @Override
        public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
        {
            synchronized (BillingService.class)
            {
                try
                {
                    return purchases(history);
                }
                catch (Exception e)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESPONSE_CODE", 6);
                    return bundle;
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
