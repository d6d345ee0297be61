package com.google.android.gms.ads;

import java.util.List;

/** Stand-in for the Mobile Ads SDK's request configuration (see MobileAds). */
public class RequestConfiguration
{
    public static class Builder
    {
        public Builder setTestDeviceIds(List<String> testDeviceIds)
        {
            // Drops the ids, which the SDK keeps.
            return this;
        }

        public RequestConfiguration build()
        {
            return new RequestConfiguration();
        }
    }
}
