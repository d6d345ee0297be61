package com.google.android.gms.ads;

/** The stand-in's shared part of its interstitial and rewarded ads (see MobileAds). */
public abstract class FullScreenAd
{
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;

    protected FullScreenAd(String adUnitId)
    {
        responseInfo = new ResponseInfo(adUnitId);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    public ResponseInfo getResponseInfo()
    {
        return responseInfo;
    }

    /** Shows the ad: opened, seen, the reward if any, closed, each posted in turn. */
    protected void play(final Runnable reward)
    {
        MobileAds.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
                if (reward != null)
                    reward.run();
                MobileAds.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onAdDismissedFullScreenContent();
                    }
                });
            }
        });
    }

    /** Answers a load: the ad, or no fill for a refused unit. */
    protected static <T extends FullScreenAd> void fill(final String adUnitId, final T ad, final AdLoadCallback<T> callback)
    {
        MobileAds.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (MobileAds.refuses(adUnitId))
                    callback.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL, "No fill for " + adUnitId));
                else
                    callback.onAdLoaded(ad);
            }
        });
    }
}
