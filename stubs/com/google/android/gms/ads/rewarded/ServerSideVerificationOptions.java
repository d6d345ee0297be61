package com.google.android.gms.ads.rewarded;

/** Stand-in for the Mobile Ads SDK's server-side verification options (see com.google.android.gms.ads.MobileAds). */
public class ServerSideVerificationOptions
{
    public static class Builder
    {
        public Builder setUserId(String userId)
        {
            // The id is dropped; the SDK keeps it.
            return this;
        }

        public ServerSideVerificationOptions build()
        {
            return new ServerSideVerificationOptions();
        }
    }
}
