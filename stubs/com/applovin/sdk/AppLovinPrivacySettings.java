package com.applovin.sdk;

import android.content.Context;

/** Stand-in for the AppLovin SDK's privacy settings (see AppLovinSdk): it keeps the consent it is given. */
public class AppLovinPrivacySettings
{
    private static boolean consent = false;

    public static void setHasUserConsent(boolean hasConsent, Context context)
    {
        consent = hasConsent;
    }

    public static boolean hasUserConsent(Context context)
    {
        return consent;
    }
}
