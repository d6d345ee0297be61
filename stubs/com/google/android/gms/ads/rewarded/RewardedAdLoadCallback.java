package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/** Stand-in for the Mobile Ads SDK's rewarded load callback (see com.google.android.gms.ads.MobileAds). */
public abstract class RewardedAdLoadCallback extends AdLoadCallback<RewardedAd>
{
}
