package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads SDK's adapter response (see MobileAds). */
public class AdapterResponseInfo
{
    private final AdError error;
    private final String credentials;

    public AdapterResponseInfo(AdError error, String credentials)
    {
        this.error = error;
        this.credentials = credentials;
    }

    public AdError getAdError()
    {
        return error;
    }

    public String getCredentials()
    {
        return credentials;
    }
}
