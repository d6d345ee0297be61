package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the AppLovin SDK (an ad service, not rebuilt here). Its ads fill at once and answer
 * through the caller's listeners, posted to the main looper; a zone that refuse() names (null for
 * the default zone) gets no fill.
 */
public class AppLovinSdk
{
    public static final String VERSION = "stand-in";

    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

    private final Context context;
    private boolean enabled = false;

    private AppLovinSdk(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context)
    {
        if (instance == null)
            instance = new AppLovinSdk(context);
        return instance;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener)
    {
        final AppLovinSdk sdk = getInstance(context);
        // Initialization always succeeds on the next main-loop turn here; the SDK contacts its
        // servers first.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                sdk.enabled = true;
                listener.onSdkInitialized(new AppLovinSdkConfiguration());
            }
        });
    }

    public void setUserIdentifier(String userIdentifier)
    {
    }

    /** The SDK key from the manifest's meta-data, as the SDK reads it. */
    public String getSdkKey()
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("applovin.sdk.key");
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /** From now on the zone gets no fill. */
    public static void refuse(String zoneId)
    {
        refused.add(String.valueOf(zoneId));
    }

    public static boolean refuses(String zoneId)
    {
        return refused.contains(String.valueOf(zoneId));
    }

    public static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
