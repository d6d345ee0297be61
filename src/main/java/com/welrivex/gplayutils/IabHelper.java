/*
 * Keeps one bound billing connection and tracks only the latest purchase flow. startSetup must run
 * first: it binds the service and sets the setup flag that inventory reads and purchases check,
 * and a lost connection clears both again. Inventory reads and consumes run on new threads and
 * answer through a main-looper handler. A purchase flow stores its request code and listener so
 * handleActivityResult can match the result and verify its signature; dispose clears that state
 * and unbinds.
 */
package com.welrivex.gplayutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's in-app billing service (API version 3): binds it and checks that billing is
 * supported, reads the products the user owns, runs the purchase flow, whose result comes back
 * through the activity and is checked against the app's public key, and consumes purchases.
 */
public class IabHelper {
    /**
     * The store's responses are 0 and up and the helper's own failure codes are negative, so
     * IabResult.isSuccess, which compares with 0, reports every helper code as a failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_RESULT = -1006;

    private static final String TAG = "IabHelper";
    /**
     * Billing API version sent on every service call; setup succeeds only if the store supports it
     * for one-time products.
     */
    private static final int API_VERSION = 3;
    /**
     * Every query, buy and consume here uses this one-time product type; subscriptions are never
     * requested.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Both are volatile because the worker threads of queryInventoryAsync and consumeAsync read
     * them while the main thread's connection callbacks write them.
     */
    private volatile boolean mSetupDone = false;
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the latest purchase flow; a second launch before the first
     * result replaces both, and handleActivityResult clears the listener so a flow is answered
     * once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** The key is the app's Base64 public key, which the store's signatures are checked with. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context keeps the helper from holding an activity, and binding and
        // unbinding both go through this same context.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog)
            Log.d(TAG, message);
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    /** Binds the billing service and answers the listener once, when it knows whether billing works. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A one-slot array lets the anonymous connection drop the listener after its first answer;
        // if the service reconnects later, mService and mSetupDone update without calling the
        // listener again.
        final OnIabSetupFinishedListener[] pending = {listener};
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A null binder gives a null interface, which the check below reports as response
                // 3, billing unavailable.
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null)
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Setup counts as done only for response 0; a remote exception (-1001) or any
                // other response leaves it false, and the listener still receives that code.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Billing service connected, response " + response);
                if (pending[0] != null)
                    pending[0].onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing is not supported."));
                pending[0] = null;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // On a lost connection both are cleared, so queries and purchases report setup not
                // done until onServiceConnected runs again.
                mService = null;
                mSetupDone = false;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // If binding fails the connection is dropped, so dispose has nothing to unbind, and the
        // listener is answered through a post rather than from inside startSetup.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The billing service is unavailable."));
                }
            });
        }
    }

    /** Unbinds the service; throws IllegalArgumentException when it was not bound. */
    public void dispose() {
        mSetupDone = false;
        mPurchaseListener = null;
        ServiceConnection connection = mServiceConn;
        mServiceConn = null;
        mService = null;
        if (connection != null)
            mContext.unbindService(connection);
    }

    /** Reads the owned purchases and their products on a worker thread; answers on the main thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread; remote and JSON failures become results with the
        // helper's codes, so the listener still gets an answer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created before the read so the listener receives an inventory even after a
                // failure, holding whatever details were added before it.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(inventory);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while reading the inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad data while reading the inventory.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread: reads the owned purchases, collects their product ids, then asks
     * for all their details in one call; only the details go into the inventory, not the
     * purchases.
     */
    private IabResult queryInventory(Inventory inventory) throws RemoteException, JSONException {
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null)
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup is not done.");
        Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Could not read the purchases.");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> skus = new ArrayList<>();
        // A missing list counts as empty; an entry without productId throws JSONException, which
        // queryInventoryAsync reports as -1002.
        for (int i = 0; data != null && i < data.size(); i++)
            skus.add(new JSONObject(data.get(i)).getString("productId"));
        if (!skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            for (int i = 0; list != null && i < list.size(); i++)
                inventory.addSkuDetails(new SkuDetails(list.get(i)));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read.");
    }

    /**
     * Starts the store's purchase screen for the product; its result arrives through
     * handleActivityResult. A product the user already owns is answered with the store's response
     * (7), with or without restore, and the caller restores it.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, boolean restore) {
        // Unlike the async calls, every answer from this method comes synchronously on the
        // caller's thread, with a null purchase.
        IInAppBillingService service = mService;
        if (!mSetupDone || service == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Setup is not done."), null);
            return;
        }
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
                return;
            }
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            // Both are stored before the screen opens so the result, which comes back later
            // through the activity, finds them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("Launching the purchase flow for " + sku);
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener on either failure keeps a later result with this request code
            // from answering the flow twice.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not send the purchase intent."), null);
        } catch (RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase."), null);
        }
    }

    /** Consumes the purchase's token on the billing service off the main thread; answers on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IInAppBillingService service = mService;
                IabResult result;
                try {
                    // Only a missing service is checked before consuming; it reports response 3
                    // without calling the store.
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Could not consume " + purchase.getSku() + ".");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Takes the purchase screen's result: true when it was the result of the flow in progress,
     * whose listener is then told how it ended.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no flow is pending, returns
        // false and changes nothing.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (requestCode != mRequestCode || listener == null)
            return false;
        // The listener is cleared before any answer, so delivering the same result twice answers
        // the flow only once.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result."), null);
            return true;
        }
        // Any Number in the response extra is accepted; a missing or non-numeric extra is taken as
        // 0, success.
        Object code = data.getExtras() != null ? data.getExtras().get("RESPONSE_CODE") : null;
        int response = code instanceof Number ? ((Number) code).intValue() : BILLING_RESPONSE_RESULT_OK;
        // Example: RESULT_OK with response 7 takes the second branch and reports 7;
        // RESULT_CANCELED reports -1005 whatever the extra says; any other result code reports
        // -1006.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // No purchase reaches the listener unless its data and signature pass verify; a failed
            // check reports -1003 with a null purchase.
            if (!verify(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "The purchase signature does not match."), null);
                return true;
            }
            try {
                // The Purchase is built from the same string that was verified; a missing
                // productId makes its constructor throw, reported as -1002.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased."), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "The purchase failed."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "The user canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_RESULT, "Unknown purchase result " + resultCode + "."), null);
        }
        return true;
    }

    /** Checks the store's SHA1withRSA signature of the data against the app's public key. */
    private boolean verify(String data, String signature) {
        // Null data, a null or empty signature, or a null key returns false without trying the
        // check.
        if (data == null || signature == null || signature.isEmpty() || mSignatureBase64 == null)
            return false;
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            // The signature covers the UTF-8 bytes of the exact JSON text, so the string must
            // reach here as the store sent it, not parsed and rewritten.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e.getMessage());
            return false;
        }
    }
}
