package com.google.ads.mediation.admob;

/** Stand-in for the Mobile Ads SDK's own adapter, the key of its network extras (see com.google.android.gms.ads.MobileAds). */
public class AdMobAdapter
{
}
