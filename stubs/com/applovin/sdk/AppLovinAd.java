package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's ad (see AppLovinSdk). */
public class AppLovinAd
{
    private final String zoneId;

    public AppLovinAd(String zoneId)
    {
        this.zoneId = zoneId;
    }

    public String getZoneId()
    {
        return zoneId;
    }
}
