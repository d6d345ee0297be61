/*
 * Connects the game's purchase layer to Google Play billing over two channels: an IabHelper for
 * setup, purchase flows, inventory and async consumption, and a directly bound
 * IInAppBillingService for owned-item queries, SKU lookups and blocking consumes. The constructor
 * binds the service and starts helper setup. onIabSetupFinished then reports availability to BIAP
 * and queries the inventory, which getProductInfo later reads and extends. Purchase and restore
 * flows share mTransType and report to the BIAP listener, switching to the token-bearing callbacks
 * when GCS validation is active. Restoring owned items reports and consumes one item per pass, and
 * the consume callback starts the next pass through mIsNeedNextPurchaseRestored.
 */
package com.welrivex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.welrivex.gplayutils.IabHelper;
import com.welrivex.gplayutils.IabResult;
import com.welrivex.gplayutils.Inventory;
import com.welrivex.gplayutils.Purchase;
import com.welrivex.gplayutils.SkuDetails;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between BIAP and Google Play subsystem in google play edition of the library
 */

public class BIAPGooglePlay implements BIAPImplementation, IabHelper.OnIabSetupFinishedListener {

    /**
     * Built from BIAP's simple name, so log lines from this class share BIAP's tag.
     */
    private final String TAG = BIAP.class.getSimpleName();

    /**
     * Passed to every launchPurchaseFlow call; onActivityResult hands only results carrying this
     * code to the helper.
     */
    private static final int RC_REQUEST = 10001; // some arbitrary number to associate with purchase request
    /**
     * A result with this code restarts helper setup, but only when no setup is pending and the
     * current helper is not set up.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Used both to build each IabHelper and by verifyPurchaseSignature, which decodes it as an
     * X.509 RSA public key.
     */
    private String mBase64Key; // The key to verify the purchase
    private IabHelper mHelper; // The helper object, which communicates with google play
    /**
     * Set and cleared by mServiceConn. It stays null until the asynchronous bind completes, so
     * methods that need it return false or null before then.
     */
    private IInAppBillingService mService;
    /**
     * Filled by mGotInventoryListener after a successful setup; getProductInfo uses it as a cache
     * of SKU details and adds to it.
     */
    private Inventory mInventory;

    /**
     * Cleared at the start of each restore pass and set when that pass reports an item while more
     * than one is owned; mConsumeFinishedListener reads it to decide whether to run another pass.
     */
    private Boolean mIsNeedNextPurchaseRestored = false;

    /**
     * True while a helper setup is pending and cleared at the end of onIabSetupFinished; the
     * RC_SIGN_IN branch checks it so that a second setup is not started before the first reports.
     */
    private Boolean mSetupStarted;
    /**
     * Set by purchaseProduct and restoreProduct before a flow starts and passed to every listener
     * callback, so restore passes report with whatever type the last flow set (PT_PURCHASE if none
     * ran).
     */
    private ePurchaseType mTransType = ePurchaseType.PT_PURCHASE;

    BIAPGooglePlay(String base64Key) {
        // setPackage makes the intent explicit, so only the Play Store package can answer the
        // bind.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
        // The bind is asynchronous: mService stays null until onServiceConnected runs, even after
        // this constructor returns.
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        mBase64Key = base64Key;
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(context, mBase64Key);

        // Debug logging is enabled on every helper this class creates, including the replacement
        // built after a failed setup.
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mSetupStarted = true;
        // Passing this as the listener routes the setup result to onIabSetupFinished.
        mHelper.startSetup(this);
    }

    /**
     * Keeps mService in step with the binding; cleanup unbinds through this same object.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // asInterface wraps the binder in a typed proxy whose calls are blocking IPC and may
            // throw RemoteException.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /************BIAPImplementation methods****************/

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Only purchase results go to the helper here; results with any code other than RC_REQUEST
        // or RC_SIGN_IN are ignored.
        if (requestCode == RC_REQUEST) {
            if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
                return;
            }
        }
        else if (requestCode == RC_SIGN_IN){
            if (!mSetupStarted)
            {
                // A helper that is already set up is left alone, so a sign-in result after a
                // successful setup does nothing.
                if (mHelper != null && !mHelper.isSetupDone()) {
                    Log.d(TAG, "Start Setup.");
                    mSetupStarted = true;
                    mHelper.startSetup(this);
                }
            }

        }

    }

    /**
     * Called when the billing helper setup completes. On failure the helper is
     * recreated; on success the inventory is queried. Reports availability to BIAP.
     *
     * @param result
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        boolean isBillingAvailable = false;

        // On failure the helper is disposed and replaced with a fresh helper that is not set up,
        // so the availability check below reports false and a later RC_SIGN_IN result can start
        // setup again.
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            complain("Problem setting up in-app billing: " + result);
            if (null != mHelper)
            {
                try {
                    // dispose may throw IllegalArgumentException; it is caught so the replacement
                    // helper is still created, and mService is cleared only when dispose returns
                    // normally.
                    mHelper.dispose();
                    mService = null;
                }
                catch (IllegalArgumentException ex){
                    Log.d(TAG, "BIAP onIabSetupFinished mHelper with error + " + ex.getMessage());
                    ex.printStackTrace();
                }
                mHelper = new IabHelper(BIAP.getInstance().getGameActivity(), mBase64Key);

                mHelper.enableDebugLogging(true);
            }
        }
        else if (null != mHelper) {
            // Hooray, IAB is fully set up!
            Log.d(TAG, "Setup successful. Querying inventory.");
            // The query is asynchronous, so its result reaches mGotInventoryListener after, or
            // apart from, the initRespond call below.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        // Availability is read from the helper after both branches: true after a successful setup,
        // false after a failure because the replacement helper has not been set up.
        if (null != mHelper && mHelper.isSetupDone())
            isBillingAvailable = true;
        BIAP.initRespond(isBillingAvailable);
        // Cleared last, so an RC_SIGN_IN result arriving during this callback cannot start a
        // second setup.
        mSetupStarted = false;
    }

    /** called from the java side to determine if BIAP Setup has finished
     */
    @Override
    public boolean isSetupFinished(){
        boolean isFinished = false;

        //Verify we can do billing on this phone using actual data from Play services
        Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
        String packageName = context.getPackageName();
        // All three must hold: the helper is set up, the service is bound, and the service reports
        // support for API version 3 "inapp" billing.
        isFinished = null != mHelper && mHelper.isSetupDone() && mService != null ;
        try {
            if (isFinished){
                int response = mService.isBillingSupported(3, packageName, "inapp"); //To query whether the billing service v3 supports the api version specified
                // A response of 0 is the billing service's OK code; any other value counts as not
                // finished.
                isFinished = response == 0;
                Log.d(TAG, "Billing supported " + isFinished);
            }

        }
        catch (RemoteException e){
            e.printStackTrace();
        }


        return isFinished;
    }


    /**
     * Receives the inventory query started after a successful setup.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // The inventory is stored before the failure check, so the object from a failed query
            // is kept as well.
            mInventory = inventory;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
        }
    };

    @Override
    public void purchaseProduct(String prodId)
    {
        Log.d(TAG, "purchaseProduct " + prodId);
        // When the helper is missing or not set up, only a log line is written and the listener
        // gets no callback.
        if (null != mHelper && mHelper.isSetupDone())
        {
            mTransType = ePurchaseType.PT_PURCHASE;
            Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
            // The purchase UI returns through onActivityResult with RC_REQUEST, which passes it to
            // the helper and then to mPurchaseFinishedListener.
            mHelper.launchPurchaseFlow(context, prodId, RC_REQUEST,
                    mPurchaseFinishedListener, false);
        }
        else
        {
            Log.d(TAG, "purchaseProduct error Helper not exists or inited");
        }

    }

    @Override
    public void restoreProduct(String prodId)
    {
        Log.d(TAG, "restoreProduct " + prodId);
        if (null != mHelper && mHelper.isSetupDone())
        {
            // Same flow as purchaseProduct except for the transaction type and the final flag
            // passed to launchPurchaseFlow.
            mTransType = ePurchaseType.PT_RESTORE;
            Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
            mHelper.launchPurchaseFlow(context, prodId, RC_REQUEST,
                    mPurchaseFinishedListener, true);
        }
        else
        {
            Log.d(TAG, "purchaseProduct error Helper not exists or inited");
        }

    }
    // Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Maps each purchase outcome to exactly one listener path, or none. The validation service
        // decides between onPurchaseRespond and the GCS callbacks, and productId stays empty when
        // no Purchase object arrives.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            int resultCode = result.getResponse();

            BIAPListener aListener = BIAP.getInstance().getListener();
            String productId = "";
            if (null != purchase)
            {
                productId = purchase.getSku();
            }
            eValidationService vs = BIAP.getInstance().getCurrentValidationService();
            if (result.isSuccess() && purchase != null) {
                Log.d(TAG, "Purchase finished: result.isSuccess()");
                // handle purchase notifications based on the purchase code responses and validation service
                if (resultCode == 0)
                {
                    // Under GCS validation the listener gets the purchase token, then the raw
                    // purchase JSON and signature in a second call, so its server can check the
                    // receipt.
                    if (vs == eValidationService.VS_GCS_SERVER)
                    {
                        aListener.onPurchaseRespondWithGCSValidation(productId, purchase.getToken(), mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                        aListener.onPurchaseRespondWithAdditionalInfoValidation(productId, purchase.getOriginalJson(), purchase.getSignature());
                    }
                    else
                    {
                        aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                        Log.d(TAG, "onIabPurchaseFinished Purchase successful.");
                    }
                }
                else if (resultCode == 1)
                {
                    // A cancel sends an empty token under GCS, since no purchase was made.
                    if (vs == eValidationService.VS_GCS_SERVER)
                        aListener.onPurchaseRespondWithGCSValidation(productId, "", mTransType, ePurchaseStatus.PS_PURCHASE_CANCELED);
                    else
                    {
                        aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_CANCELED);
                        Log.d(TAG, "onConsumeFinished Purchase canceled.");
                    }
                }
                else if (vs != eValidationService.VS_GCS_SERVER)
                {
                    // A successful result with any other response code reaches the listener only
                    // without GCS; under GCS no callback is made in this branch.
                    aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_ERROR);
                    complain("onIabPurchaseFinished Error purchasing: " + result);
                }
            }
            else {
                Log.d(TAG, " onIabPurchaseFinished response=" + resultCode + " -1005");
                // A cancel goes to the listener with an empty token under GCS, or through
                // onPurchaseRespond otherwise.
                if (resultCode == -1005){ // purchase flow canceled by the user
                    if (vs == eValidationService.VS_GCS_SERVER)
                        aListener.onPurchaseRespondWithGCSValidation(productId, "", mTransType, ePurchaseStatus.PS_PURCHASE_CANCELED);
                    else
                        aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_CANCELED);
                }
                else if (resultCode == 7){ // item already owned
                    // Instead of an error, a restore pass is started. For example, buying an owned
                    // product X returns 7, and the pass then reports X as PS_PURCHASE_OK with the
                    // current mTransType and consumes it.
                    restorePaymentQueueTransactions();
                }
                else {
                    // Every remaining failure reaches the listener as PS_PURCHASE_ERROR, with an
                    // empty token under GCS.
                    if (vs == eValidationService.VS_GCS_SERVER)
                    {
                        aListener.onPurchaseRespondWithGCSValidation(productId, "", mTransType, ePurchaseStatus.PS_PURCHASE_ERROR);
                    }
                    else
                        aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_ERROR);
                    complain("Error purchasing: " + result);

                }
            }
            Log.d(TAG, "Purchase finished: response=" + resultCode);
        }
    };


    /**
     * Queries owned "inapp" items and returns true if the service listed any. Only the first item
     * that parses and passes verification is reported, on the UI thread, and consumed; with more
     * items owned, that consume starts the next pass. The returned value does not mean a callback
     * was made. It returns false without calling the listener when the
     * service is unbound.
     */
    @Override
    public boolean restorePaymentQueueTransactions(){
        boolean hasPurchased = false;
        // Reset on every pass, so the consume callback chains another pass only when this pass
        // sets the flag again.
        mIsNeedNextPurchaseRestored = false;
        final Cocos2dxActivity context = BIAP.getInstance().getGameActivity();

        Bundle ownedItems = null;

        if (mService != null) {
            try {
                // A null continuation token asks for the first page of owned "inapp" items only.
                ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);


                if (ownedItems != null && !ownedItems.isEmpty())
                {
                    final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (purchaseDataList != null)
                        hasPurchased = !purchaseDataList.isEmpty();
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (hasPurchased)
        {
            final Bundle anOwnerItems = ownedItems;
            // The listing is processed on the UI thread, so this method returns before any
            // listener callback or consume.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    ArrayList<String> purchaseDataList = anOwnerItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = anOwnerItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                    String purchaseData = "";
                    String signature = "";
                    int n;
                    Log.d(TAG, " restorePaymentQueueTransactions purchaseDataList=" + purchaseDataList);
                    Log.d(TAG, " restorePaymentQueueTransactions signatureList=" + signatureList);

                    if (purchaseDataList == null || purchaseDataList.isEmpty()){
                        Log.d(TAG, "BIAP restorePaymentQueueTransactions purchase Data List is NULL or Empty");
                        return;
                    }
                    else{
                        // return first returned product
                        for (n = 0; n < purchaseDataList.size(); ++n){
                            purchaseData = purchaseDataList.get(n);
                            // A signature list that is missing or shorter than the data list
                            // yields "", which verifyPurchaseSignature rejects unless GCS
                            // validation skips the check.
                            if (signatureList != null && signatureList.size() > n){
                                signature = signatureList.get(n);
                            }
                            else signature = "";
                            Log.d(TAG, "restorePaymentQueueTransactions : " + purchaseData);
                            Purchase purchaseInfo = null;
                            try {
                                // The Purchase constructor parses the JSON; parse failures are
                                // caught and the item is skipped.
                                purchaseInfo = new Purchase("inapp", purchaseData, signature);
                            }
                            catch (Exception ex){
                                Log.d(TAG, "readPurchase error " + purchaseData);
                                ex.printStackTrace();
                            }

                            // The local signature check runs only without GCS validation; under
                            // GCS the token, JSON and signature are sent on for the server to
                            // check.
                            if (null != purchaseInfo
                                    && BIAP.getInstance().getCurrentValidationService() != eValidationService.VS_GCS_SERVER
                                    && !verifyPurchaseSignature(purchaseData, signature)) {
                                Log.d(TAG, "restorePaymentQueueTransactions : signature verification failed " + purchaseData);
                                purchaseInfo = null;
                            }

                            if (null != purchaseInfo) {
                                // Consuming removes an item from later listings. For example, with
                                // A and B owned, pass one reports A and sets the flag; A's consume
                                // runs pass two, which sees only B and leaves the flag false, so
                                // B's consume ends the chain.
                                if (purchaseDataList.size() > 1)
                                    mIsNeedNextPurchaseRestored = true;

                                BIAPListener aListener = BIAP.getInstance().getListener();
                                String productId = purchaseInfo.getSku();
                                if (BIAP.getInstance().getCurrentValidationService() == eValidationService.VS_GCS_SERVER) {
                                    aListener.onPurchaseRespondWithGCSValidation(productId, purchaseInfo.getToken(), mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                                    aListener.onPurchaseRespondWithAdditionalInfoValidation(productId, purchaseInfo.getOriginalJson(), purchaseInfo.getSignature());
                                }
                                else {
                                    aListener.onPurchaseRespond(productId, mTransType, ePurchaseStatus.PS_PURCHASE_OK);
                                    Log.d(TAG, "restorePaymentQueueTransactions Purchase successful.");
                                }

                                Log.d(TAG, "restorePaymentQueueTransactions : mHelper.consumeAsync( purchaseInfo, mConsumeFinishedListener );");
                                // The consume result arrives in mConsumeFinishedListener, which
                                // may start the next pass.
                                mHelper.consumeAsync(purchaseInfo, mConsumeFinishedListener);
                                // Returns after the first valid purchase, so each pass reports at
                                // most one product; its consume starts the next pass.
                                return;
                            }
                            else {
                                // Items that fail parsing or verification are skipped, and the
                                // loop tries the next one.
                                Log.d(TAG, "restorePaymentQueueTransactions : purchaseInfo = null");
                            }
                        }
                    }
                }
            });
        }
        else
            Log.d(TAG, "BIAP restorePaymentQueueTransactions owned Items is NULL or Empty");

        // Reports only that the service listed items; the callbacks, if any, come later from the
        // UI-thread task.
        return hasPurchased;
    }

    @Override
    public void restoreAllProducts(){

    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        boolean res = false;
        if (mHelper != null) {
            // Unlike onActivityResult, every request code goes to the helper here; false is
            // returned when no helper exists.
            res = mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return res;
    }

    @Override
    public BIAPProductInfo getProductInfo(String productId){
        // Stays null when the inventory or the service is unavailable, when no details are found,
        // or when any exception occurs.
        BIAPProductInfo info = null;
        if (mInventory != null && mService != null) {
            try {
                SkuDetails productInfo = mInventory.getSkuDetails(productId);
                // On a cache miss the service is queried synchronously for this single ID, and the
                // results are added to mInventory so later calls find them without IPC.
                if (productInfo == null && !productId.isEmpty()) {
                    //Get info about products if it has not been got up to now
                    Log.d(TAG, "getProductInfo: NO INFO (try to register)[" + productId + "]");
                    ArrayList<String> skuList = new ArrayList<String>();
                    skuList.add(productId);
                    Bundle querySkus = new Bundle();
                    querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                    Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
                    try {
                        Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList == null) {
                            Log.d(TAG, "BIAP getProductInfo response List is NULL");
                        } else {
                            try {
                                // productInfo ends as the last entry parsed; with one ID
                                // requested, that entry is the product asked for.
                                for (String thisResponse : responseList) {
                                    productInfo = new SkuDetails(thisResponse);
                                    Log.d(TAG, "getProductInfo register Got sku details: " + productInfo);
                                    mInventory.addSkuDetails(productInfo);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (productInfo != null) {
                    info = new BIAPProductInfo();
                    info.mProductID = productInfo.getSku();
                    info.mCurrencyCode = productInfo.getPriceCurrencyCode();
                    // Converts micros to a two-decimal string: 1990000 micros times 0.000001 gives
                    // 1.99, formatted as "1.99", or as "1,99" in locales that use a decimal comma.
                    info.mPrice = String.format(Locale.getDefault(), "%.2f", (float)productInfo.getPriceAmountMicros() * 0.000001f);
                    // Swapping the comma makes the separator a dot in every locale; "%.2f" adds no
                    // grouping separators, so only the decimal mark changes.
                    info.mPrice = info.mPrice.replace(",", ".");
                }
            } catch (Exception ex) {
                Log.d(TAG, "BIAP getProductInfo error " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        return info;
    }

    /** Consumes the given product by calling consumeTransaction
     *
     * @param aProductId
     */
    @Override
    public void setNeedCompleteProductId(String aProductId){
        Log.d("BIAP", "setNeedCompleteProductId aProductId=" + aProductId);
        // Delegates straight to consumeTransaction, so the consume and listener rules below apply.
        consumeTransaction(aProductId);
    }


    @Override
    public void consumeTransaction(String productId){
        // Tries to consume the product first from current purchases and then from purchase
        // history. The listener hears onPurchaseConsumeComplete after a successful consume only
        // under GCS validation, but always when nothing was consumed.
        Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
        try {
            String packageName = context.getPackageName();
            Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", null);

            boolean productIdExists = checkConsumeTransaction(ownedItems, productId);

            if (!productIdExists) {
                // Asked only when the current purchases hold no consumable match; it uses API
                // version 6 with an empty extra-params bundle.
                ownedItems = mService.getPurchaseHistory(6,packageName,"inapp",null,new Bundle());
                productIdExists = checkConsumeTransaction(ownedItems, productId);
            }

            if (productIdExists){
                BIAPListener aListener = BIAP.getInstance().getListener();
                if (BIAP.getInstance().getCurrentValidationService() == eValidationService.VS_GCS_SERVER) {
                    aListener.onPurchaseConsumeComplete(productId);
                }
                Log.i(TAG, "consumeTransaction Product consumed: " + productId);
            } else {
                // Completion is reported even when nothing was consumed, so the caller is not left
                // waiting.
                BIAP.getInstance().getListener().onPurchaseConsumeComplete(productId);
                Log.i(TAG, "consumeTransaction Product not consumed: " + productId);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the bundle's response is 0, an entry parses with a productId equal to
     * the one given, and consumePurchase on that entry's token returns 0. It stops at the first
     * match, and unparseable entries are skipped.
     */
    private boolean checkConsumeTransaction(Bundle ownedItems, String productId){
        Cocos2dxActivity context = BIAP.getInstance().getGameActivity();
        boolean hasToBeConsumed = false;
        if (mService != null && ownedItems != null) {
            try {
                if (!ownedItems.isEmpty()) {
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> purchaseDataStrList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        if (purchaseDataStrList != null) {
                            for (int i = 0; i < purchaseDataStrList.size(); ++i) {
                                String purchaseData = purchaseDataStrList.get(i);
                                JSONObject data = null;
                                try {
                                    data = new JSONObject(purchaseData);
                                } catch (JSONException e) {
                                }
                                if (data != null) {
                                    String itemSKU = data.optString("productId");
                                    if (itemSKU != null) {
                                        if (itemSKU.equals(productId)) {
                                            // The token comes from "purchaseToken", falling back
                                            // to "token"; optString returns "" when a key is
                                            // absent, so an entry with neither yields an empty
                                            // token.
                                            String _token = data.optString("purchaseToken", data.optString("token"));

                                            // Consumes synchronously with API version 3; 0 means
                                            // the item was consumed.
                                            int resCode3 = mService.consumePurchase(3, context.getPackageName(), _token);
                                            hasToBeConsumed = resCode3 == 0;
                                            return hasToBeConsumed;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A non-empty bundle with a non-zero response or no matching entry gives
                    // false.
                    return false;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Used by restore passes. On success it runs another pass only when the pass that sent
        // this item set mIsNeedNextPurchaseRestored; on failure the chain stops and only an error
        // is logged.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            Log.d(TAG, "onConsumeFinished Result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "onConsumeFinished Purchase finished: sku = " + purchase.getSku());
                if (mIsNeedNextPurchaseRestored)
                    restorePaymentQueueTransactions();
            }
            else {
                complain("onConsumeFinished Error purchasing: " + result);
            }
        }
    };

    @Override
    public void cleanup(){
        // mHelper is set to null even when dispose throws, so listeners that check it for null,
        // such as mGotInventoryListener, stop working.
        if (null != mHelper)
        {
            try {
                mHelper.dispose();
                mService = null;
            }
            catch (IllegalArgumentException ex){
                Log.d(TAG, "BIAP cleanup mHelper with error + " + ex.getMessage());
                ex.printStackTrace();
            }
            mHelper = null;
        }
        if (null != mService) {
            BIAP.getInstance().getGameActivity().unbindService((mServiceConn));
        }
    }

    /**
     * Logs at error level only; no listener is told.
     */
    void complain(String message) {
        Log.e(TAG, "**** BIAP Error: " + message);
    }

    /**
     * Returns false when the data, signature or key is missing or empty, or when decoding or
     * verification throws. Otherwise it checks a SHA1withRSA signature over the UTF-8 bytes of the
     * raw purchase JSON, using the Base64 key as an X.509 public key and the Base64-decoded
     * signature.
     */
    private boolean verifyPurchaseSignature(String signedData, String signature) {
        if (signedData == null || signature == null || signature.isEmpty()
                || mBase64Key == null || mBase64Key.isEmpty()) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(mBase64Key, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            Log.d(TAG, "verifyPurchaseSignature error " + ex.getMessage());
            return false;
        }
    }
}
