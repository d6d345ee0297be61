package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's banner size (see MobileAds). */
public class AdSize
{
    /**
     * Fixed 50 high, unlike the SDK's auto-height smart banner.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    public AdSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }
}
