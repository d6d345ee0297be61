/*
 * Init, load and play answer through the caller's callbacks on the main looper, with
 * initialization, fills and consent kept in static state. A load fills at once unless refuse()
 * named the placement, and one fill serves one play.
 */
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Vungle SDK (an ad service, not rebuilt here). Its placements fill at once and
 * answer through the caller's callbacks, posted to the main looper; a placement that refuse()
 * names gets no fill. It keeps the consent it is given.
 */
public class Vungle
{
    public enum Consent
    {
        OPTED_IN,
        OPTED_OUT
    }

    private static boolean initialized = false;
    private static Consent consent;
    private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> refused = Collections.synchronizedSet(new HashSet<String>());

    public static void init(final String appId, Context context, final InitCallback callback)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (appId == null)
                {
                    callback.onError(new VungleException(VungleException.NO_APP_ID));
                    return;
                }
                initialized = true;
                callback.onSuccess();
            }
        });
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void setIncentivizedFields(String userId, String title, String body, String keepWatching, String close)
    {
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!initialized)
                    callback.onError(placementId, new VungleException(VungleException.NOT_INITIALIZED));
                else if (refused.contains(placementId))
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
                else
                {
                    loaded.add(placementId);
                    callback.onAdLoad(placementId);
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId)
    {
        return loaded.contains(placementId);
    }

    /** Plays the placement's ad through: start, viewed, rewarded, end. */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback)
    {
        // The fill is taken before posting, so a second play of the same load gets NO_SERVE.
        final boolean ready = loaded.remove(placementId);
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!ready)
                {
                    callback.onError(placementId, new VungleException(VungleException.NO_SERVE));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdRewarded(placementId);
                post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onAdEnd(placementId, true, false);
                        callback.onAdEnd(placementId);
                    }
                });
            }
        });
    }

    public static void updateConsentStatus(Consent status, String version)
    {
        consent = status;
    }

    public static Consent getConsentStatus()
    {
        return consent;
    }

    /** From now on the placement gets no fill. */
    public static void refuse(String placementId)
    {
        refused.add(placementId);
    }

    private static void post(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
