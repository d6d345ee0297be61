package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Stand-in for the Mobile Ads SDK's banner view (see MobileAds): a loaded banner is a plain grey
 * strip with the word "Ad"; a click opens the ad and returns from it.
 */
public class AdView extends TextView
{
    private AdListener listener;
    private String adUnitId;
    private AdSize size = AdSize.SMART_BANNER;

    public AdView(Context context)
    {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                MobileAds.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onAdOpened();
                        listener.onAdClosed();
                    }
                });
            }
        });
    }

    public void setAdSize(AdSize size)
    {
        this.size = size;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener)
    {
        this.listener = listener;
    }

    public void loadAd(AdRequest request)
    {
        MobileAds.took(adUnitId, request);
        MobileAds.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A missing unit id gives no fill here, where the SDK throws instead.
                if (adUnitId == null || MobileAds.refuses(adUnitId))
                {
                    listener.onAdFailedToLoad(new LoadAdError(LoadAdError.NO_FILL, "No fill for " + adUnitId));
                    return;
                }
                setText("Ad");
                setBackgroundColor(Color.DKGRAY);
                setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
                listener.onAdLoaded();
            }
        });
    }

    /**
     * Empty in this stub, where the SDK pauses the banner.
     */
    public void pause()
    {
    }

    public void resume()
    {
    }
}
