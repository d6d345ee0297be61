/*
 * Shows full-screen interstitial ads in two styles: a default style built from server text, an
 * install link and a downloaded image, and a custom style assembled from a downloaded zip package
 * holding a JSON layout and its assets. Refresh receives the ad JSON and, on two background
 * handler threads, prepares the next ad of each style in the AD_NEXT slot of oldAds or newAds.
 * Show and ShowCustom move that ad to AD_ON_SCREEN and post its views to the root view on the UI
 * thread, and the hide paths clear the slot and decide whether the ad counts as used. Only one
 * style can be on screen at a time. Each slot array is guarded by synchronizing on itself, package
 * downloads by the static lock, and a stored preference flag controls whether cached JSON may be
 * replayed. Listener notifications are queued through GetAdSystem().AddCallback.
 */
package com.obvovel.adsystem;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Module handles interstitial ads shown within the game.
 * <p>
 * Exposes an API to show and hide interstitials.
 */
@Keep
public class ObvovelInterstitial extends Module
{
	private static final String TAG = "AdSystem: NI";

	/**
	 * Static, so every instance shares it; UpdateAdPackage and AdContentCustom.LoadWithLocale hold
	 * it, so only one package download or locale load runs at a time, and LoadWithLocale re-enters
	 * it when calling UpdateAdPackage.
	 */
	@NonNull
	private static final Object lock = new Object();

	/**
	 * Read by Show when the default layout is built, so SetButtonTexts only affects ads shown
	 * after the call.
	 */
	@NonNull
	private String buttonInstallText = "Install";

	@NonNull
	private String buttonNoThanksText = "No Thanks";

	/**
	 * Slot indices shared by oldAds and newAds: AD_ON_SCREEN holds the ad whose view is attached,
	 * AD_NEXT the prepared ad the next show call will use.
	 */
	private static final int AD_ON_SCREEN = 0; // oldAds
	private static final int AD_NEXT      = 1; // oldAds
	private static final int AD_COUNT     = 2;

	/**
	 * Default-style ads, indexed by AD_ON_SCREEN and AD_NEXT; every read-modify-write of the slots
	 * synchronizes on this array.
	 */
	@NonNull
	private final AdContentDefault[] oldAds = new AdContentDefault[AD_COUNT];

	/**
	 * Chosen once by API level; used to make custom-ad sprites translucent and custom-ad buttons
	 * invisible.
	 */
	@NonNull
	private final AlphaSetter alphaSetter = AlphaSetter.Create();

	/**
	 * Set by OnLanguageChanged; while true, Show refuses the default ad, and the next Refresh
	 * rebuilds it even if the feature id is unchanged, then resets the flag.
	 */
	private boolean languageChanged = false;

	/**
	 * Language passed to LoadWithLocale for custom ads; starts as "en" and is replaced only by
	 * OnLanguageChanged with a different value.
	 */
	@NonNull
	private String language;

	/**
	 * Custom-style ads with the same slot layout as oldAds, guarded by synchronizing on this
	 * array.
	 */
	@NonNull
	private final AdContentCustom[] newAds = new AdContentCustom[AD_COUNT];

	/**
	 * Must contain the languages entry, which the constructor asserts and LoadWithLocale casts to
	 * String.
	 */
	@NonNull
	private final Map<Integer, Object> parameters;
	/**
	 * Square whose side is the shorter screen side; every normalized custom-ad coordinate and text
	 * size is scaled against it, e.g. a 1080x1920 screen gives a 1080x1080 rect.
	 */
	@NonNull
	protected final Rect baseRect;

	/**
	 * Written by Refresh on its caller thread and read by the getters from any thread, hence
	 * volatile; 0 and -1 are used when the JSON lacks the fields.
	 */
	private volatile int installRewardCount = 0;
	private volatile int installRewardType = -1;

	/**
	 * May be null; every notification checks it before calling.
	 */
	@Nullable
	final IObvovelInterstitial listener;

	/**
	 * Buttons that could be pressed on interstitial.
	 */
	@Keep
	public enum EButton
	{
		/**
		 * NONE is passed when Hide or HideCustom is called from code rather than by a button
		 * press.
		 */
		NONE	(-1),
		INSTALL	(0),
		CLOSE	(1),
		LINK	(2);

		private final int value;
		EButton(int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}
	}

	/**
	 * Reason why interstitial was removed.
	 * <ul>
	 * <li>EXPIRED - Interstitial is no longer offered.
	 * <li>USED - Interstitial was pressed and intersial will be hidden.
	 * <li>LOAD_FAILED - Interstitial creation failed (fail to load image, ...).
	 * </ul>
	 */
	@Keep
	public enum ERemoveReason
	{
		/**
		 * Numeric values are exposed through asInt for callers that need them as integers.
		 */
		UNKNOWN			(0),
		USED			(1),
		EXPIRED			(2),
		LOAD_FAILED		(3),
		LANGUAGE_CHANGED(4);

		private final int value;
		ERemoveReason(int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}
	}

	@Keep
	public enum EInterstitialError
	{
		/**
		 * NONE means no error; NO_INTERNET_CONNECTION is reported when an install or link button
		 * is pressed offline.
		 */
		NONE					(-1),
		NO_INTERNET_CONNECTION	(0);

		private final int value;
		EInterstitialError(int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}
	}

	/**
	 * Listener which notifies about changes in interstitials status.
	 *
	 * @see ObvovelInterstitial
	 */
	@Keep
	public interface IObvovelInterstitial
	{
		/**
		 * Interstitial has been or is about to be shown.
		 *
		 * @see #Show()
		 */
		void OnObvovelInterstitialShow();

		/**
		 * Shown interstitial is being closed.
		 * <p>
		 * Any windows/views removed in OnObvovelInterstitialShow() could be added back at this point.
		 *
		 * @see #Hide()
		 */
		void OnObvovelInterstitialClose(@NonNull EButton button);

		/**
		 * Interstitial instance has been removed and Show() call would not succeed.
		 *
		 * @see #Hide()
		 */
		void OnObvovelInterstitialRemoved(@NonNull ERemoveReason reason);

		/**
		 * Interstitial instance reloaded and must be refreshed to get actual state.
		 * <p>
		 * It handles all interstitial removal/expiring cases.
		 *
		 * @see #GetImageLink()
		 * @see #GetInstallLink()
		 * @see #Show()
		 * @see #GetText()
		 * @see #GetInstallRewardCount()
		 * @see #GetInstallRewardType()
		 */
		void OnObvovelInterstitialReloaded();

		/**
		 * Shown interstitial ad button was clicked but its action failed.
		 * @see #Show()
		 */
		void OnObvovelInterstitialButtonWithError(@NonNull EButton button, @NonNull EInterstitialError error);

		/**
		 * Bitmap image, which is displayed on interstitial, was loaded and ready to use.
		 *
		 * @see #RequestImageBitmap()
		 */
		void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height);

		/**
		 * Scene should be prepared to show custom interstitial.
		 * <p>
		 * Any windows/views (e.g. keyboard) should be removed and audio should be muted.
		 *
		 * @see #ShowCustom()
		 */
		void OnObvovelInterstitialCustomShow();

		/**
		 * Interstitial instance has been removed and ShowCustom() call would not succeed.
		 *
		 * @see #ShowCustom()
		 */
		void OnObvovelInterstitialCustomRemoved(@NonNull ERemoveReason reason);

		/**
		 * Interstitial instance reloaded and must be refreshed to get actual state.
		 * <p>
		 * It handles all interstitial removal/expiring cases.
		 *
		 * @see #ShowCustom()
		 */
		void OnObvovelInterstitialCustomReloaded();

		/**
		 * Shown interstitial ad button was clicked but its action failed.
		 *
		 * @see #ShowCustom()
		 */
		void OnObvovelInterstitialCustomButtonWithError(@NonNull EButton button, @NonNull EInterstitialError error);

		/**
		 * Shown custom interstitial is being closed.
		 * <p>
		 * Any windows/views (e.g. keyboard) removed before could be added back and audio restored.
		 *
		 * @see #ShowCustom()
		 */
		void OnObvovelInterstitialCustomClose(@NonNull EButton button);
	}

	/**
	 * Interstitial module constructor.
	 *
	 * @param communicator - Communicator instance that handles inter-module communication
	 * @param listener - listener that notifies about ObvovelInterstitial state changes
	 * @param params - map of module params from parameters file
	 * @see Communicator
	 * @see IObvovelInterstitial
	 */
	@Keep
	public ObvovelInterstitial(@NonNull Communicator communicator, @Nullable IObvovelInterstitial listener, @NonNull Map<Integer, Object> params)
	{
		super(communicator, "ObvovelInterstitial");

		language = "en";

		// Fails with an assertion error when the languages parameter is missing, before any thread
		// is started.
		Assert.assertNotNull("Obvovel Interstitials languages wasn't set!", params.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

		// Threads are started before the handlers are created, because HandlerThread.getLooper
		// returns null for a thread that was never started.
		oldInterstitialsThread.start();
		newInterstitialsThread.start();

		oldInterstitialsHandler = new Handler(oldInterstitialsThread.getLooper());
		newInterstitialsHandler = new Handler(newInterstitialsThread.getLooper());

		// The slot loop below only restates the default nulls of the new arrays.
		this.parameters  = params;
		this.listener    = listener;
		for (int i = 0; i < AD_COUNT; ++i) {
			oldAds[i] = null;
			newAds[i] = null;
		}

		// Square base area using the shorter screen side
		DisplayMetrics displayMetrics = GetAdSystem().GetActivity().getResources().getDisplayMetrics();
		// baseRect takes the smaller dimension so the square fits either orientation, e.g.
		// 1920x1080 in landscape still gives 1080.
		int side = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
		baseRect = new Rect(0, 0, side, side);

		PostInit();
	}

	@Override
	@Keep
	public void Release()
	{
		// Quitting the loopers drops any Refresh or language work still queued on the two
		// background threads.
		super.Release();
		oldInterstitialsThread.quit();
		newInterstitialsThread.quit();
	}

	/**
	 * Shows interstitial with logo and install information.
	 *
	 * @return interstitial show call status, true - success, false - failure
	 * @see #OnObvovelInterstitialShow()
	 * @see #Hide()
	 * @see #OnObvovelInterstitialClose(EButton)
	 * @see #OnObvovelInterstitialCustomShow()
	 */
	@Keep
	public boolean Show()
	{
		// Returns false without side effects when there is no root view to attach to.
		@Nullable
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView == null) {
			return false;
		}

		// Default and custom ads are mutually exclusive: a custom ad on screen blocks this call,
		// as ShowCustom is blocked by a default ad.
		synchronized (newAds) {
			if (newAds[AD_ON_SCREEN] != null) {
				return false;
			}
		}

		synchronized (oldAds) {
			// Refuses when a language change is pending, an ad is already shown, nothing is
			// prepared, or the prepared ad was marked used and awaits a Refresh to clear
			// shouldCallbackReload.
			if (languageChanged || oldAds[AD_ON_SCREEN] != null || oldAds[AD_NEXT] == null || oldAds[AD_NEXT].shouldCallbackReload) {
				return false;
			}

			try {
				// The layout is built here on the caller thread from the current button texts; an
				// exception is logged and leaves both slots unchanged.
				oldAds[AD_NEXT].BuildLayout(buttonInstallText, buttonNoThanksText);
			} catch (Exception e) {
				if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
					Log.e(TAG, "Unable to build interstitial: " + e.getMessage());
				}
				return false;
			}

			// BuildLayout leaves layout null only if the root view vanished, in which case nothing
			// is moved on screen.
			if (oldAds[AD_NEXT].layout == null) {
				return false;
			}

			// Move next to on screen
			oldAds[AD_ON_SCREEN] = oldAds[AD_NEXT];
			// Kept for the post below, since a Hide before it runs clears the on-screen slot.
			final AdContentDefault shown = oldAds[AD_ON_SCREEN];

			// Add layout to scene
			rootView.post(new Runnable() {
				@UiThread
				@Override
				public void run() {
					// The layout is read when the post runs; RemoveOldStyleAdView nulls it on the
					// UI thread, so a hide posted earlier makes this a no-op.
					final RelativeLayout layout = shown.layout;
					if (layout == null) {
						return;
					}

					// Visibility is set before adding so the view appears at once;
					// bringChildToFront keeps it above game views already in the root.
					layout.setVisibility(View.VISIBLE);
					rootView.addView(layout);
					rootView.bringChildToFront(layout);
				}
			});

			// The show notification is queued in the same locked section that moved the ad, so the
			// return value and the callback agree.
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnObvovelInterstitialShow();
					}
				}
			});
		}

		return true;
	}

	/**
	 * Hides active interstitial view.
	 *
	 * @see #Show()
	 * @see #OnObvovelInterstitialRemoved(ERemoveReason)
	 * @see #HideCustom()
	 */
	@Keep
	public void Hide()
	{
		RemoveOldStyleAdView(EButton.NONE);
	}

	/**
	 * Shows new style interstitial with logo and install information.
	 *
	 * @return interstitial show call status, true - success, false - failure
	 * @see #Show()
	 * @see #OnObvovelInterstitialCustomShow()
	 * @see #HideCustom()
	 */
	@Keep
	public boolean ShowCustom()
	{
		@Nullable
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView == null) {
			return false;
		}

		// A default ad on screen blocks the custom ad, mirroring the check in Show.
		synchronized (oldAds) {
			if (oldAds[AD_ON_SCREEN] != null) {
				return false;
			}
		}

		synchronized (newAds) {
			// Besides the slot checks, localeData must be loaded; a failed LoadWithLocale leaves
			// it null so the ad cannot be shown.
			if (newAds[AD_ON_SCREEN] != null || newAds[AD_NEXT] == null || newAds[AD_NEXT].localeData == null || newAds[AD_NEXT].shouldCallbackReload) {
				return false;
			}

			try {
				// Builds the view tree from the locale JSON; frame ends up null when the Elements
				// array is empty.
				newAds[AD_NEXT].BuildCustomInterstitialView();
			} catch (Exception e) {
				if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
					Log.e(TAG, "Unable to build cutom interstitial: " + e.getMessage());
				}
				return false;
			}

			if (newAds[AD_NEXT].frame == null) {
				return false;
			}

			// Move next to on screen
			newAds[AD_ON_SCREEN] = newAds[AD_NEXT];

			// Add layout to scene
			rootView.post(new Runnable() {
				@UiThread
				@Override
				public void run() {
					// Entry animation: 250 ms fade from transparent while scaling up from half
					// size.
					Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setInterpolator(new AccelerateInterpolator());
					fadeIn.setDuration(250);

					// ScaleAnimation with float pivots uses absolute pixels, so the pivot is the
					// centre of baseRect, e.g. (540, 540) for a 1080 square.
					Animation scaleIn = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, baseRect.width() / 2, baseRect.height() / 2);
					scaleIn.setInterpolator(new AccelerateInterpolator());
					scaleIn.setDuration(250);

					AnimationSet inset = new AnimationSet(true);
					inset.addAnimation(fadeIn);
					inset.addAnimation(scaleIn);

					// Listener methods are empty; the show notification is already queued
					// separately.
					inset.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation) {}

						@Override
						public void onAnimationEnd(Animation animation) {}

						@Override
						public void onAnimationRepeat(Animation animation) {}
					});

					// The frame is looked up when the post runs, after the slot was filled by this
					// call.
					final RelativeLayout frame = newAds[AD_ON_SCREEN].frame;
					if (frame == null) {
						return;
					}

					// The animation is started before the view is attached so its first frame
					// already draws at half size and zero alpha.
					frame.startAnimation(inset);
					frame.setVisibility(View.VISIBLE);
					rootView.addView(frame);
					rootView.bringChildToFront(frame);
				}
			});

			// OnObvovelInterstitialCustomShow is queued immediately, not after the entry animation
			// ends.
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnObvovelInterstitialCustomShow();
					}
				}
			});

			return true;
		}
	}

	/**
	 * Hides active interstitial view.
	 *
	 * @see #OnObvovelInterstitialCustomRemoved(ERemoveReason)
	 * @see #Show()
	 */
	@Keep
	public void HideCustom()
	{
		RemoveNewStyleAdView(EButton.NONE);
	}

	/**
	 * Returns coins reward count for app setup or install.
	 *
	 * @return coins count
	 */
	@Keep
	public int GetInstallRewardCount()
	{
		return installRewardCount;
	}

	/**
	 * Returns coins reward type for app setup or install.
	 *
	 * @return reward type
	 */
	@Keep
	public int GetInstallRewardType()
	{
		return installRewardType;
	}

	/**
	 * Returns URL address of interstitial logo image.
	 *
	 * @return URL address of interstitial image
	 */
	@Keep
	public String GetImageLink()
	{
		if (oldAds[AD_NEXT] == null) {
			return null;
		}

		return oldAds[AD_NEXT].interstitialImageLink;
	}

	/**
	 * Returns URL address of app install or live page.
	 *
	 * @return URL address of app install or live page
	 */
	@Keep
	public String GetInstallLink()
	{
		if (oldAds[AD_NEXT] == null) {
			return null;
		}

		return oldAds[AD_NEXT].interstitialInstallLink.toString();
	}

	/**
	 * Returns interstitial message.
	 *
	 * @return interstitial message
	 */
	@Keep
	public String GetText()
	{
		if (oldAds[AD_NEXT] == null) {
			return null;
		}

		return oldAds[AD_NEXT].interstitialText;
	}

	/**
	 * Requests interstitial logo as bitmap image.
	 *
	 * @see #OnObvovelInterstitialImageBitmapReady(Bitmap, int, int)
	 */
	@Keep
	public void RequestImageBitmap()
	{
		if (oldAds[AD_NEXT] == null) {
			GetAdSystem().AddCallback(new Runnable()
			{
				@Override
				public void run()
				{
					if (listener != null) {
						listener.OnObvovelInterstitialImageBitmapReady(null, 0, 0);
					}
				}
			});

			return;
		}

		Bitmap  bitmap  = oldAds[AD_NEXT].bitmap;
		Matrix	flip	= new Matrix();
		flip.preScale(1.0f, -1.0f);
		final Bitmap turnedBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);
		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null) {
					listener.OnObvovelInterstitialImageBitmapReady(turnedBmp, turnedBmp.getWidth(), turnedBmp.getHeight());
				}
			}
		});
	}

	/**
	 * Sets text for the interstitial view buttons.
	 *
	 * @param install text for button with install link
	 * @param noThanks text for button without install link
	 */
	@Keep
	public void SetButtonTexts(@Nullable String install, @Nullable String noThanks)
	{
		buttonInstallText = install == null ? "Install" : install;
		buttonNoThanksText = noThanks == null ? "No Thanks" : noThanks;
	}

	private void RemoveOldStyleAdView(@NonNull final EButton button)
	{
		// shouldRemoveOld becomes true when the ad counts as used; shouldRemoveNew then spreads
		// that to the prepared custom ad.
		boolean	shouldRemoveOld = false;
		boolean	shouldRemoveNew = false;

		synchronized (oldAds) {
			// Nothing is on screen: no view change and no callbacks.
			if (oldAds[AD_ON_SCREEN] == null) {
				return;
			}

			// Drop current ad
			if (!ShouldRefreshFromCache() && (oldAds[AD_NEXT] == null || oldAds[AD_ON_SCREEN].interstitialId == oldAds[AD_NEXT].interstitialId)) {
				// Used means the cache-replay flag is off (the install button clears it first) and
				// there is no different prepared ad, e.g. shown id 7 with next id 7 after Install;
				// after Close the flag usually stays on, so the ad remains reusable.
				shouldRemoveOld = true;
			}

			// The prepared ad's reload flag mirrors the outcome, so Show refuses a used ad until
			// Refresh clears the flag and sends OnObvovelInterstitialReloaded.
			if (oldAds[AD_NEXT] != null) {
				oldAds[AD_NEXT].shouldCallbackReload = shouldRemoveOld;
			}
			// The ad is captured before its slot is cleared so the posted removal still reaches
			// its layout.
			final AdContentDefault ad = oldAds[AD_ON_SCREEN];
			oldAds[AD_ON_SCREEN] = null;

			// Remove layout from scene
			final RelativeLayout rootView = GetAdSystem().GetRootView();
			// Without a root view the slot is still cleared but the layout stays referenced by the
			// captured ad.
			if (rootView != null) {
				rootView.post(new Runnable() {
					@Override
					public void run() {
						// Removal runs on the UI thread, and layout is nulled there so a pending
						// show post sees null and skips adding it.
						rootView.removeView(ad.layout);
						ad.layout = null;
					}
				});
			}
		}

		synchronized (newAds) {
			// Lock order is oldAds then newAds here, and newAds then oldAds in
			// RemoveNewStyleAdView.
			if (shouldRemoveOld && newAds[AD_NEXT] != null) {
				shouldRemoveNew = true;
			}

			if (shouldRemoveNew) {
				newAds[AD_NEXT].shouldCallbackReload = true;
			}
		}

		// Final copies let the callback read values settled inside the locked sections.
		final boolean shouldRemoveOldCopy = shouldRemoveOld;
		final boolean shouldRemoveNewCopy = shouldRemoveNew;
		GetAdSystem().AddCallback(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					// The close notification comes first, followed by any removals for either
					// style.
					listener.OnObvovelInterstitialClose(button);

					if (shouldRemoveOldCopy) {
						listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
					}

					if (shouldRemoveNewCopy) {
						listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
					}
				}
			}
		});
	}

	private void RemoveNewStyleAdView(@NonNull final EButton button)
	{
		// Captured under the lock because the slot is cleared later, only when the exit animation
		// finishes.
		final RelativeLayout layout;

		boolean	shouldRemoveNew = false;
		boolean	shouldRemoveOld = false;
		synchronized (newAds) {
			if (newAds[AD_ON_SCREEN] == null) {
				return;
			}

			// The on-screen slot stays filled until the fade ends, so ShowCustom and Show keep
			// refusing during the animation.
			layout = newAds[AD_ON_SCREEN].frame;

			// Same rule as the default style but comparing package hashes, e.g. both "NO_HASH"
			// counts as the same package.
			if (!ShouldRefreshFromCache() && (newAds[AD_NEXT] == null || newAds[AD_ON_SCREEN].interstitialHash.compareTo(newAds[AD_NEXT].interstitialHash) == 0)) {
				shouldRemoveNew = true;
			}

			if (newAds[AD_NEXT] != null) {
				newAds[AD_NEXT].shouldCallbackReload = shouldRemoveNew;
			}
		}

		// Here newAds is locked first and released before oldAds is locked, so the two locks are
		// never held together.
		synchronized (oldAds) {
			if (shouldRemoveNew && oldAds[AD_NEXT] != null) {
				shouldRemoveOld = true;
			}

			if (shouldRemoveOld) {
				oldAds[AD_NEXT].shouldCallbackReload = true;
			}
		}

		final boolean shouldRemoveOldCopy = shouldRemoveOld;
		final boolean shouldRemoveNewCopy = shouldRemoveNew;
		// Removal notifications are queued now; the close notification waits for the exit
		// animation.
		GetAdSystem().AddCallback(new Runnable()
		{
			@Override
			public void run() {
				if (listener == null) {
					return;
				}

				if (shouldRemoveNewCopy) {
					listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.USED);
				}

				if (shouldRemoveOldCopy) {
					listener.OnObvovelInterstitialRemoved(ERemoveReason.USED);
				}
			}
		});

		// A frame that already has an animation is treated as being faded out by an earlier call,
		// so a second hide does not restart it.
		if (layout == null || layout.getAnimation() != null) {
			return;
		}

		// Without a root view the animation is never started, so the on-screen slot is not cleared
		// by this call.
		final RelativeLayout rootView = GetAdSystem().GetRootView();
		if (rootView == null) {
			return;
		}

		// Exit animation mirrors the entry: 250 ms fade to transparent while shrinking to half
		// size around the baseRect centre.
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new DecelerateInterpolator());
		fadeOut.setDuration(250);

		Animation scaleOut = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f, baseRect.width() / 2, baseRect.height() / 2);
		scaleOut.setInterpolator(new DecelerateInterpolator());
		scaleOut.setDuration(250);

		final AnimationSet outset = new AnimationSet(true);
		outset.addAnimation(fadeOut);
		outset.addAnimation(scaleOut);

		outset.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// The view is detached in a later UI-thread post, after the animation callback
				// returns.
				rootView.post(new Runnable()
				{
					@UiThread
					@Override
					public void run()
					{
						rootView.removeView(layout);
					}
				});

				// Clearing the slot here is what allows the next ShowCustom or Show to succeed.
				synchronized (newAds) {
					newAds[AD_ON_SCREEN] = null;
				}

				// OnObvovelInterstitialCustomClose is sent only after the fade-out, carrying the
				// button that started the hide.
				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.OnObvovelInterstitialCustomClose(button);
						}
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		// Views may only be animated on the UI thread, and this method can run from a click
		// handler or from Hide.
		rootView.post(new Runnable() {
			@UiThread
			@Override
			public void run() {
				layout.startAnimation(outset);
			}
		});
	}

	/**
	 * Downloads a zip package into cacheDir + cacheSubDirectory unless a marker file "<hash>.hash"
	 * already exists there, e.g. hash "h1" and "base/" give ".../base/h1.hash"; cacheDir is
	 * expected to end with a separator. Returns true when the files are present.
	 */
	private boolean UpdateAdPackage(@NonNull final URL packageUrl, @NonNull final String cacheDir, @NonNull final String cacheSubDirectory, @NonNull final String cachePackageHash)
	{
		synchronized (lock)
		{
			// The hash names the marker, so a changed hash downloads again while the same hash
			// reuses the cached files.
			final String cacheHashFileName = cachePackageHash + ".hash";
			if ((new File(cacheDir + cacheSubDirectory + cacheHashFileName)).exists()) {
				return true;
			}

			InputStream stream = null;
			try {
				// Opening the stream performs the network request on the calling background
				// thread; any exception here or below is logged and returns false.
				stream = packageUrl.openConnection().getInputStream();
				if (stream == null) {
					return false;
				}

				// Every file in the subdirectory, including an older marker, is deleted before
				// unpacking so old assets do not mix with the new package.
				File subPathFile = new File(cacheDir + cacheSubDirectory);
				subPathFile.mkdirs();
				File[] files = subPathFile.listFiles();
				for (File f : files) {
					f.delete();
				}

				// A failed unpack returns before the marker is written, so the next call downloads
				// again.
				if (!unpackZip(cacheDir + cacheSubDirectory, stream)) {
					return false;
				}

				// Writes an empty file; only its existence matters to the check at the top.
				OutputStream hashStream = new BufferedOutputStream(new FileOutputStream(cacheDir + cacheSubDirectory + cacheHashFileName));
				hashStream.flush();
				hashStream.close();

				return true;
			} catch (Exception e) {
				if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
					Log.w(TAG, "Unable to download custom add: " + e.getMessage());
				}
				return false;
			}
		}
	}

	/**
	 * Looks for a package asset in the locale folder first and then in "base/", e.g. package
	 * "promo", locale "de", file "bg.png" tries promo/de/bg.png then promo/base/bg.png; returns
	 * null when neither exists.
	 */
	@CheckResult
	@Nullable
	private File GetFile(@NonNull String packageName, @NonNull String fileName, @NonNull String localeName)
	{
		File file = new File(getCacheDir(), packageName + "/" + localeName + "/" + fileName);
		if (file.exists()) {
			return file;
		}

		file = new File(getCacheDir(), packageName + "/" + "base/" + fileName);
		if (file.exists()) {
			return file;
		}

		if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
			Log.w(TAG, "Could not locate file(" + fileName + ")");
		}

		return null;
	}

	@CheckResult
	private static boolean HasJSONArrayValue(@NonNull JSONArray array, @NonNull String value)
	{
		for (int i = 0; i < array.length(); ++i) {
			// Case-insensitive match; non-string entries are compared by their string form.
			if (array.optString(i, "").compareToIgnoreCase(value) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the whole file as UTF-8 and parses it as a JSON object, returning null on a read or
	 * parse failure.
	 */
	@CheckResult
	@Nullable
	private static JSONObject parseJSONData(@NonNull String directory, @NonNull String filename)
	{
		FileInputStream stream;
		byte[]			data;
		try {
			// Open the file for reading and read it into a String
			stream = new FileInputStream(directory + filename);
			// The buffer is sized from available(), and one read is expected to fill it.
			data = new byte[stream.available()];
			stream.read(data);
			stream.close();

			return new JSONObject(new String(data, "UTF-8"));
		} catch (IOException e) {
			return null;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Root of all package folders: the external cache when available, otherwise internal cache,
	 * plus a fixed subfolder.
	 */
	File getCacheDir()
	{
		File externalCacheDir = GetAdSystem().GetActivity().getExternalCacheDir();
		if (externalCacheDir == null)
		{
			externalCacheDir = GetAdSystem().GetActivity().getCacheDir();
		}
		return new File(externalCacheDir, "ObvovelInterstitials");
	}

	/**
	 * Writes each file entry of the zip directly into path, returning false on any IOException.
	 */
	private boolean unpackZip(@NonNull String path, @NonNull InputStream zipStream)
	{
		try {
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream));
			ZipEntry ze;
			final int buffer_size = 1024;
			byte[] buffer = new byte[buffer_size];
			int count;

			// Directory entries are skipped; their files arrive as separate entries.
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					continue;
				}

				String name = ze.getName();
				// Folder prefixes are dropped, so "images/bg.png" is written as path + "bg.png",
				// and entries with equal file names overwrite each other.
				name = name.substring(name.lastIndexOf("/") + 1);
				FileOutputStream fout = new FileOutputStream(path + name);

				// Copies in 1024-byte chunks until the entry ends.
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				zis.closeEntry();
			}

			zis.close();

			return true;
		} catch (IOException e) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
				Log.w(TAG, "Unable to unzip file: " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * A scale of -1 mirrors an axis; createBitmap with the matrix returns a new bitmap and
	 * filtering is on.
	 */
	@CheckResult
	@NonNull
	private static Bitmap FlipImage(@NonNull Bitmap src, boolean flipX, boolean flipY)
	{
		Matrix matrix = new Matrix();

		float scaleX = flipX ? -1.0f : 1.0f;
		float scaleY = flipY ? -1.0f : 1.0f;
		matrix.preScale(scaleX, scaleY);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Builds an ARGB int from "R", "G", "B", "A" keys; each missing component is 0, so an object
	 * without "A" yields a fully transparent colour.
	 */
	@CheckResult
	private static int GetColor(@NonNull JSONObject obj)
	{
		int r = obj.optInt("R", 0);
		int g = obj.optInt("G", 0);
		int b = obj.optInt("B", 0);
		int a = obj.optInt("A", 0);

		return Color.argb(a, r, g, b);
	}

	/**
	 * Each style has its own background thread, so a slow package download for custom ads does not
	 * delay default-ad updates.
	 */
	private final HandlerThread oldInterstitialsThread = new HandlerThread("oldInterstitialsThread", Process.THREAD_PRIORITY_BACKGROUND);
	private Handler oldInterstitialsHandler;
	private final HandlerThread newInterstitialsThread = new HandlerThread("newInterstitialsThread", Process.THREAD_PRIORITY_BACKGROUND);
	private Handler newInterstitialsHandler;

	/**
	 * Persists whether RefreshFromCache may replay cached JSON; Refresh sets it true and the
	 * install buttons set it false.
	 */
	private void SetRefreshFromCache(boolean shouldRefreshFromCache) {
		synchronized (this) {
			SharedPreferences.Editor preferencesEditor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
			// apply updates the in-memory preferences at once, so ShouldRefreshFromCache reads the
			// new value right after this call.
			preferencesEditor.putBoolean("ObvovelInterstitialsShouldLoad", shouldRefreshFromCache);
			preferencesEditor.apply();
		}
	}

	/**
	 * Defaults to false when the value was never stored, so cached data is not replayed until one
	 * Refresh has run.
	 */
	@CheckResult
	private boolean ShouldRefreshFromCache() {
		return GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("ObvovelInterstitialsShouldLoad", false);
	}

	@Override
	protected void Refresh(final int id, @NonNull final JSONObject json)
	{
		// Live refreshes (id > 0) are skipped while the app lacks focus; cached replays use id 0
		// and pass.
		if (!Communicator().HasFocus() && id > 0) {
			return;
		}

		// Receiving a refresh re-enables cache replay even if an install had disabled it.
		SetRefreshFromCache(true);

		// Reward values are updated on the caller thread, before either background task runs.
		installRewardCount = json.optInt("FeatureReward", 0);
		installRewardType = json.optInt("FeatureRewardType", -1);

		// Default ad update: downloads the image on the old-style thread and replaces AD_NEXT when
		// the offer changed.
		oldInterstitialsHandler.post(new Runnable() {
			@Override
			public void run() {
				// A FeatureID of 0 or a missing one means no default offer.
				final int adId = json.optInt("FeatureID", 0);
				boolean hadAd = false;
				boolean id_the_same = false;
				boolean shouldCallbackReload = false;
				// The reload flag is read and cleared together under the lock so a used ad is
				// reported as reloaded only once.
				synchronized (oldAds) {
					if (oldAds[AD_NEXT] != null) {
						hadAd = true;
						id_the_same = oldAds[AD_NEXT].interstitialId == adId;
						shouldCallbackReload = oldAds[AD_NEXT].shouldCallbackReload;
						oldAds[AD_NEXT].shouldCallbackReload = false;
					}
				}

				// Rebuild when a language change is pending, nothing was prepared, or the id
				// differs; otherwise the existing prepared ad is kept.
				if (languageChanged || !hadAd || !id_the_same) {
					languageChanged = false;

					// Create a new one.
					if (adId != 0) {
						// Image() downloads and decodes synchronously on this thread; Build
						// returns null when any field, including the bitmap, is missing.
						AdContentDefault ad = new AdContentDefault.Factory()
								.ObvovelInterstitial(ObvovelInterstitial.this)
								.Id(adId)
								.Text(json.optString("FeatureText"))
								.InstallLink(Uri.parse(json.optString("FeatureLink", "")))
								.Image(json.optString("FeatureImage"))
								.Build();
						// On a failed build the previous prepared ad stays in place, though its
						// reload flag has already been cleared.
						if (ad == null) {
							return;
						}

						synchronized (oldAds) {
							// The callback is queued while the slot is still locked, so the
							// listener can only see the new ad.
							oldAds[AD_NEXT] = ad;
							GetAdSystem().AddCallback(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.OnObvovelInterstitialReloaded();
									}
								}
							});
						}
					}
					else if (hadAd) {
						synchronized (oldAds) {
							// Offer withdrawn: the prepared ad is dropped and reported as expired;
							// with no previous ad nothing is reported.
							oldAds[AD_NEXT] = null;
						}
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.OnObvovelInterstitialRemoved(ERemoveReason.EXPIRED);
								}
							}
						});
					}
				} else if (shouldCallbackReload) {
					// Same ad that had been marked used: clearing its flag above makes it showable
					// again, and the listener is told to re-query.
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.OnObvovelInterstitialReloaded();
							}
						}
					});
				}
			}
		});

		newInterstitialsHandler.post(new Runnable() {
			@Override
			public void run()
			{
				// The package URL; a missing "AdPkg" means no custom offer.
				final String adPackage = json.optString("AdPkg", null);

				boolean 	hadAd		= false;
				boolean		adLink		= false;
				boolean		shouldCallbackReload = false;

				// hadAd counts only a prepared ad whose locale data loaded; adLink compares the
				// package URL ignoring case.
				synchronized (newAds)
				{
					if (newAds[AD_NEXT] != null) {
						hadAd = newAds[AD_NEXT].localeData != null;
						adLink = adPackage != null && adPackage.equalsIgnoreCase(newAds[AD_NEXT].interstitialLink.toString());
						shouldCallbackReload = newAds[AD_NEXT].shouldCallbackReload;
						newAds[AD_NEXT].shouldCallbackReload = false;
					}
				}

				// The same package already loaded needs no download; only a previously used ad
				// triggers a reload notification.
				if (hadAd && adLink) {
					if (shouldCallbackReload) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.OnObvovelInterstitialCustomReloaded();
								}
							}
						});
					}
					return;
				}

				if (adPackage != null) {
					// Create a new one.
					final URL newAdPackageLink;
					try {
						// A malformed package URL leaves the current prepared ad untouched and
						// sends nothing.
						newAdPackageLink = new URL(adPackage);
					} catch (MalformedURLException e) {
						return;
					}

					// A missing "AdPkgMD5" becomes "NO_HASH", so such packages share one marker
					// name per folder.
					final AdContentCustom adContent = new AdContentCustom.Factory()
							.ObvovelInterstitial(ObvovelInterstitial.this)
							.Link(newAdPackageLink)
							.InstallLink(Uri.parse(json.optString("FeatureLink")))
							.Hash(json.optString("AdPkgMD5", "NO_HASH"))
							.Build();

					if (adContent == null) {
						return;
					}

					// Downloads and unpacks the base and locale packages on this thread, which can
					// take a while.
					boolean success = adContent.LoadWithLocale(language, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES));

					synchronized (newAds) {
						// The ad is stored even when loading failed; its null localeData makes
						// ShowCustom refuse it and the next Refresh try again.
						newAds[AD_NEXT] = adContent;
					}

					// Success sends CustomReloaded; failure sends CustomRemoved(LOAD_FAILED).
					if (success) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.OnObvovelInterstitialCustomReloaded();
								}
							}
						});
					} else {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LOAD_FAILED);
								}
							}
						});
					}
				} else if (hadAd) {
					// Remove the current one.
					synchronized (newAds) {
						// Offer withdrawn: the loaded custom ad is dropped and reported as
						// expired.
						newAds[AD_NEXT] = null;
					}
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.EXPIRED);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Replays stored JSON through Refresh with id 0 only while the replay flag is set, i.e. not
	 * after an install press until a live Refresh arrives.
	 */
	@Override
	protected void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime)
	{
		if (ShouldRefreshFromCache()) {
			Refresh(0, data);
		}
	}

	@Override
	protected void OnLanguageChanged(@NonNull final String newLanguage)
	{
		// An unchanged language does nothing.
		if (newLanguage.compareTo(language) == 0) {
			return;
		}

		// The language is stored even when the flag below stops the reload, so later loads use it.
		language = newLanguage;

		// When cache replay is disabled the current ads are left as they are.
		if (!ShouldRefreshFromCache()) {
			return;
		}

		// Blocks Show for the default ad until the next Refresh rebuilds it.
		languageChanged = true;

		// The default ad is reported removed immediately; it becomes available again only through
		// the next Refresh.
		GetAdSystem().AddCallback(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.OnObvovelInterstitialRemoved(ERemoveReason.LANGUAGE_CHANGED);
				}
			}
		});

		// The custom ad is reloaded on its own thread, after any Refresh work queued there
		// earlier.
		newInterstitialsHandler.post(new Runnable() {
			@Override
			@WorkerThread
			public void run() {
				// The newAds lock is held for the whole reload, so slot changes from other threads
				// wait until it finishes.
				synchronized (newAds) {
					if (newAds[AD_NEXT] == null) {
						return;
					}

					// Removal is reported before reloading; LoadWithLocale clears localeData
					// first, so a failed reload leaves the ad unshowable and no reload
					// notification follows.
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.OnObvovelInterstitialCustomRemoved(ERemoveReason.LANGUAGE_CHANGED);
							}
						}
					});

					if (!newAds[AD_NEXT].LoadWithLocale(newLanguage, (String) parameters.get(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES))) {
						return;
					}

					// Cleared so the reloaded ad is showable again even if it had been marked
					// used.
					newAds[AD_NEXT].shouldCallbackReload = false;
				}

				// Reached only after a successful reload.
				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.OnObvovelInterstitialCustomReloaded();
						}
					}
				});
			}
		});
	}


	/**
	 * Sets a view's opacity: View.setAlpha on API 11 and later, otherwise a held animation.
	 */
	private static abstract class AlphaSetter
	{
		@CheckResult
		@NonNull
		public static AlphaSetter Create()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				return new HoneycombAlphaSetter();
			}

			return new BaseAlphaSetter();

		}

		/**
		 * value ranges from 0 (transparent) to 1 (opaque).
		 */
		public abstract void SetAlpha(@NonNull View view, @FloatRange(from = 0.0, to = 1.0) float value);

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private static class HoneycombAlphaSetter extends AlphaSetter
		{
			private HoneycombAlphaSetter() {

			}

			@Override
			public void SetAlpha(@NonNull View view, float value) {
				view.setAlpha(value);
			}
		}

		private static class BaseAlphaSetter extends AlphaSetter
		{
			private BaseAlphaSetter() {

			}

			@Override
			public void SetAlpha(@NonNull View view, float value) {
				// A zero-length AlphaAnimation with fillAfter keeps the view drawn at the given
				// alpha after it ends.
				AlphaAnimation alpha = new AlphaAnimation(value, value);
				alpha.setStartTime(0);
				alpha.setDuration(0);
				alpha.setFillAfter(true);
				view.startAnimation(alpha);
			}
		}
	}

	/**
	 * Prepared default-style ad: server fields plus the downloaded bitmap, with the layout built
	 * at show time.
	 */
	private static class AdContentDefault
	{
		private final int interstitialId;
		@NonNull
		private final String interstitialText;
		@NonNull
		private final Uri interstitialInstallLink;
		@NonNull
		private final String interstitialImageLink;
		@NonNull
		private final Bitmap bitmap;
		@NonNull
		private final ObvovelInterstitial ni;

		/**
		 * Set by BuildLayout and nulled on the UI thread when the ad view is removed.
		 */
		@Nullable
		private RelativeLayout layout = null;
		/**
		 * True once the ad counted as used; Show refuses the ad until Refresh clears it.
		 */
		private boolean shouldCallbackReload = false;

		private AdContentDefault(int feature_id, @NonNull String feature_text, @NonNull Uri feature_instal_link, @NonNull String feature_image_link, @NonNull Bitmap feature_bitmap,
								 @NonNull ObvovelInterstitial ni)
		{
			this.interstitialId = feature_id;
			this.interstitialText = feature_text;
			this.interstitialInstallLink = feature_instal_link;
			this.interstitialImageLink = feature_image_link;
			this.bitmap = feature_bitmap;
			this.ni = ni;
		}

		/**
		 * Builds a full-screen black layout holding the image, the text and two buttons, arranged
		 * by the root view's measured orientation; returns false only when there is no root view.
		 */
		public boolean BuildLayout(@NonNull String installText, @NonNull String noThanksText)
		{
			final Activity activity = ni.GetAdSystem().GetActivity();
			final RelativeLayout rootView = ni.GetAdSystem().GetRootView();

			if (rootView == null) {
				return false;
			}

			boolean isPortrait = false;
			{
				// If widthPixels are "smaller" than heightPixels, then portrait mode used
				if (rootView.getMeasuredWidth() < rootView.getMeasuredHeight()) {
					isPortrait = true;
				}
			}

			// Sized to the root's measured size, so the root must already be laid out for the
			// overlay to cover it.
			layout = new RelativeLayout(activity);
			layout.setLayoutParams(new RelativeLayout.LayoutParams(rootView.getMeasuredWidth(), rootView.getMeasuredHeight()));
			layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

			// Full-size filler view behind the content
			TextView background = new TextView(activity);
			background.setText(" ");
			background.setGravity(Gravity.CENTER);
			layout.addView(background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			// Portrait stacks image, text and buttons vertically; landscape puts the image left of
			// a text-and-buttons column.
			LinearLayout group = new LinearLayout(activity);
			group.setGravity(Gravity.CENTER);
			group.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			group.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			Button buttonSkip = new Button(activity);
			buttonSkip.setText(noThanksText);
			// Each button is a third of the shorter side, e.g. 360 px on a 1080x1920 portrait root
			// or a 1920x1080 landscape root.
			buttonSkip.setWidth(isPortrait ? rootView.getWidth() / 3 : rootView.getHeight() / 3);
			// No Thanks hides the ad with CLOSE; with the replay flag usually set, the ad is not
			// counted as used.
			buttonSkip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ni.RemoveOldStyleAdView(EButton.CLOSE);
				}
			});

			Button buttonInstall = new Button(activity);
			buttonInstall.setText(installText);
			buttonInstall.setWidth(isPortrait ? rootView.getWidth() / 3 : rootView.getHeight() / 3);
			buttonInstall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline presses only report NO_INTERNET_CONNECTION and keep the ad on
					// screen.
					if (Utils.IsInternetAvailable(activity)) {
						// The flag is cleared before the hide so RemoveOldStyleAdView sees it off
						// and marks the ad used.
						ni.SetRefreshFromCache(false);
						ni.RemoveOldStyleAdView(EButton.INSTALL);
						// The link opens after the hide call; a missing handler for the URI is
						// only logged.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallLink);
							activity.startActivity(intent);
						} catch (ActivityNotFoundException exception) {
							if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
								Log.w(TAG, "Unable to open install link: " + exception.getMessage());
							}
						}
					} else {
						ni.GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (ni.listener != null) {
									ni.listener.OnObvovelInterstitialButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
								}
							}
						});
					}
				}
			});

			LinearLayout buttonGroup = new LinearLayout(activity);
			buttonGroup.addView(buttonInstall);
			buttonGroup.addView(buttonSkip);
			buttonGroup.setGravity(Gravity.CENTER);
			// Spacing uses a thirteenth of the root height, e.g. 147 px for a height of 1920.
			buttonGroup.setPadding(0, (int) rootView.getHeight() / 13, 0, 0);

			TextView header = new TextView(activity);
			header.setText(interstitialText);
			header.setGravity(Gravity.CENTER);
			// Side padding is a tenth of the width, e.g. 108 px on a 1080-wide root.
			header.setPadding((int) rootView.getWidth() / 10, (int) rootView.getHeight() / 13, (int) rootView.getWidth() / 10, 0);

			// A thirteenth of the longer side, e.g. 147 px for 1080x1920 in either orientation; it
			// pads the image toward the text and sets the rounding size.
			final int margin = isPortrait ? (int) rootView.getHeight() / 13 : (int) rootView.getWidth() / 13;

			ImageView image = new ImageView(activity);
			image.setPadding(isPortrait ? 0 : margin, isPortrait ? margin : 0, 0, 0);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// margin * 4, e.g. 588 px, is passed for both size arguments of
			// Utils.GetRoundedCornerBitmap.
			image.setImageBitmap(Utils.GetRoundedCornerBitmap(bitmap, margin * 4, margin * 4));

			if (isPortrait) {
				group.addView(image);
				group.addView(header);
				group.addView(buttonGroup);
			} else {
				LinearLayout rightGroup = new LinearLayout(activity);
				rightGroup.setGravity(Gravity.CENTER);
				rightGroup.setOrientation(LinearLayout.VERTICAL);
				rightGroup.addView(header);
				rightGroup.addView(buttonGroup);

				group.addView(image);
				group.addView(rightGroup);
			}

			layout.addView(group);

			return true;
		}

		/**
		 * Collects the ad fields; Build yields an AdContentDefault only when every field,
		 * including the downloaded bitmap, is present.
		 */
		static class Factory
		{
			@Nullable
			private ObvovelInterstitial ni = null;
			@Nullable
			private Integer id = 0;
			@Nullable
			private String text = null;
			@Nullable
			private Uri installLink = null;
			@Nullable
			private String imageLink = null;
			@Nullable
			private Bitmap bitmap = null;

			Factory ObvovelInterstitial(@NonNull final ObvovelInterstitial obvovelInterstitial)
			{
				this.ni = obvovelInterstitial;
				return this;
			}

			Factory Id(final int feature_id)
			{
				this.id = feature_id;
				return this;
			}

			Factory Text(@Nullable final String feature_text)
			{
				this.text = feature_text;
				return this;
			}

			Factory InstallLink(@Nullable final Uri feature_install_link)
			{
				this.installLink = feature_install_link;
				return this;
			}

			/**
			 * Stores the link and, when it is non-null, downloads and decodes the image
			 * synchronously on the calling thread.
			 */
			Factory Image(@Nullable final String feature_image_uri)
			{
				imageLink = feature_image_uri;

				if (imageLink == null) {
					return this;
				}

				try {
					URL url = new URL(imageLink);
					URLConnection con = url.openConnection();
					con.setUseCaches(true);
					// The Cache-Control header allows a cached response only if it is not stale at
					// all.
					con.addRequestProperty("Cache-Control", "max-stale=" + 0);

					bitmap = BitmapFactory.decodeStream(con.getInputStream());
				} catch (Exception e) {
					// Failures are logged regardless of log level and leave bitmap null, which
					// makes Build return null.
					Log.w(TAG, "Unable to load image: " + e.getMessage());
				}

				return this;
			}

			@CheckResult
			@Nullable
			AdContentDefault Build()
			{
				if (id == null) {
					return null;
				}

				if (text == null) {
					return null;
				}

				if (installLink == null) {
					return null;
				}

				if (imageLink == null) {
					return null;
				}

				if (bitmap == null) {
					return null;
				}

				if (ni == null) {
					return null;
				}

				return new AdContentDefault(id, text, installLink, imageLink, bitmap, ni);
			}
		}
	}

	/**
	 * Prepared custom-style ad: package URL, install URI and hash, plus the locale data and view
	 * tree built from the unpacked package.
	 */
	private static class AdContentCustom
	{
		@NonNull
		private final ObvovelInterstitial ni;
		@NonNull
		private final URL interstitialLink;
		@NonNull
		private final Uri interstitialInstallUri;
		@NonNull
		private final String interstitialHash;
		@NonNull
		private final String interstitialName;

		/**
		 * Null until LoadWithLocale succeeds, and reset to null at the start of each load.
		 */
		@Nullable
		private LocaleData localeData;
		/**
		 * Root of the built view tree, or null when the Elements array was empty.
		 */
		@Nullable
		private RelativeLayout frame = null;
		/**
		 * Same role as in AdContentDefault: ShowCustom refuses the ad until Refresh or a language
		 * reload clears it.
		 */
		private boolean shouldCallbackReload = false;

		private AdContentCustom(@NonNull ObvovelInterstitial obvovelInterstitial, @NonNull URL feature_url, @NonNull Uri feature_install_link, @NonNull String feature_hash)
		{
			this.ni = obvovelInterstitial;
			this.interstitialLink = feature_url;
			this.interstitialInstallUri = feature_install_link;
			this.interstitialHash = feature_hash;

			// The package name is the URL file part between the last "/" and the next ".", e.g.
			// "/ads/promo.zip" gives "promo"; without a dot it runs to the end.
			int start = this.interstitialLink.getFile().lastIndexOf("/") + 1;
			int end = interstitialLink.getFile().indexOf(".", start);
			if (end == -1) {
				end = this.interstitialLink.getFile().length();
			}

			interstitialName = this.interstitialLink.getFile().substring(start, end);
		}

		/**
		 * Downloads the base package, chooses a locale, downloads its locale patch when the
		 * package lists one, and stores the resulting JSON in localeData; returns false on any
		 * failure.
		 */
		public boolean LoadWithLocale(@NonNull final String interstitialLocale, @NonNull final String interstitialLanguages)
		{
			synchronized (lock) {
				localeData = null;

				// Each package gets its own folder named after it, with "base/" and per-locale
				// subfolders inside.
				String interstitialPathname = new File(ni.getCacheDir(), interstitialName) + "/";
				if (!ni.UpdateAdPackage(interstitialLink, interstitialPathname, "base/", interstitialHash)) {
					return false;
				}

				JSONObject adJson;
				adJson = parseJSONData(interstitialPathname, "base/ad.json");
				if (adJson == null) {
					if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.w(TAG, "Unable to get custom ad json file from base");
					}
					return false;
				}

				// "Localizations" lists locales with dictionary text; "LocalizationFiles" lists
				// locales with their own asset package.
				JSONArray interstitialLocaleArray = adJson.optJSONArray("Localizations");
				JSONArray interstitialLocaleAvailableArray = adJson.optJSONArray("LocalizationFiles");

				String deviceLocale = Device.LOCALE_LANG.toLowerCase(Locale.ENGLISH);
				String interstitialLocaleToUse = interstitialLocale;
				// When a language list is configured and lacks the device language, the device
				// language is used only if the ad offers it; otherwise the requested locale is
				// kept unless the ad lacks it, in which case the device language is tried.
				if (!interstitialLanguages.isEmpty() && !interstitialLanguages.contains(deviceLocale)) {
					if (interstitialLocaleArray != null && HasJSONArrayValue(interstitialLocaleArray, Device.LOCALE_LANG)) {
						interstitialLocaleToUse = deviceLocale;
					}
				} else if (interstitialLocaleArray == null || !HasJSONArrayValue(interstitialLocaleArray, interstitialLocaleToUse)) {
					// E.g. requested "fr", device "de", no list, ad offering en and de: "fr" is
					// missing, so "de" is chosen.
					interstitialLocaleToUse = deviceLocale;
				}

				// Whatever was chosen falls back to "en" when the ad does not offer it.
				if (interstitialLocaleArray == null || !HasJSONArrayValue(interstitialLocaleArray, interstitialLocaleToUse)) {
					interstitialLocaleToUse = "en";
				}

				// Assets can fall back to "en" independently, so text may be "de" while files come
				// from "en".
				String interstitialLocaleFileToUse = interstitialLocaleToUse;
				if (interstitialLocaleAvailableArray == null || !HasJSONArrayValue(interstitialLocaleAvailableArray, interstitialLocaleFileToUse)) {
					interstitialLocaleFileToUse = "en";
				}

				// With no locale asset package the base JSON is used as is.
				if (interstitialLocaleAvailableArray != null && HasJSONArrayValue(interstitialLocaleAvailableArray, interstitialLocaleFileToUse)) {
					String newAdPackageString = interstitialLink.toString();
					Integer indexOfDot = newAdPackageString.lastIndexOf(".");

					URL localePackageLink;
					try {
						// The locale package URL inserts "_<locale>" before the last dot, e.g.
						// ".../promo.zip" with "de" becomes ".../promo_de.zip".
						localePackageLink = new URL(newAdPackageString.substring(0, indexOfDot) + "_" + interstitialLocaleFileToUse + newAdPackageString.substring(indexOfDot));
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return false;
					}

					// Unpacked into its own locale folder, using the same hash for its marker
					// file.
					if (!ni.UpdateAdPackage(localePackageLink, interstitialPathname, interstitialLocaleFileToUse + "/", interstitialHash)) {
						return false;
					}

					// The locale patch's ad.json replaces the base one entirely.
					adJson = parseJSONData(interstitialPathname, interstitialLocaleFileToUse + "/ad.json");
					if (adJson == null) {
						if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
							Log.w(TAG, "Unable to get custom ad json file from locale patch");
						}

						return false;
					}
				}

				localeData = new LocaleData(interstitialLocaleToUse, interstitialLocaleFileToUse, adJson);

				return true;
			}
		}

		/**
		 * Builds the view tree from the Elements array into a transparent baseRect-sized view
		 * centred in the root; returns false without elements or locale data.
		 */
		public boolean BuildCustomInterstitialView()
		{
			if (localeData == null) {
				return false;
			}

			RelativeLayout obvovelAdView = new RelativeLayout(ni.GetAdSystem().GetActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ni.baseRect.width(), ni.baseRect.height());
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			obvovelAdView.setLayoutParams(params);
			obvovelAdView.setBackgroundColor(Color.argb(0, 0, 0, 0));

			JSONArray adJsonElements = localeData.adJson.optJSONArray("Elements");
			if (adJsonElements == null) {
				return false;
			}

			// An empty Elements array leaves frame null, which ShowCustom treats as failure even
			// though true is returned.
			if (!ArrayParser(obvovelAdView, adJsonElements, ni.baseRect)) {
				obvovelAdView = null;
			}

			frame = obvovelAdView;

			return true;
		}

		/**
		 * Groups child elements in a view sized to the given hit box and centred in the parent; it
		 * is attached only when "Children" is non-empty.
		 */
		@CheckResult
		@Nullable
		private View GetContainer(@NonNull RelativeLayout parent, @NonNull JSONObject data, @NonNull Rect hitBox)
		{
			RelativeLayout child = new RelativeLayout(ni.GetAdSystem().GetActivity());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(hitBox.width(), hitBox.height());
			params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			child.setLayoutParams(params);
			child.setBackgroundColor(Color.argb(0, 0, 0, 0));

			JSONArray childrenArray = data.optJSONArray("Children");
			if (childrenArray == null) {
				return null;
			}

			// Children are positioned against the same hit box passed in.
			if (ArrayParser(child, childrenArray, hitBox)) {
				parent.addView(child);
				return child;
			}

			return null;
		}

		/**
		 * Adds every object entry of the array to parent; returns true for any non-empty array,
		 * even if no entry produced a view.
		 */
		private boolean ArrayParser(@NonNull RelativeLayout parent, @NonNull JSONArray arr, @NonNull Rect hitbox)
		{
			for (int i = 0; i < arr.length(); ++i) {
				// Non-object entries are skipped.
				JSONObject elem = arr.optJSONObject(i);
				if (elem != null) {
					GetElement(parent, elem, hitbox);
				}
			}
			return arr.length() != 0;
		}

		@CheckResult
		@Nullable
		private View GetElement(@NonNull RelativeLayout root, @NonNull JSONObject data, @NonNull Rect hitbox) // ~Element
		{
			// Type matching ignores case; unknown or missing types add nothing and return null.
			String type = data.optString("Type");
			if (type.compareToIgnoreCase("Container") == 0) {
				return GetContainer(root, data, hitbox);
			} else if (type.compareToIgnoreCase("Sprite") == 0) {
				return GetSprite(root, data, hitbox);
			} else if (type.compareToIgnoreCase("Button") == 0) {
				return GetButton(root, data, hitbox);
			} else if (type.compareToIgnoreCase("Text") == 0) {
				return GetText(root, data, hitbox);
			}

			return null;
		}

		/**
		 * Adds an ImageView at a normalized rectangle showing a package image, or a solid colour
		 * when only "Color" is given; a missing image file adds nothing.
		 */
		@CheckResult
		@Nullable
		private View GetSprite(@NonNull RelativeLayout root, @NonNull JSONObject data, @NonNull Rect hitbox) // ~Sprite
		{
			if (localeData == null) {
				return null;
			}

			double normX = data.optDouble("X", 0); // Normalized data
			double normY = data.optDouble("Y", 0);
			double normWidth = data.optDouble("Width", 0);
			double normHeight = data.optDouble("Height", 0);

			// Normalized values scale by the baseRect size, e.g. X 0.25, Y 0.1, Width 0.5, Height
			// 0.2 on a 1080 square give left 270, top 108, right 810, bottom 324.
			Rect base = new Rect((int) (normX * ni.baseRect.width()), (int) (normY * ni.baseRect.height()), (int) ((normX + normWidth) * ni.baseRect.width()),
					(int) ((normY + normHeight) * ni.baseRect.height()));
			// Coordinates are shifted to be relative to the hit box origin.
			base = new Rect(base.left - hitbox.left, base.top - hitbox.top, base.right - hitbox.left, base.bottom - hitbox.top);

			ImageView image = new ImageView(ni.GetAdSystem().GetActivity());
			if (data.has("Image")) {
				image.setBackgroundColor(Color.argb(0, 0, 0, 0));

				// Looked up in the asset locale folder first, then in base.
				File file = ni.GetFile(interstitialName, data.optString("Image"), localeData.interstitialLocaleFile);
				if (file == null) {
					return null;
				}

				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				String fileExtension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
				// When the platform decoder returns null for a .webp file, an optional decoder
				// class is loaded by reflection; if it is absent the bitmap stays null.
				if (fileExtension.equals("webp") && bitmap == null) { // fall back to the WebP decoder when the default one fails
					try {
						final Class<?> webpFactory = Class.forName("com.obvovel.webp.WebPBitmapFactory");
						final Method decodeFile = webpFactory.getMethod("decodeFile", String.class);
						bitmap = (Bitmap) decodeFile.invoke(null, file.getAbsolutePath());
					} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {}
				}

				// FlipX and FlipY default to false.
				Bitmap bitmapNew = FlipImage(bitmap, data.optBoolean("FlipX"), data.optBoolean("FlipY"));

				// Opacity comes from the Color alpha, e.g. A 128 gives about 0.5.
				float itemOpacity = Color.alpha(GetColor(data.optJSONObject("Color"))) / 255.0f;
				ni.alphaSetter.SetAlpha(image, itemOpacity);

				image.setImageBitmap(bitmapNew);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
			} else if (data.has("Color")) {
				image.setBackgroundColor(GetColor(data.optJSONObject("Color")));
			}

			// Placed by left and top margins in the parent RelativeLayout, e.g. 540x216 at (270,
			// 108) in the example above.
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(base.width(), base.height());
			imageParams.leftMargin = base.left;
			imageParams.topMargin = base.top;
			root.addView(image, imageParams);

			return image;
		}

		/**
		 * Adds an invisible touch-capturing button over the hit box, with optional Idle and Click
		 * elements drawn beneath it, and wires the Command action.
		 */
		@CheckResult
		@Nullable
		private View GetButton(@NonNull RelativeLayout root, @NonNull final JSONObject data, @NonNull Rect hitbox) // ~Button
		{
			final Activity activity = ni.GetAdSystem().GetActivity();

			JSONObject hitBoxData = data.optJSONObject("HitBox");
			double normX = hitBoxData.optDouble("X", 0);
			double normY = hitBoxData.optDouble("Y", 0);
			double normWidth = hitBoxData.optDouble("Width", 0);
			double normHeight = hitBoxData.optDouble("Height", 0);

			Rect base = new Rect((int) (normX * ni.baseRect.width()), (int) (normY * ni.baseRect.height()), (int) ((normX + normWidth) * ni.baseRect.width()),
					(int) ((normY + normHeight) * ni.baseRect.height()));
			base = new Rect(base.left - hitbox.left, base.top - hitbox.top, base.right - hitbox.left, base.bottom - hitbox.top);

			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(base.width(), base.height());
			buttonParams.leftMargin = base.left;
			buttonParams.topMargin = base.top;

			// Idle and Click views are added before the button, so the button sits on top and
			// receives the touches.
			final View idle = GetElement(root, data.optJSONObject("Idle"), hitbox);
			final View click = GetElement(root,data.optJSONObject("Click"), hitbox);
			// The pressed look stays hidden until a touch begins.
			if (click != null) {
				click.setVisibility(View.GONE);
			}

			Button button = new Button(activity);
			button.setWidth(base.width());
			button.setHeight(base.height());
			button.setClickable(true);
			// Zero alpha hides the button itself while it still gets touches and clicks.
			ni.alphaSetter.SetAlpha(button, 0.0f);
			button.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// Down shows the Click view, hiding Idle only when a Click view exists; Up
					// restores Idle.
					if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						if (idle != null && click != null) {
							idle.setVisibility(View.GONE);
						}

						if (click != null) {
							click.setVisibility(View.VISIBLE);
						}
					}
					else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
						if (idle != null) {
							idle.setVisibility(View.VISIBLE);
						}

						if (click != null) {
							click.setVisibility(View.GONE);
						}
					}

					// Returning false lets the button continue handling the touch, so its click
					// listener still fires.
					return false;
				}
			});

			// Matching ignores case; an unknown or missing Command leaves a button with no click
			// action.
			String command = data.optString("Command");
			if (command.compareToIgnoreCase("Close") == 0) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ni.RemoveNewStyleAdView(EButton.CLOSE);
					}
				});
			} else if (command.compareToIgnoreCase("Install") == 0) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.IsInternetAvailable(activity)) {
							// As for the default ad, the replay flag is cleared before the hide so
							// the ad is counted as used.
							ni.SetRefreshFromCache(false);
							ni.RemoveNewStyleAdView(EButton.INSTALL);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, interstitialInstallUri);
								activity.startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
									Log.w(TAG, "Unable to open instal link: " + exception.getMessage());
								}
							}
						} else {
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null) {
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.INSTALL, EInterstitialError.NO_INTERNET_CONNECTION);
									}
								}
							});
						}
					}
				});
			} else if (command.compareToIgnoreCase("Link") == 0) {
				// Link opens the element's own "Url" and, unlike Install, leaves the replay flag
				// unchanged.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utils.IsInternetAvailable(activity)) {
							ni.RemoveNewStyleAdView(EButton.LINK);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("Url")));
								activity.startActivity(intent);
							} catch (ActivityNotFoundException exception) {
								if (ni.Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
									Log.w(TAG, "Unable to open custom link: " + exception.getMessage());
								}
							}
						} else {
							ni.GetAdSystem().AddCallback(new Runnable()
							{
								@Override
								public void run()
								{
									if (ni.listener != null) {
										ni.listener.OnObvovelInterstitialCustomButtonWithError(EButton.LINK, EInterstitialError.NO_INTERNET_CONNECTION);
									}
								}
							});
						}
					}
				});
			}
			// Added last, above its Idle and Click views.
			root.addView(button, buttonParams);

			return button;
		}

		/**
		 * Adds a TextView at a normalized rectangle with text looked up in the locale dictionary,
		 * an optional package font, and alignment; returns null and adds nothing when required
		 * JSON objects are missing.
		 */
		@CheckResult
		@Nullable
		private View GetText(@NonNull RelativeLayout rootView, @NonNull JSONObject elementData, @NonNull Rect HitBox) // ~Text
		{
			if (localeData == null) {
				return null;
			}

			try {
				double normX = elementData.optDouble("X", 0);
				double normY = elementData.optDouble("Y", 0);
				double normWidth = elementData.optDouble("Width", 0);
				double normHeight = elementData.optDouble("Height", 0);

				double size = elementData.optDouble("Size", 0);
				double lineSpacingExtra = elementData.optDouble("LineSpacingExtra", 0);

				int color = GetColor(elementData.optJSONObject("Color"));

				// A missing font file leaves the platform typeface in place.
				File fontFile = ni.GetFile(interstitialName, elementData.optJSONObject("Font").optString("File"), localeData.interstitialLocaleFile);
				String text = elementData.optString("Value");
				String alignX = elementData.optString("AlignX");
				String alignY = elementData.optString("AlignY");

				// "Value" is a key into Dictionary[locale]; a missing key yields an empty string,
				// a missing Dictionary or locale object throws and ends in the catch.
				text = localeData.adJson.optJSONObject("Dictionary").optJSONObject(localeData.interstitialLocale).optString(text);

				Rect base = new Rect((int) (normX * ni.baseRect.width()), (int) (normY * ni.baseRect.height()), (int) ((normX + normWidth) * ni.baseRect.width()),
						(int) ((normY + normHeight) * ni.baseRect.height()));
				base = new Rect(base.left - HitBox.left, base.top - HitBox.top, base.right - HitBox.left, base.bottom - HitBox.top);

				Typeface typeface = null;
				if (fontFile != null) {
					typeface = Typeface.createFromFile(fontFile);
				}

				TextView text_view = new TextView(ni.GetAdSystem().GetActivity());
				text_view.setWidth(base.width());
				text_view.setHeight(base.height());
				text_view.setBackgroundColor(Color.argb(0, 0, 0, 0));
				text_view.setText(text);
				text_view.setTextColor(color);

				// font size + line padding
				float multiplier = (float) ((size + lineSpacingExtra) / size);
				// With size 0.05 and extra 0.01 the multiplier is 1.2.
				text_view.setLineSpacing(0, multiplier);

				// Unknown align values contribute no gravity bits for that axis.
				int gravity = 0;
				if (alignX.compareToIgnoreCase("Left") == 0) {
					gravity = Gravity.LEFT;
				} else if (alignX.compareToIgnoreCase("Center") == 0) {
					gravity = Gravity.CENTER_HORIZONTAL;
				} else if (alignX.compareToIgnoreCase("Right") == 0) {
					gravity = Gravity.RIGHT;
				}

				if (alignY.compareToIgnoreCase("Top") == 0) {
					gravity |= Gravity.TOP;
				} else if (alignY.compareToIgnoreCase("Center") == 0) {
					gravity |= Gravity.CENTER_VERTICAL;
				} else if (alignY.compareToIgnoreCase("Bottom") == 0) {
					gravity |= Gravity.BOTTOM;
				}
				text_view.setGravity(gravity);

				DisplayMetrics metrics = ni.GetAdSystem().GetActivity().getResources().getDisplayMetrics();
				// adjust text size
				text_view.setTextSize((float) (size * ni.baseRect.height() / metrics.density));

				// Line height is measured with the default typeface so any height change from the
				// custom font can be offset.
				int startHeight = text_view.getLineHeight();

				// The typeface is applied after the size is set, so both measurements use the same
				// text size; setTextSize takes scaled pixels, e.g. size 0.05 on a 1080 square at
				// density 3 is 18 sp, about 54 px.
				if (typeface != null) {
					text_view.setTypeface(typeface);
				}

				// adjust text height based on font line spacing (so that text appears at the expected height)
				int endHeight = text_view.getLineHeight();
				// A font with taller lines gets negative extra spacing to keep the original line
				// height.
				if (endHeight != startHeight) {
					text_view.setLineSpacing((float) startHeight - (float) endHeight, multiplier);
				}

				// The view is added only at the end, so a failure anywhere above leaves the parent
				// untouched.
				RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(base.width(), base.height());
				imageParams.leftMargin = base.left;
				imageParams.topMargin = base.top;
				rootView.addView(text_view, imageParams);

				return text_view;
			} catch (NullPointerException e) {
				return null;
			}
		}

		/**
		 * Result of a locale load: the locale whose dictionary supplies text, the locale whose
		 * folder supplies assets, and the JSON the view tree is built from.
		 */
		static class LocaleData
		{
			@NonNull
			private final String interstitialLocale;
			@NonNull
			private final String interstitialLocaleFile;
			@NonNull
			private final JSONObject adJson;

			private LocaleData(@NonNull String locale, @NonNull String localeFile, @NonNull JSONObject json)
			{
				this.interstitialLocale = locale;
				this.interstitialLocaleFile = localeFile;
				this.adJson = json;
			}
		}

		/**
		 * Build returns null when any of the four values is missing.
		 */
		static class Factory
		{
			@Nullable
			private ObvovelInterstitial ni = null;
			@Nullable
			private URL link = null;
			@Nullable
			private Uri installLink = null;
			@Nullable
			private String hash = null;

			Factory ObvovelInterstitial(@Nullable final ObvovelInterstitial obvovelInterstitial)
			{
				this.ni = obvovelInterstitial;
				return this;
			}

			Factory Link(@Nullable URL url)
			{
				this.link = url;
				return this;
			}

			Factory InstallLink(@Nullable Uri uri)
			{
				this.installLink = uri;
				return this;
			}

			Factory Hash(@Nullable String hash)
			{
				this.hash = hash;
				return this;
			}

			@CheckResult
			@Nullable
			AdContentCustom Build()
			{
				if (ni == null) {
					return null;
				}

				if (link == null) {
					return null;
				}

				if (installLink == null) {
					return null;
				}

				if (hash == null) {
					return null;
				}

				return new AdContentCustom(ni, link, installLink, hash);
			}
		}
	}
}
