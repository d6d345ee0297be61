package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here). Its ads fill at once
 * and answer through the caller's callbacks, posted to the main looper; an ad unit that refuse()
 * names gets no fill.
 */
public class MobileAds
{
    private static final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, AdRequest> requests = Collections.synchronizedMap(new HashMap<String, AdRequest>());

    public static void initialize(Context context, final OnInitializationCompleteListener listener)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(
                    MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY))));
            }
        });
    }

    public static String getVersionString()
    {
        // Fixed text, unlike the SDK's version number.
        return "stand-in";
    }

    /**
     * Ignores the configuration, which the SDK applies to every later ad request.
     */
    public static void setRequestConfiguration(RequestConfiguration configuration)
    {
    }

    /** From now on the ad unit gets no fill. */
    public static void refuse(String adUnitId)
    {
        refused.add(adUnitId);
    }

    public static boolean refuses(String adUnitId)
    {
        return refused.contains(adUnitId);
    }

    /** Keeps the request that the ad unit was last loaded with. */
    public static void took(String adUnitId, AdRequest request)
    {
        requests.put(adUnitId, request);
    }

    /** The request that the ad unit was last loaded with. */
    public static AdRequest lastRequest(String adUnitId)
    {
        return requests.get(adUnitId);
    }

    public static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
