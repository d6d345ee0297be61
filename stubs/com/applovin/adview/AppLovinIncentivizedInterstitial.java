/*
 * The click listener is never called here, and the reward is reported without the server
 * validation the SDK runs before calling userRewardVerified.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin SDK's rewarded interstitial of the default zone (see AppLovinSdk): a
 * shown ad plays through and rewards one "reward".
 */
public class AppLovinIncentivizedInterstitial
{
    private AppLovinAd ad;

    public static AppLovinIncentivizedInterstitial create(Context context)
    {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener)
    {
        AppLovinSdk.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppLovinSdk.refuses(null))
                {
                    listener.failedToReceiveAd(204);
                    return;
                }
                ad = new AppLovinAd();
                listener.adReceived(ad);
            }
        });
    }

    public boolean isAdReadyToDisplay()
    {
        return ad != null;
    }

    public void show(Context context, final AppLovinAdRewardListener reward, final AppLovinAdVideoPlaybackListener playback,
        final AppLovinAdDisplayListener display, final AppLovinAdClickListener click)
    {
        final AppLovinAd shown = ad;
        ad = null;
        if (shown == null)
            return;
        AppLovinSdk.post(new Runnable()
        {
            @Override
            public void run()
            {
                display.adDisplayed(shown);
                playback.videoPlaybackBegan(shown);
                Map<String, String> response = new HashMap<>();
                response.put("currency", "reward");
                response.put("amount", "1");
                reward.userRewardVerified(shown, response);
                playback.videoPlaybackEnded(shown, 100, true);
                AppLovinSdk.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        display.adHidden(shown);
                    }
                });
            }
        });
    }
}
