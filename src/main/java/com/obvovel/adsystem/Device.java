/*
 * Fills process-wide static fields with device, app, locale and telephony facts for the ad system.
 * Init gets the telephony manager, package info and locale once, then reuses them. Each lookup
 * sits in its own try block, so a failure leaves that field at null, a placeholder or its earlier
 * value, and is logged only in debug mode. The subscriber id is read only in the callback that
 * RequestPermission runs once READ_PHONE_STATE is granted. The advertising ID is fetched on a new
 * thread through reflection, and the caller's callback runs on that thread once the attempt ends.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;

public class Device
{
	/**
	 * Set to null when the secure-settings lookup throws.
	 */
	@Nullable public static String ANDROID_ID = null;
	@Nullable public static String DEVICE_ID = null;
	@Nullable public static String IMEI = null;
	/**
	 * Despite its name, this holds the subscriber id once READ_PHONE_STATE is granted, and the
	 * placeholder otherwise.
	 */
	@NonNull public static String DEVICE_NAME = "Unknown device";
	/**
	 * "-" stands for a missing value, whether the lookup threw or returned an empty string.
	 */
	@NonNull public static String NETWORK_COUNTRY_ISO = "-";
	@NonNull public static String OPERATOR_NAME = "-";
	@NonNull public static String APP_VERSION = "Unknown app version";
	/**
	 * Stays 0 when package info could not be read.
	 */
	public static int APP_CODE = 0;
	/**
	 * Written from the worker thread started in Init, so it is only meaningful once
	 * OnAdvertisingIDReceived has run.
	 */
	@Nullable public static String ADVERTISING_ID = null;
	public static boolean ROOTED = false;
	@NonNull public static AdSystem.EMarket MARKET = AdSystem.EMarket.GOOGLE;
	@NonNull public static String LOCALE_COUNTRY = "";
	@NonNull public static String LOCALE_LANG = "";
	/**
	 * Init never writes this field.
	 */
	@NonNull public static volatile String GENERATED_DEVICE_ID = "";

	/**
	 * OnAdvertisingIDReceived runs on a background thread, not on the caller's thread. marketType
	 * only sets MARKET and decides whether advertising-ID failures are logged.
	 */
	public static void Init(@NonNull AdSystem adSystem, @NonNull Activity activity, @NonNull AdSystem.EMarket marketType, @NonNull Runnable OnAdvertisingIDReceived)
	{
		TelephonyManager telephonyManager = null;
		PackageInfo packageInfo = null;
		Locale locale = null;

		// Get telephony manager.
		try
		{
			// If this fails, the country and operator fields keep their placeholders and the
			// subscriber-id lookup is skipped.
			telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception ex)
		{
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting telephony manager instance (" + ex.getMessage() + ")");
			telephonyManager = null;
		}

		// Get packet info.
		try
		{
			// Flags 0 request no extra data. A null result leaves APP_VERSION and APP_CODE at
			// their defaults.
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		}
		catch (Exception ex)
		{
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting packet info from package manager (" + ex.getMessage() + ")");
			packageInfo = null;
		}

		// Get locale.
		try
		{
			locale = Locale.getDefault();
		}
		catch (Exception ex)
		{
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting locale (" + ex.getMessage() + ")");
			locale = null;
		}

		// Android ID.
		try
		{
			ANDROID_ID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch (Exception ex)
		{
			ANDROID_ID = null;
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting android ID (" + ex.getMessage() + ")");
		}

		// Country ISO code.
		try
		{
			// With no telephony manager the field keeps its current value. If the lookup returned
			// null, the length check would throw and the catch would store "-".
			if (telephonyManager != null)
				NETWORK_COUNTRY_ISO = telephonyManager.getNetworkCountryIso();
			if (NETWORK_COUNTRY_ISO.length() == 0)
				NETWORK_COUNTRY_ISO = "-";
		}
		catch (Exception ex)
		{
			NETWORK_COUNTRY_ISO = "-";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting country ISO code (" + ex.getMessage() + ")");
		}

		// Operator name.
		try
		{
			// Handled like the country code: an empty name becomes "-", and a null name throws
			// into the catch.
			if (telephonyManager != null)
				OPERATOR_NAME = telephonyManager.getNetworkOperatorName();
			if (OPERATOR_NAME.length() == 0)
				OPERATOR_NAME = "-";
		}
		catch (Exception ex)
		{
			OPERATOR_NAME = "-";
			if (adSystem.IsInDebugMode())
				Log.e("AdSystem: Device", "Error getting operator name (" + ex.getMessage() + ")");
		}

		// Device name.
		final TelephonyManager telephonyManager2 = telephonyManager;
		// The first Runnable handles a granted permission and the second a denied one. DEVICE_NAME
		// keeps its default until the first one runs.
		adSystem.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// A null telephony manager leaves DEVICE_NAME at its previous value.
						if (telephonyManager2 != null)
							DEVICE_NAME = telephonyManager2.getSubscriberId();
						// A device without a SIM card has no subscriber id.
						if (DEVICE_NAME == null)
							DEVICE_NAME = "Unknown device";
					}
					catch (Exception ex)
					{
						DEVICE_NAME = "Unknown device";
						if (adSystem.IsInDebugMode())
							Log.e("AdSystem: Device", "Error getting device name (" + ex.getMessage() + ")");
					}
				}
			},
			new Runnable()
			{
				@Override
				public void run()
				{
					if (adSystem.IsInDebugMode())
						Log.e("AdSystem: Device", "Error getting device name: " + Manifest.permission.READ_PHONE_STATE + " permission required");
				}
			}
		);

		// App version
		if (packageInfo != null)
		{
			try
			{
				APP_VERSION = packageInfo.versionName;
			}
			catch (Exception ex)
			{
				APP_VERSION = "Unknown app version";
				if (adSystem.IsInDebugMode())
					Log.e("AdSystem: Device", "Error getting application version (" + ex.getMessage() + ")");
			}
		}

		// App code
		if (packageInfo != null)
		{
			try
			{
				APP_CODE = packageInfo.versionCode;
			}
			catch (Exception ex)
			{
				APP_CODE = 0;
				if (adSystem.IsInDebugMode())
					Log.e("AdSystem: Device", "Error getting application code (" + ex.getMessage() + ")");
			}
		}

		// Country
		if (locale != null)
		{
			try
			{
				// Locale.getCountry returns "" when the locale has no region, so a language-only
				// locale such as "en" gives an empty LOCALE_COUNTRY.
				LOCALE_COUNTRY = locale.getCountry();
			}
			catch (Exception ex)
			{
				LOCALE_COUNTRY = "";
				if (adSystem.IsInDebugMode())
					Log.e("AdSystem: Device", "Error getting country (" + ex.getMessage() + ")");
			}
		}

		// Language
		if (locale != null)
		{
			try
			{
				LOCALE_LANG = locale.getLanguage();
			}
			catch (Exception ex)
			{
				LOCALE_LANG = "";
				if (adSystem.IsInDebugMode())
					Log.e("AdSystem: Device", "Error getting language (" + ex.getMessage() + ")");
			}
		}

		// ROOTED
		{
			// A build tagged "test-keys" counts as rooted. Otherwise the presence of the Superuser
			// APK decides it, and a Throwable from that file check leaves ROOTED unchanged.
			String str = Build.TAGS;
			if ((str != null) && str.contains("test-keys"))
				ROOTED = true;
			else
				try
				{
					if (new File("/system/app/Superuser.apk").exists())
						ROOTED = true;
					else
						ROOTED = false;
				}
				catch (Throwable ex)
				{
				}
		}

		// Advertising ID
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The Play services classes are looked up by reflection, so a missing library
					// only raises an exception here. The static method is invoked with a null
					// target and the activity as its Context, and it blocks, which is why it runs
					// on this thread.
					Object adInfoObject = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
						.getMethod("getAdvertisingIdInfo", Context.class)
						.invoke(null, activity);
					ADVERTISING_ID = (String)Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info")
						.getMethod("getId")
						.invoke(adInfoObject);
				}
				catch (Exception ex)
				{
					ADVERTISING_ID = null;
					// Failures are logged only for the GOOGLE market in debug mode; for any other
					// market they are silent.
					if ((marketType == AdSystem.EMarket.GOOGLE) && (adSystem.IsInDebugMode()))
						Log.e("AdSystem: Device", "Error getting advertising ID (" + ex.getMessage() + ")");
				}

				// Runs after either success or a caught Exception, on this worker thread.
				OnAdvertisingIDReceived.run();
			}
		}).start();

		// Market
		MARKET = marketType;
	}

}
