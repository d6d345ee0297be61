package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's listener (see AppLovinSdk). */
public interface AppLovinAdClickListener
{
    void adClicked(AppLovinAd ad);
}
