/*
 * Here onCreate sets the adid at once to a random 32-hex-digit string, whereas the Adjust SDK gets
 * it from its servers and returns null until then; onResume, onPause and appWillOpenUrl do
 * nothing, where the SDK tracks sessions and deep links.
 */
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Adjust SDK (an attribution service, not rebuilt here). It keeps what it is
 * given (its configuration, the events tracked, the session callback parameters and the push
 * token) so that it can be read back; it sends nothing.
 */
public class Adjust
{
    private static AdjustConfig config;
    private static String adid;
    private static String pushToken;
    private static final List<AdjustEvent> events = new ArrayList<>();
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();

    public static synchronized void onCreate(AdjustConfig adjustConfig)
    {
        config = adjustConfig;
        adid = UUID.randomUUID().toString().replace("-", "");
    }

    public static void onResume()
    {
    }

    public static void onPause()
    {
    }

    public static synchronized void trackEvent(AdjustEvent event)
    {
        events.add(event);
    }

    public static synchronized void addSessionCallbackParameter(String key, String value)
    {
        sessionCallbackParameters.put(key, value);
    }

    public static synchronized void removeSessionCallbackParameter(String key)
    {
        sessionCallbackParameters.remove(key);
    }

    public static synchronized void setPushToken(String token, Context context)
    {
        pushToken = token;
    }

    public static void appWillOpenUrl(Uri uri, Context context)
    {
    }

    public static synchronized String getAdid()
    {
        return adid;
    }

    public static String getSdkVersion()
    {
        return "stand-in";
    }

    public static synchronized boolean isEnabled()
    {
        return config != null;
    }

    public static synchronized AdjustConfig getConfig()
    {
        return config;
    }

    public static synchronized List<AdjustEvent> getEvents()
    {
        return new ArrayList<>(events);
    }

    public static synchronized Map<String, String> getSessionCallbackParameters()
    {
        return new LinkedHashMap<>(sessionCallbackParameters);
    }

    public static synchronized String getPushToken()
    {
        return pushToken;
    }
}
