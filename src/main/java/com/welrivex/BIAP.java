/*
 * Bridges native game code to an in-app purchase backend. Static entry points forward to the one
 * implementation held by the singleton, and return false, an empty string or nothing until
 * iniPurchaseServiceGooglePlay installs it. Results flow back through the listener, which posts
 * each one to the main looper and calls a native method, passing enums as ordinals. The product ID
 * of the pending purchase is kept in a static field so that a canceled result can name it.
 */
package com.welrivex;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BIAP {
	/**
	 * Created eagerly; every static method reads the implementation and listener through this
	 * instance.
	 */
	private static final BIAP mInstance = new BIAP();

	public BIAP() {
	}

	public static BIAP getInstance() {
		return mInstance;
	}

	/**
	 * Stays null until iniPurchaseServiceGooglePlay runs, so each static entry point checks it
	 * before delegating.
	 */
	BIAPImplementation mImplemetation = null;
	BIAPListener mListener = new BIAPListener() {
		@Override
		public void onPurchaseRespond(String fproductID, ePurchaseType fType,
				ePurchaseStatus fstatus) {
			String productID = fproductID;

			// a canceled purchase reports the product that was requested
			if (fstatus == ePurchaseStatus.PS_PURCHASE_CANCELED)
				productID = mCurrentProjProductID;

			// Cleared after each response, so the requested ID is reported for at most one
			// response after purchaseProduct.
			mCurrentProjProductID = "";

			final String fProductID = productID;
			// The native callback always runs on the main thread, whatever thread delivered the
			// response; type and status go over as ordinals, so reordering enum constants changes
			// the numbers the native side receives.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					purchaseRespond(fProductID, fType.ordinal(),
							fstatus.ordinal());
				}
			});
		}

		@Override
		public void onPurchaseRespondWithGCSValidation(String fproductID,
				String ftoken, ePurchaseType fType, ePurchaseStatus fstatus) {
			String productID = fproductID;

			// Same substitution as the plain response: on cancel the ID stored by purchaseProduct
			// replaces the one reported.
			if (fstatus == ePurchaseStatus.PS_PURCHASE_CANCELED)
				productID = mCurrentProjProductID;

			mCurrentProjProductID = "";

			final String fProductID = productID;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					purchaseRespondWithGCSValidation(fProductID, ftoken,
							fType.ordinal(), fstatus.ordinal());
				}
			});
		}

		@Override
		public void onPurchaseRespondWithAdditionalInfoValidation(
				final String productID, final String purchaseData,
				final String purchaseDataSignature) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					purchaseRespondWithAdditionalInfoValidation(productID,
							purchaseData, purchaseDataSignature);
				}
			});
		}

		@Override
		public void onPurchaseConsumeComplete(final String productID) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					purchaseConsumeComplete(productID);
				}
			});
		}
	};

	/**
	 * Written by purchaseProduct, then read and reset by both purchase response callbacks.
	 */
	static private String mCurrentProjProductID = "";
	static private eValidationService mCurrentValidationService = eValidationService.VS_NONE;

	public BIAPListener getListener() {
		return mListener;
	}

	public eValidationService getCurrentValidationService() {
		return mCurrentValidationService;
	}
	
	public Cocos2dxActivity getGameActivity() {
		return (Cocos2dxActivity)Cocos2dxActivity.getContext();
	}

	static public void enableValidationService(int validationService) {
		Log.w("BAIP", "BIAP enableValidationService JAVA");
		// The argument is used as an index into the enum's constants, so a value outside 0 to
		// count minus one throws ArrayIndexOutOfBoundsException.
		BIAP.mCurrentValidationService = eValidationService.values()[validationService];
	}

	static public boolean isInited() {
		if (mInstance.mImplemetation != null)
			return mInstance.mImplemetation.isSetupFinished();

		return false;
	}

	static public void iniPurchaseServiceGooglePlay(String skey) {
		// Each call builds a new Google Play implementation from the given key and replaces the
		// reference held by the singleton.
		mInstance.mImplemetation = new BIAPGooglePlay(skey);
	}
		
	static public void purchaseProduct(String projProductID) {
		if (mInstance.mImplemetation != null) {
			// Stored before delegating, so the ID is already set when a cancel response arrives
			// for this request.
			BIAP.mCurrentProjProductID = projProductID;
			
			mInstance.mImplemetation.purchaseProduct(projProductID);
		}
	}

	static public void restoreProduct(String productID) {
		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.restoreProduct(productID);
		}
	}

	static public void restoreAllProducts() {
		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.restoreAllProducts();
		}
	}
	
	static public boolean restorePaymentQueueTransactions() {
		if (mInstance.mImplemetation != null)
			return mInstance.mImplemetation
					.restorePaymentQueueTransactions();
		return false;
	}

	static public String getPurchaseInfo(String projProductID) {
		if (mInstance.mImplemetation != null) {
			BIAPProductInfo info = mInstance.mImplemetation
					.getProductInfo(projProductID);
			if (info != null)
				return info.mProductID + "|" + info.mCurrencyCode + "|"
						+ info.mPrice + "|";
		}

		return "";
	}

	static public boolean handleActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (mInstance.mImplemetation != null) {
			return mInstance.mImplemetation.handleActivityResult(
					requestCode, resultCode, data);
		}

		return false;
	}

	static public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.w("BIAP", "BIAP onActivityResult");
		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.onActivityResult(requestCode,
					resultCode, data);
		}
	}

	static public void consumeTransaction(String productId) {
		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.consumeTransaction(productId);
		}
	}

	static public void setNeedCompleteProductId(String aProductId) {
		Log.d("BIAP", "BIAP::setNeedCompleteProductId aProductId="
				+ aProductId);

		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.setNeedCompleteProductId(aProductId);
		}
	}

	static public void destroyBIAP() {
		if (mInstance.mImplemetation != null) {
			mInstance.mImplemetation.cleanup();
		}
	}

	/**
	 * Implemented in native code; the listener calls these with ordinals of ePurchaseType and
	 * ePurchaseStatus.
	 */
	public static native void purchaseRespond(String productId, int type,
			int status);

	public static native void initRespond(boolean success);

	public static native void purchaseRespondWithGCSValidation(
			String productId, String token, int type, int status);

	public static native void purchaseRespondWithAdditionalInfoValidation(
			String productId, String signedData, String signature);

	public static native void purchaseConsumeComplete(String productId);

}
