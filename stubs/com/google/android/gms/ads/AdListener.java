package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's banner listener (see MobileAds). */
public abstract class AdListener
{
    public void onAdLoaded()
    {
    }

    public void onAdFailedToLoad(LoadAdError error)
    {
    }

    public void onAdOpened()
    {
    }

    public void onAdClosed()
    {
    }
}
