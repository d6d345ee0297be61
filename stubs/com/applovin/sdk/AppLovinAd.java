package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's ad (see AppLovinSdk). */
public class AppLovinAd
{
}
