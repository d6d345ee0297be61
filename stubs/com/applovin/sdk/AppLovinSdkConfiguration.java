package com.applovin.sdk;

/** Stand-in for the AppLovin SDK's configuration (see AppLovinSdk). */
public class AppLovinSdkConfiguration
{
}
