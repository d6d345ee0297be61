package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.MobileAds;

/** Stand-in for the Mobile Ads SDK's interstitial (see com.google.android.gms.ads.MobileAds). */
public class InterstitialAd extends FullScreenAd
{
    private InterstitialAd(String adUnitId)
    {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback)
    {
        MobileAds.took(adUnitId, request);
        fill(adUnitId, new InterstitialAd(adUnitId), callback);
    }

    public void show(Activity activity)
    {
        // Nothing is drawn; only the callbacks are posted.
        play(null);
    }
}
