/*
 * Runs one AppLovin incentivized interstitial on behalf of the ad system's video service and keeps
 * the SDK's user-consent flag matching the ad system's GDPR state. The constructor registers for
 * privacy changes, pushes the current consent, starts SDK initialization and creates the ad; the
 * initialization callback sets the initialized flag, reapplies consent and announces the provider
 * to listeners. VideoLoad and VideoShow record the requested unit and then call the SDK, whose
 * load, display and reward callbacks relay to the IVideo listeners held in iVideoListeners.
 * Listeners must be added before initialization completes to hear OnVideoProviderInitialized,
 * since that callback is not replayed.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Rewarded-video provider for the AppLovin SDK. It forwards SDK callbacks to the registered
 * Video.IVideo listeners, tagged as APPLOVIN. There is a single incentivized interstitial, which
 * answers for the ad unit last asked to load or show.
 */
@Keep
class AppLovin extends Provider implements IVideoService, Privacy.IPrivacyListener
{
    @NonNull
    private final AppLovinAdLoadListener videoLoadListener = new AppLovinAdLoadListener()
    {
        @Override
        public void adReceived(AppLovinAd appLovinAd)
        {
            // A successful load and a failed load both notify every listener with the unit asked for.
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(@NonNull Video.IVideo listener)
                {
                    listener.OnVideoLoad(Parameters.EProviders.APPLOVIN, requestedUnitId);
                }
            });
        }

        @Override
        public void failedToReceiveAd(int errorCode)
        {
            // Only the log keeps the SDK error code; listeners learn just the provider and unit.
            Log.e("AdSystem: Video", "Failed to receive AppLovin video, errorCode: "+errorCode);

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(@NonNull Video.IVideo listener)
                {
                    listener.OnVideoLoadFailed(Parameters.EProviders.APPLOVIN, requestedUnitId);
                }
            });
        }
    };

    @NonNull
    private final AppLovinAdRewardListener videoRewardListener = new AppLovinAdRewardListener()
    {
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map map)
        {
            // Values in the reward map are read as strings; the amount may carry a fraction, so it
            // is parsed as a double first.
            final String currency = (String) map.get("currency");
            final String amountString = (String) map.get("amount");

            int amount;
            try
            {
                Double amountDouble = Double.parseDouble(amountString);
                // intValue truncates toward zero, so "2.9" becomes 2 and "0.5" becomes 0.
                amount = amountDouble.intValue();
            }
            catch (NumberFormatException ex)
            {
                // A malformed amount still notifies listeners, with a reward of 0.
                amount = 0;
                Log.e("AdSystem: Video", "Received invalid AppLovin video reward: "+amountString);
            }

            final int finalAmount = amount;

            // The reward, like the other callbacks, names the unit asked for.

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(@NonNull Video.IVideo listener)
                {
                    listener.OnVideoReward(Parameters.EProviders.APPLOVIN, currency, finalAmount, requestedUnitId, null);
                }
            });
        }

        // Over-quota, rejected, failed validation and declined views are only logged;
        // OnVideoReward is never sent for them.
        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map map)
        {
            Log.w("AdSystem: Video", "AppLovin reward validation request exceeded quota with response: " + map);
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map map)
        {
            Log.e("AdSystem: Video", "AppLovin reward validation request was rejected with response: " + map);
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode)
        {
            Log.e("AdSystem: Video", "AppLovin reward validation request failed with error code: "+responseCode);
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd)
        {
            Log.w("AdSystem: Video", "User declined to view AppLovin video");
        }
    };

    /**
     * Both playback callbacks are empty; the listener exists because show takes one.
     */
    @NonNull
    final AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener()
    {
        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd)
        {
        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched)
        {
        }
    };

    @NonNull
    final AppLovinAdDisplayListener videoDisplayListener = new AppLovinAdDisplayListener()
    {
        // Display start and hide map to OnVideoOpen and OnVideoClose for the unit last requested.
        @Override
        public void adDisplayed(AppLovinAd appLovinAd)
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(@NonNull Video.IVideo listener)
                {
                    listener.OnVideoOpen(Parameters.EProviders.APPLOVIN, requestedUnitId);
                }
            });
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd)
        {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(@NonNull Video.IVideo listener)
                {
                    listener.OnVideoClose(Parameters.EProviders.APPLOVIN, requestedUnitId);
                }
            });
        }
    };

    /**
     * Clicks are not reported to listeners.
     */
    @NonNull
    final AppLovinAdClickListener videoClickListener = new AppLovinAdClickListener()
    {
        @Override
        public void adClicked(AppLovinAd appLovinAd)
        {
        }
    };

    /**
     * Every SDK callback above fans out through this collection; VideoAddListener and
     * VideoRemoveListener change it.
     */
    @NonNull
    private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();

    /**
     * Set only in the SDK initialization callback and never cleared.
     */
    private boolean initialized = false;

    /**
     * Created at the end of the constructor; every load, show and readiness check uses this single
     * ad.
     */
    private final AppLovinIncentivizedInterstitial video;

    /**
     * The unit last asked to load or show; the single ad answers for it.
     */
    @Nullable
    private AdUnitId requestedUnitId = null;

    // Overrides

    @Override
    protected void OnDeviceIdGenerated(@NonNull String deviceId)
    {

    }

    /**
     * Reward amount and currency are not known up front for any unit; the real values arrive only
     * with OnVideoReward.
     */
    @Override
    public float GetRewardAmount(@Nullable AdUnitId adUnitId)
    {
        return 0;
    }

    @Nullable
    @Override
    public String GetRewardCurrency(@Nullable AdUnitId adUnitId)
    {
        return null;
    }

    /**
     * Unit IDs are not used to pick an ad, so the list is ignored.
     */
    @Override
    public void SetVideoUnitIds(@NonNull List<AdUnitId> adUnitIds)
    {

    }

    @Override
    public void VideoLoad(@Nullable AdUnitId unitId)
    {
        // The unit is recorded even when an ad is ready; in that case no preload starts and no
        // load callback follows this call.
        requestedUnitId = unitId;
        if (!VideoAvailable(unitId))
            video.preload(videoLoadListener);
    }

    @Override
    public boolean VideoShow(@Nullable AdUnitId unitId)
    {
        // Returns true whether or not an ad is ready; the unit is recorded first so display and
        // reward callbacks name it.
        requestedUnitId = unitId;
        video.show(GetAdSystem().GetActivity(), videoRewardListener, videoPlaybackListener, videoDisplayListener, videoClickListener);
        return true;
    }

    @Override
    public boolean VideoAvailable(@Nullable AdUnitId unitId)
    {
        // Readiness is that of the single ad, the same for every unit.
        return video.isAdReadyToDisplay();
    }

    @Override
    public void VideoAddListener(@NonNull Video.IVideo listener)
    {
        iVideoListeners.Add(listener);
    }

    @Override
    public void VideoRemoveListener(@NonNull Video.IVideo listener)
    {
        iVideoListeners.Remove(listener);
    }

    @Override
    public void VideoOnPlayerIdChanged(String id)
    {
        // The player ID becomes the SDK's user identifier.
        AppLovinSdk.getInstance(GetAdSystem().GetActivity()).setUserIdentifier(id);
    }

    @NonNull
    @Override
    public String GetServiceName()
    {
        return GetName();
    }

    // Status methods

    @Override
    public boolean IsInitializedForVideos() { return initialized; }

    @Override
    public void OnGDPRConsentStatusUpdated(Privacy.EGDPRConsentStatus status)
    {
        // The passed status is not used; the current status is read again from Privacy.
        SetGDPRConsentStatus();
    }

    @NonNull
    @Override
    protected JSONObject GetParameters(@NonNull JSONObject info)
    {
        info = Utils.JSONEmptyIfNull(info);

        AppLovinSdk instance = AppLovinSdk.getInstance(GetAdSystem().GetActivity());

        Utils.JSONPut(info, "SDK key", instance.getSdkKey());
        Utils.JSONPut(info, "Version", AppLovinSdk.VERSION);
        // isEnabled decides the reported status, independent of the initialized flag.
        Utils.JSONPut(info, "Status", instance.isEnabled() ? "initialized" : "not-initialized");

        WriteGDPRConsentStatusToJson(info);
        WriteConnectedModulesToJson(info);

        return info;
    }

    private void SetGDPRConsentStatus()
    {
        Privacy.EGDPRConsentStatus status = GetAdSystem().GetPrivacy().GetGDPRConsentStatus();
        // Only GRANTED counts as consent; every other status sends false.
        AppLovinPrivacySettings.setHasUserConsent(status == Privacy.EGDPRConsentStatus.GRANTED, GetAdSystem().GetActivity());
    }

    private void WriteGDPRConsentStatusToJson(@NonNull JSONObject info)
    {
        // Reads back what the SDK stores, so the report shows the last value SetGDPRConsentStatus
        // pushed.
        String value = AppLovinPrivacySettings.hasUserConsent(GetAdSystem().GetActivity()) ? "YES" : "NO";
        Utils.JSONPut(info, "GDPR consent status", value);
    }

    // Ctor

    private AppLovin(@NonNull Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.APPLOVIN.GetName());

        this.parameters = parameters;

        // Consent is registered and applied before initializeSdk so the SDK has it from the start;
        // the callback applies it again.
        AdSystem.GetInstance().GetPrivacy().AddListener(this);
        SetGDPRConsentStatus();

        AppLovinSdk.initializeSdk(GetAdSystem().GetActivity(), new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration)
            {
                // Runs when the SDK reports initialization; until then IsInitializedForVideos
                // returns false.
                initialized = true;

                SetGDPRConsentStatus();

                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
                {
                    @Override
                    public void perform(@NonNull Video.IVideo listener)
                    {
                        listener.OnVideoProviderInitialized(Parameters.EProviders.APPLOVIN);
                    }
                });
            }
        });

        video = AppLovinIncentivizedInterstitial.create(GetAdSystem().GetActivity());
    }

    @Keep
    public static class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int paramsKeyBase)
        {
            // No parameter is required, so a provider is built on every call.
            return new AppLovin(parameters);
        }
    }
}
