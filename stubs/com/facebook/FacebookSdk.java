package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (a sign-in and social service, not rebuilt here). Its Graph
 * answers come from its own small state: the people, friendships and app requests of graph.json
 * beside it, and the requests sent through it. Nobody is logged in unless a test calls
 * com.facebook.login.LoginManager.signInAs(); pictures are served by the back-end stand-in, whose
 * address GraphRequest.setPictureServer() gives.
 */
public class FacebookSdk
{
    private static boolean initialized;

    public static void sdkInitialize(Context applicationContext)
    {
        initialized = true;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static String getSdkVersion()
    {
        return "stand-in";
    }
}
