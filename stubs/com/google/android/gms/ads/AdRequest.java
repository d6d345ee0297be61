package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for the Mobile Ads SDK's ad request (see MobileAds). */
public class AdRequest
{
    public static class Builder
    {
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle bundle)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
