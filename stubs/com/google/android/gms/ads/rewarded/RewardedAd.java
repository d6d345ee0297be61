package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Stand-in for the Mobile Ads SDK's rewarded ad (see com.google.android.gms.ads.MobileAds): it rewards one "reward". */
public class RewardedAd extends FullScreenAd
{
    /**
     * Fixed here, where the SDK gives the unit's configured reward.
     */
    private final RewardItem reward = new RewardItem("reward", 1);

    private RewardedAd(String adUnitId)
    {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback)
    {
        fill(adUnitId, new RewardedAd(adUnitId), callback);
    }

    /**
     * The options are ignored in this stub.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options)
    {
    }

    public RewardItem getRewardItem()
    {
        return reward;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener listener)
    {
        play(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onUserEarnedReward(reward);
            }
        });
    }
}
