/*
 * Adapts the Google Mobile Ads SDK to the ad system's provider, banner and video interfaces,
 * including ads that the SDK mediates from other networks. The constructor reads the flags,
 * registers for privacy and communicator events, applies the test-device setting, starts SDK
 * initialization on the UI thread and, if the banner module bit is set, builds a paused banner
 * view. Video calls go through an AdUnitsService whose units are interstitial or rewarded
 * wrappers; each unit loads and shows on the UI thread under its own lock and reports to the
 * shared video listeners. Once initialization completes, consent is passed to the mediated SDKs by
 * reflection, and each load request is non-personalized unless consent is granted. GetParameters
 * gathers this state into a JSON status report.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IBannersService;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

/**
 * Provider for both banners and full-screen video; instances come only through the nested Factory,
 * because the constructor is private.
 */
@Keep
class AdMob extends Provider implements AdSystem.IAdSystemNotification, Communicator.IInternalCommunicatorEvents, IBannersService, IVideoService, Privacy.IPrivacyListener {
    @Keep
    public static class Factory implements Provider.Factory {

        /**
         * Ignores paramsKeyBase and hands the whole parameter map to the constructor.
         */
        @Keep
        @Override
        public Provider Build(@NonNull Map<Integer, Object> parameters, int paramsKeyBase) {
            return new AdMob(parameters);
        }
    }

    /**
     * Created on the UI thread only when the banner module flag is set, so it is null before that
     * task runs and in setups without banners; each banner method checks for null first.
     */
    private AdView adMobView = null;
    /**
     * Listeners are held weakly, so registering does not keep them alive; WeakReference compares
     * by identity, so adding the same listener twice stores two entries.
     */
    @NonNull private final Set<WeakReference<Banners.IBanners>> iBannersListeners = new HashSet<>();
    /**
     * Set true by the banner view's load callback and false by its failure callback; hiding the
     * banner does not reset it.
     */
    private boolean bannerAvailable = false;
    @NonNull private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();
    /**
     * Upper-cased names of networks seen as ready at init or as the source of a loaded ad, e.g.
     * ADMOB; guarded by its own monitor because SDK callbacks write it while GetParameters reads
     * it.
     */
    @NonNull private final Set<String> activeMediatedProviders = new HashSet<>();

    @NonNull private final AdUnitsService adUnitsService = new AdUnitsService() {
        @Override
        public AdUnit CreateAdUnit(@NonNull AdUnitId id) {
            // Chooses the unit kind from the id's category: a category containing "interstitial"
            // in any case, e.g. "Main_Interstitial", gets an InterstitialAdUnit; every other
            // category, including an empty one, gets a RewardedVideoUnit.
            return id.GetCategory().toLowerCase().contains("interstitial")
                    ? new InterstitialAdUnit(id)
                    : new RewardedVideoUnit(id)
                    ;
        }

        @Override
        public void OnPlayerIdChanged(@Nullable String playerId) {
            // The outer field is updated before the base call, so any rewarded load that completes
            // afterwards attaches the new id as the server-side verification user id.
            AdMob.this.playerId = playerId;
            super.OnPlayerIdChanged(playerId);
        }
    };

    @Nullable private String playerId = null;
    /**
     * Read from the manifest meta-data in the constructor; stays null if the entry or the
     * meta-data bundle is missing.
     */
    @Nullable private String appId = null;
    /**
     * Upper-case hex MD5 of the device's ANDROID_ID while test ads are enabled, otherwise null.
     */
    @Nullable private volatile String testDeviceId = null;
    /**
     * Filled on the first GetParameters call and reused afterwards.
     */
    @Nullable private String sdkVersion = null;
    /**
     * Set only in the SDK initialization callback; until then consent updates are ignored and
     * IsInitializedForVideos reports false.
     */
    private boolean initialized = false;

    @Override
    public void OnTestModeChanged(boolean isTestMode) {
        // Recomputes the test-device setting for the new mode, so leaving test mode clears the id.
        RefreshTestModeStatus();
    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String token) {
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // nothing for AdMob
    }

    @Override
    public void VideoLoad(@Nullable AdUnitId specific_id) {
        adUnitsService.Load(specific_id);
    }

    @Override
    public boolean VideoShow(@Nullable AdUnitId specific_id) {
        // A unit's own Show always answers true and reports a failed open later through the
        // listeners.
        return adUnitsService.Show(specific_id);
    }

    @Override
    public boolean VideoAvailable(@Nullable AdUnitId specific_id) {
        return adUnitsService.IsAvailable(specific_id);
    }

    @Override
    public void VideoAddListener(@NonNull Video.IVideo listener) {
        iVideoListeners.Add(listener);
    }

    @Override
    public void VideoRemoveListener(@NonNull Video.IVideo listener) {
        iVideoListeners.Remove(listener);
    }

    @Override
    public void VideoOnPlayerIdChanged(@Nullable String playerId) {
        adUnitsService.OnPlayerIdChanged(playerId);
    }

    @NonNull
    @Override
    public String GetServiceName() {
        return GetName();
    }

    @Override
    public void SetVideoUnitIds(@NonNull List<AdUnitId> ids) {
        adUnitsService.SetAdUnitIds(ids);
    }

    @Override
    public boolean IsInitializedForVideos() {
        return initialized;
    }

    @Nullable
    @Override
    public String GetRewardCurrency(@Nullable AdUnitId specific_id) {
        return adUnitsService.GetRewardCurrency(specific_id);
    }

    @Override
    public float GetRewardAmount(@Nullable AdUnitId specific_id) {
        return adUnitsService.GetRewardAmount(specific_id);
    }

    @Override
    public void BannersShow() {
        // Pause and resume are posted to the layout so they run on the UI thread; without a
        // layout, or before the view exists, the call does nothing.
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (null == layout || null == adMobView) return;

        layout.post(new Runnable() {
            @Override
            public void run() {
                adMobView.resume();
            }
        });
    }

    @Override
    public void BannersHide() {
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (null == layout || null == adMobView) return;

        layout.post(new Runnable() {
            @Override
            public void run() {
                // The constructor also leaves the view paused, so a banner stays inactive until
                // BannersShow resumes it.
                adMobView.pause();
            }
        });
    }

    @Override
    public void BannersRefresh() {
        // Each refresh builds a new request, so a consent change since the last load takes effect
        // on the next refresh.
        LinearLayout layout = GetAdSystem().GetBannersLayout();
        if (null == layout || null == adMobView) return;

        layout.post(new Runnable() {
            @Override
            public void run() {
                // A fresh request on every refresh, non-personalized without consent as for
                // rewarded loads.
                AdRequest request = BuildConsentedRequest();
                adMobView.loadAd(request);
            }
        });
    }

    @Override
    public boolean BannersAvailable() {
        // Reflects only the result of the latest banner load.
        return bannerAvailable;
    }

    @Override
    public View BannersGetView() {
        return adMobView;
    }

    @Override
    public void BannersAddListener(@NonNull Banners.IBanners listener) {
        iBannersListeners.add (new WeakReference<Banners.IBanners>(listener));
    }

    @Override
    public void BannersRemoveListener(@NonNull final Banners.IBanners listener) {
        Utils.ForEach(iBannersListeners, new Utils.Action<Banners.IBanners>() {
            @Override
            public boolean perform(@Nullable Banners.IBanners item) {
                // Identity comparison: the action answers true only for the exact listener object
                // passed in, not for an equal one.
                return item == listener;
            }
        });
    }

    @NonNull @Override
    public JSONObject GetParameters(@NonNull JSONObject root) {
        JSONObject params = Utils.JSONEmptyIfNull(root);

        Utils.JSONPut(params, "App ID", appId);
        // The banner unit id comes straight from the parameters, so it is reported even when no
        // banner view was built.
        Utils.JSONPut(params, "Banners ad unit ID", parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
        Utils.JSONPut(params, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
        // Locked because SDK callbacks may add names at the same time.
        synchronized (activeMediatedProviders) {
            Utils.JSONPut(params, "Active mediated providers", activeMediatedProviders);
        }
        // Two flags give four states: banner view and completed init give "initialized"; view but
        // no init yet, "banners-initialized"; init but no view, "video-initialized"; neither,
        // "not-initialized".
        Utils.JSONPut(params, "Status",
                        adMobView != null
                            ? (initialized ? "initialized" : "banners-initialized")
                            : (initialized ? "video-initialized" : "not-initialized"));
        // The bundled properties file is read once and its "version" entry cached; if that entry
        // is missing, the SDK's own version string is used instead.
        if (sdkVersion == null) {
            Properties props = Utils.ReadPropertiesFile("play-services-ads.properties");
            sdkVersion = props.getProperty("version", MobileAds.getVersionString());
        }
        Utils.JSONPut(params, "Version", sdkVersion);

        // Each writer stores a nested JSON object, as a string, under its own key.
        WriteGDPRConsentStatusToJson(params);
        WriteConnectedModulesToJson(params);
        WriteMediatedProvidersVersionsToJson(params);

        return params;
    }

    @Override
    public void OnGDPRConsentStatusUpdated(final Privacy.EGDPRConsentStatus status) {
        if (!initialized) return; // applied again once initialization completes

        boolean gdprConsent = status == Privacy.EGDPRConsentStatus.GRANTED; // UNKNOWN considered as DENIED

        // Pass the consent to each mediated SDK via reflection, only if that SDK is present
        Class AppLovinSdk = null;
        // Each mediated SDK is probed with Class.forName; a missing class leaves the variable null
        // and that SDK is skipped, but a present SDK whose reflective call fails raises a
        // RuntimeException out of this method.
        try {
            AppLovinSdk = Class.forName("com.applovin.sdk.AppLovinSdk");
        }
        catch (Exception e) {
            // only if AppLovinSdk presents
        }
        if (AppLovinSdk != null) {
            try {
                Class AppLovinPrivacySettings = Class.forName("com.applovin.sdk.AppLovinPrivacySettings");
                // A static method, so the target is null; the activity is passed as the Context.
                AppLovinPrivacySettings.getMethod("setHasUserConsent", boolean.class, Context.class).invoke(null, gdprConsent, AdSystem.GetInstance().GetActivity());
            }
            catch (Exception e) {
                // The stack trace is printed before rethrowing, and the exception reaches whoever
                // called this method, including the initialization callback.
                e.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing AppLovin API via reflection. Probably API has changed.", e);
            }
        }

        Class UnityAds = null;
        try {
            UnityAds = Class.forName("com.unity3d.ads.UnityAds");
        }
        catch (Exception e) {
            // only if UnityAds presents
        }
        if (UnityAds != null) {
            try {
                // A metadata object is built per call with the activity as context, given the
                // consent flag and then committed.
                Class MetaData = Class.forName("com.unity3d.ads.metadata.MetaData");
                Object meta_data = MetaData.getConstructor(Context.class).newInstance(AdSystem.GetInstance().GetActivity());
                MetaData.getMethod("set", String.class, Object.class).invoke(meta_data, "gdpr.consent", gdprConsent);
                MetaData.getMethod("commit").invoke(meta_data);
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Unity Ads API via reflection. Probably API has changed.", e);
            }
        }

        Class Vungle = null;
        try {
            Vungle = Class.forName("com.vungle.warren.Vungle");
        }
        catch (Exception e) {
            // only if Vungle presents
        }
        if (Vungle != null) {
            try {
                // Granted maps to OPTED_IN and anything else, unknown included, to OPTED_OUT; the
                // name becomes the SDK's enum value through valueOf before the static update call.
                String consentStatusValue = gdprConsent ? "OPTED_IN" : "OPTED_OUT";
                Class Consent = Class.forName("com.vungle.warren.Vungle$Consent");
                Object consentStatus = Consent.getMethod("valueOf", String.class).invoke(null, consentStatusValue);
                Vungle.getMethod("updateConsentStatus", Consent, String.class).invoke(null, consentStatus, "1.0.0");
            }
            catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException("AdSystem: AdMob.OnGDPRConsentStatusUpdated: Exception while accessing Vungle API via reflection. Probably API has changed.", e);
            }
        }
    }

    private AdMob(@NonNull Map<Integer, Object> parameters) {
        // The provider name comes from the ADMOB enum entry, and GetServiceName returns it through
        // GetName.
        super(Parameters.EProviders.ADMOB.GetName());

        // Stored before the possible early return below, so GetParameters can still read it.
        this.parameters = parameters;

        int flags = 0;
        try {
            // A missing flags entry unboxes null and a non-Integer value fails the cast; either
            // way the constructor stops here, and the provider gets no listeners, no
            // initialization and no banners.
            flags = (int)parameters.get(Parameters.EKey.ADMOB_FLAGS);
        }
        catch (Exception e) {
            return;
        }

        // Registered before initialization starts, so consent changes during startup arrive,
        // though they are ignored until initialized is set.
        GetAdSystem().GetPrivacy().AddListener(this);
        GetAdSystem().GetCommunicator().AddInternalEventsListener(this);

        // Get application ID from AndroidManifest.xml
        final Activity activity = GetAdSystem().GetActivity();
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing meta-data bundle throws NullPointerException, which is caught and leaves
            // appId null.
            appId = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
        }
        catch (PackageManager.NameNotFoundException | NullPointerException e) {
            /* do nothing */
        }

        // Install test mode
        RefreshTestModeStatus();

        // Initialize
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Initialization starts on the UI thread; its completion callback is the only
                // place where initialized becomes true.
                MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // Set first so the consent update called below gets past its early-return
                        // guard.
                        initialized = true;

                        // register only the mediation providers reported as ready on init
                        Map<String, AdapterStatus> statusesMap = initializationStatus.getAdapterStatusMap();
                        for (Map.Entry<String, AdapterStatus> entry : statusesMap.entrySet()) {
                            // Only adapters in READY state are recorded here; others can still be
                            // recorded later when they serve a loaded ad.
                            if (entry.getValue().getInitializationState() == AdapterStatus.State.READY) {
                                RegisterActiveMediatedProvider(entry.getKey());
                            }
                        }

                        // Set the actual GDPR consent status after initialization
                        OnGDPRConsentStatusUpdated(GetAdSystem().GetPrivacy().GetGDPRConsentStatus());

                        // Notify listeners
                        iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                            @Override
                            public void perform(@NonNull Video.IVideo listener) {
                                listener.OnVideoProviderInitialized(Parameters.EProviders.ADMOB);
                            }
                        });
                    }
                });
            }
        });

        // Create Banners
        if ((flags & Parameters.EModule.BANNERS) == Parameters.EModule.BANNERS) {
            // The bitmask test needs every bit of BANNERS to be set in flags; even with the bit
            // set, no view is created when there is no banners layout.
            final LinearLayout layout = GetAdSystem().GetBannersLayout();
            if (null != layout) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // initialize adMobView
                        adMobView = new AdView(activity);
                        adMobView.setAdSize(AdSize.SMART_BANNER);
                        // The banner unit id is cast from the parameter map, so a missing entry
                        // gives null.
                        adMobView.setAdUnitId((String)parameters.get(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID));
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each callback forwards to every live weak listener with the
                                // ADMOB provider id; load success and failure also set
                                // bannerAvailable before notifying.
                                adMobView.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        bannerAvailable = true;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners listener) {
                                                listener.OnBannersLoaded(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        bannerAvailable = false;
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners listener) {
                                                listener.OnBannersLoadFailed(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdOpened() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners listener) {
                                                listener.OnBannersOpen(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        Utils.ForEach(iBannersListeners, new Utils.SimpleAction<Banners.IBanners>() {
                                            @Override
                                            public void simplePerform(Banners.IBanners listener) {
                                                listener.OnBannersClose(Parameters.EProviders.ADMOB);
                                            }
                                        });
                                    }
                                });
                                AdRequest request = new AdRequest.Builder().build();
                                // The view starts paused; BannersShow resumes it and
                                // BannersRefresh issues a consent-aware load.
                                adMobView.pause();
                            }
                        });
                    }
                });
            }
        }
    }

    // IAdSystemNotification
    @Override public void OnResume() {}
    /**
     * These lifecycle and system notifications need no handling; banner pausing is driven only by
     * BannersShow and BannersHide.
     */
    @Override public void OnPause() {}
    @Override public void OnCreate() {}
    @Override public void OnDestroy() {}
    @Override public void OnStart() {}
    @Override public void OnStop() {}
    @Override public void OnPlayerIdSet(String playerId) {}
    @Override public void OnAdvertisingIdReceived() {}
    @Override protected void OnDeviceIdGenerated(@NonNull String deviceId) {}
    // ~IAdSystemNotification

    private void RegisterActiveMediatedProvider(String adapterName) {
        // example: com.google.ads.mediation.tapjoy.TapjoyMediationAdapter
        if (adapterName == null) return;

        int p = adapterName.lastIndexOf(".");
        // The prefix is stripped only when at least one character follows the last dot, so a name
        // such as "a." stays unchanged.
        if (p >= 0 && adapterName.length() >= p + 2)
            adapterName = adapterName.substring(p + 1);

        // Names of the SDK's own adapters are folded into the AdMob name.
        String[] bannedAdapters = new String[] { "MobileAds", "AdMobAdapter" };
        for (String a: bannedAdapters) {
            if (adapterName.equals(a))
                adapterName = "AdMob";
        }

        // replace removes every occurrence anywhere in the name. Example:
        // "com.google.ads.mediation.tapjoy.TapjoyMediationAdapter" was cut to
        // "TapjoyMediationAdapter", which becomes "TapjoyMediation", then "Tapjoy", then "TAPJOY";
        // "AdMobAdapter" was renamed "AdMob" and ends as "ADMOB".
        String providerName = adapterName.replace("Adapter", "").replace("Mediation", "").toUpperCase();

        synchronized (activeMediatedProviders) {
            // A set, so repeated reports of the same network collapse to one name.
            activeMediatedProviders.add(providerName);
        }
    }

    /** A request that asks for non-personalized ads ("npa"="1") unless GDPR consent is granted; every ad load uses it. */
    @NonNull
    private static AdRequest BuildConsentedRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        // The consent status is read when each request is built, so every new load reflects the
        // latest status.
        if (AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus() != Privacy.EGDPRConsentStatus.GRANTED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    private void WriteGDPRConsentStatusToJson(@NonNull JSONObject root) {
        JSONObject result = new JSONObject();

        // AdMob's own entry is the ad system's consent status name, not a value read from the SDK.
        Utils.JSONPut(result, "AdMob", AdSystem.GetInstance().GetPrivacy().GetGDPRConsentStatus().GetName());

        Class AppLovinSdk = null;
        try {
            AppLovinSdk = Class.forName("com.applovin.sdk.AppLovinSdk");
        }
        catch (Exception e) {
            // only if AppLovinSdk presents
        }
        if (AppLovinSdk != null) {
            // Stays "UNKNOWN" if the reflective read fails; otherwise it is YES or NO from the
            // consent stored in that SDK.
            String value = "UNKNOWN";
            try {
                Class AppLovinPrivacySettings = Class.forName("com.applovin.sdk.AppLovinPrivacySettings");
                boolean consent = (Boolean)AppLovinPrivacySettings.getMethod("hasUserConsent", Context.class).invoke(null, AdSystem.GetInstance().GetActivity());
                value = consent ? "YES" : "NO";
            }
            catch (Exception e) {
                e.printStackTrace();
                /* others do nothing */
            }
            Utils.JSONPut(result, "AppLovin", value);
        }

        Class AudienceNetworkAds = null;
        try {
            AudienceNetworkAds = Class.forName("com.facebook.ads.AudienceNetworkAds");
        }
        catch (Exception e) {
            // only if AudienceNetworkAds presents
        }
        if (AudienceNetworkAds != null) {
            // Present but not queried, so it is reported as N_A.
            Utils.JSONPut(result, "Facebook Audience Network", "N_A");
        }

        Class Vungle = null;
        try {
            Vungle = Class.forName("com.vungle.warren.Vungle");
        }
        catch (Exception e) {
            // only if Vungle presents
        }
        if (Vungle != null) {
            String value = "UNKNOWN";
            try {
                Map<String, String> map = new HashMap<>();
                map.put("OPTED_IN", "YES");
                map.put("OPTED_OUT", "NO");

                Object consentStatus = Vungle.getMethod("getConsentStatus").invoke(null);
                Class Consent = Class.forName("com.vungle.warren.Vungle$Consent");
                String name = (String)Consent.getMethod("name").invoke(consentStatus);

                // Names other than OPTED_IN and OPTED_OUT are absent from the map, so for them
                // value becomes null.
                if (name != null) value = map.get(name);
            }
            catch (Exception e) {
                e.printStackTrace();
                /* do nothing */
            }
            Utils.JSONPut(result, "Vungle", value);
        }

        Class UnityAds = null;
        try {
            UnityAds = Class.forName("com.unity3d.ads.UnityAds");
        }
        catch (Exception e) {
            // only if UnityAds presents
        }
        if (UnityAds != null) {
            Utils.JSONPut(result, "Unity Ads", "N_A");
        }

        // The nested object goes in as its string form, not as a JSON child object.
        Utils.JSONPut(root, "GDPR consent status", result.toString());
    }

    private void WriteMediatedProvidersVersionsToJson(@NonNull JSONObject root) {
        JSONObject result = new JSONObject();
        class ProviderInfo {
            public String providerName;
            public String adapterClassName;
            public String versionClassName;
            public String versionFieldName;
            public ProviderInfo (String providerName, String adapterClassName, String versionClassName, String versionFieldName) {
                this.providerName = providerName;
                this.adapterClassName = adapterClassName;
                this.versionClassName = versionClassName;
                this.versionFieldName = versionFieldName;
            }
        }
        List<ProviderInfo> providerInfos = new ArrayList<>();
        // Each entry pairs a mediation adapter class with the SDK class that holds a static
        // version field.
        providerInfos.add(new ProviderInfo("AppLovin", "com.google.ads.mediation.applovin.AppLovinMediationAdapter", "com.applovin.sdk.AppLovinSdk", "VERSION"));
        providerInfos.add(new ProviderInfo("Facebook Audience Network", "com.google.ads.mediation.facebook.FacebookMediationAdapter", "com.facebook.ads.BuildConfig", "VERSION_NAME"));
        providerInfos.add(new ProviderInfo("Unity Ads", "com.google.ads.mediation.unity.UnityMediationAdapter", "com.unity3d.ads.BuildConfig", "VERSION_NAME"));
        providerInfos.add(new ProviderInfo("Vungle", "com.google.ads.mediation.vungle.VungleMediationAdapter", "com.vungle.warren.BuildConfig", "VERSION_NAME"));
        for (ProviderInfo info : providerInfos) {
            Class VersionClass = null;
            Class AdapterClass = null;
            try {
                VersionClass = Class.forName(info.versionClassName);
                AdapterClass = Class.forName(info.adapterClassName);
            }
            catch (Exception e) {
                // only if provider presents
            }
            // Both the adapter and the SDK class must load; if either is missing, that provider is
            // left out without a log.
            if (VersionClass == null || AdapterClass == null) continue;
            try {
                Field field = VersionClass.getField(info.versionFieldName);
                // The field is static, so it is read with a null receiver; a non-String value
                // fails the cast and is only logged.
                String value = (String) field.get(null);
                Utils.JSONPut(result, info.providerName, value);
            }
            catch (Exception e) {
                e.printStackTrace();
                // do nothing
            }
        }
        Utils.JSONPut(root, "Mediated providers versions", result.toString());
    }

    private void RefreshTestModeStatus() {
        // The device list is cleared first, so when test ads are not configured the SDK is left
        // with no test device.
        PassTestDeviceIdToAdMob(null);

        // Test ads need all three: the ad system in test mode, the ADMOB_ENABLE_TEST_ADS key
        // present, and its value equal to 1.
        boolean configuredForTestAds = AdSystem.GetInstance().IsTestMode() && parameters.containsKey(Parameters.EKey.ADMOB_ENABLE_TEST_ADS) && ((int)parameters.get(Parameters.EKey.ADMOB_ENABLE_TEST_ADS)) == 1;
        if (configuredForTestAds) {
            CalcTestDeviceId();
            PassTestDeviceIdToAdMob(testDeviceId);
        }
        else {
            testDeviceId = null;
        }
    }

    private void CalcTestDeviceId() {
        // If ANDROID_ID is null, getBytes throws, the catch leaves hex null and testDeviceId
        // becomes null, so no test device is registered.
        String rawDeviceId = Settings.Secure.getString(GetAdSystem().GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        String hex = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The MD5 digest of the id's bytes in the platform default charset is hex-encoded and
            // then upper-cased.
            hex = Utils.AsHex(digest.digest(rawDeviceId.getBytes()));
            hex = hex.toUpperCase();
        }
        catch (Exception e) {
            // leave the id unset
        }
        testDeviceId = hex;
    }

    private void PassTestDeviceIdToAdMob(String id) {
        // A null id passes a null list rather than a list holding null.
        List<String> testDeviceIds = id == null
                ? null
                : Arrays.asList(id);
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // This is the SDK's global request configuration, so it affects every later request from
        // any unit or banner.
        MobileAds.setRequestConfiguration(configuration);
    }

    /**
     * Base for both full-screen formats: it is the FullScreenContentCallback attached to each
     * loaded ad, and writes to ad, isLoading, isObsolete and isShowing happen under its own
     * monitor.
     */
    private abstract class AdUnit extends FullScreenContentCallback implements AdUnitsService.AdUnit {
        /**
         * The loaded SDK ad, cast by subclasses; null means nothing is ready to show, because no
         * load has finished or the last ad was shown or failed to show.
         */
        protected Object ad;
        protected boolean isLoading = false;
        /**
         * Set only by the rewarded subclass, to discard a load started before the player id
         * changed.
         */
        protected boolean isObsolete = false;
        protected boolean isShowing = false;
        protected final AdUnitId id;

        AdUnit(AdUnitId id) {
            this.id = id;
        }

        @Override
        public void Load() {
            // The old ad is cleared and loading marked at once on the caller's thread, so IsLoaded
            // and IsLoading are correct before the UI thread runs the actual request.
            synchronized (this) {
                ad = null;
                isLoading = true;
            }
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // DoLoad runs under the unit lock; the SDK callbacks arrive later and take the
                    // lock themselves.
                    synchronized (AdUnit.this) {
                        DoLoad();
                    }
                }
            });
        }

        @Override
        public boolean Show() {
            synchronized (this) {
                // Set before the attempt, so IsShowing is already true when Show returns.
                isShowing = true;
            }
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AdUnit.this) {
                        // A false result, e.g. when no ad is loaded, clears isShowing and reports
                        // an open failure; Show's return value does not reflect it.
                        if (!DoShow()) {
                            isShowing = false;

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo listener) {
                                    listener.OnVideoOpenFailed(Parameters.EProviders.ADMOB, AdUnit.this.GetId());
                                }
                            });
                        }
                    }
                }
            });
            // Always true: success or failure is reported only through listener callbacks.
            return true;
        }

        @Override
        public boolean IsLoading() {
            // Read without the lock, unlike IsLoaded.
            return isLoading;
        }

        @Override
        public boolean IsLoaded() {
            synchronized (this) {
                return ad != null;
            }
        }

        @Override
        public boolean IsShowing() {
            return isShowing;
        }

        @Override
        public AdUnitId GetId() {
            return id;
        }

        @Override
        public void SetPlayerId(@Nullable String playerId) {
            // nothing for interstitial
        }

        @Nullable @Override
        public String GetRewardCurrency() {
            // nothing for interstitial
            return null;
        }

        @Override
        public float GetRewardAmount() {
            // nothing for interstitial
            return 0f;
        }

        public abstract String GetFormat();

        @NonNull
        protected Map<String,String> GetAdditionalParamsForSuccessfulImpression() {
            // Example result: adFormat "Rewarded", responseId from the response or empty,
            // mediatedProvider as the adapter class name or empty, and credentials from the first
            // adapter response without an error, written back as JSON; later adapter responses are
            // skipped.
            Map<String, String> result = new HashMap<>();
            result.put("adFormat", GetFormat());
            // Without response info, only adFormat is present.
            ResponseInfo responseInfo = GetResponseInfo();
            if (responseInfo != null) {
                result.put("responseId", responseInfo.getResponseId() != null ? responseInfo.getResponseId() : "");
                result.put("mediatedProvider", responseInfo.getMediationAdapterClassName() != null ? responseInfo.getMediationAdapterClassName() : "");
                for (AdapterResponseInfo info : responseInfo.getAdapterResponses()) {
                    if (info.getAdError() != null) continue;
                    String credentials = info.getCredentials();
                    JSONObject credentialsJson = Utils.JSONEmptyIfNull(Utils.JSONParse(credentials));
                    result.put("credentials", credentialsJson.toString());
                    break;
                }
            }
            return result;
        }

        protected abstract void      DoLoad();
        protected abstract boolean   DoShow();
        @Nullable protected abstract ResponseInfo GetResponseInfo();
        @Nullable protected String GetMediationProviderName() {
            // Gives the full adapter class name from the response, or null when no ad is loaded.
            String result = null;
            ResponseInfo responseInfo = GetResponseInfo();
            if (responseInfo != null)
                result = responseInfo.getMediationAdapterClassName();
            return result;
        }

        // FullScreenContentCallback
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // A failed show consumes the ad, so a new Load is needed before the next show.
            synchronized (this) {
                ad = null;
                isShowing = false;
            }

            Log.e("AdSystem: Video", "AdMob: Failed to show ad " + GetId() + ", error code: " + adError.getCode() + ", reason: " + adError.getCause());

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoOpenFailed(Parameters.EProviders.ADMOB, AdUnit.this.GetId());
                }
            });
        }

        public void onAdShowedFullScreenContent() {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoOpen(Parameters.EProviders.ADMOB, AdUnit.this.GetId());
                }
            });
        }

        public void onAdDismissedFullScreenContent() {
            synchronized (this) {
                // The ad is single-use; after dismissal the unit reports not loaded until it is
                // loaded again.
                ad = null;
                isShowing = false;
            }

            Log.d("AdSystem: Video", "AdMob: Closed ad " + GetId() + ".");

            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoClose(Parameters.EProviders.ADMOB, AdUnit.this.GetId());
                }
            });
        }

        public void onAdImpression() {
            // Built once before the loop so every listener gets the same map; response details are
            // included only while ad is still set.
            final Map<String,String> additionalImpressionSuccessParams = GetAdditionalParamsForSuccessfulImpression();
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                @Override
                public void perform(@NonNull Video.IVideo listener) {
                    listener.OnVideoImpressionSuccess(Parameters.EProviders.ADMOB, AdUnit.this.GetId(), additionalImpressionSuccessParams);
                }
            });
        }
        // ~FullScreenContentCallback
    }

    /**
     * Interstitial wrapper with no reward and no player id, so its loads are never marked
     * obsolete.
     */
    private class InterstitialAdUnit extends AdUnit {
        InterstitialAdUnit(AdUnitId id) {
            super(id);
        }

        public InterstitialAd GetInterstitialAd() {
            synchronized (this) {
                return (InterstitialAd)ad;
            }
        }

        @Override
        protected void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested interstitial load for id " + GetId());
            // A new consent-aware request for each load.
            AdRequest request = BuildConsentedRequest();
            InterstitialAd.load(GetAdSystem().GetActivity(),
                    GetId().GetStringId(),
                    request,
                    new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                                    synchronized (InterstitialAdUnit.this) {
                                        // The ad is stored, the load flag cleared and the serving
                                        // network recorded under one lock, so IsLoaded and
                                        // IsLoading change together.
                                        ad = interstitialAd;
                                        isLoading = false;
                                        RegisterActiveMediatedProvider(GetMediationProviderName());
                                    }
                                    // Routes this ad's show, dismiss, failure and impression
                                    // events to the AdUnit base callbacks.
                                    interstitialAd.setFullScreenContentCallback(InterstitialAdUnit.this);
                                    Log.d("AdSystem: Video", "AdMob: Loaded interstitial " + GetId() + " from mediated provider " + GetMediationProviderName());

                                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                        @Override
                                        public void perform(@NonNull Video.IVideo listener) {
                                            listener.OnVideoLoad(Parameters.EProviders.ADMOB, InterstitialAdUnit.this.GetId());
                                        }
                                    });
                                }

                                @Override
                                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                                    synchronized (InterstitialAdUnit.this) {
                                        // Only the flag is cleared; ad is still null from Load, so
                                        // IsLoaded stays false.
                                        isLoading = false;
                                    }

                                    Log.e("AdSystem: Video", "AdMob: Failed to load interstitial " + GetId() + ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());

                                    iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                        @Override
                                        public void perform(@NonNull Video.IVideo listener) {
                                            listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, InterstitialAdUnit.this.GetId());
                                        }
                                    });
                                }
                            });
        }

        @Override
        protected boolean DoShow() {
            // Called under the unit lock on the UI thread; with no ad it returns false, so Show
            // reports an open failure.
            if (ad == null) return false;

            Log.d("AdSystem: Video", "AdMob: Opening interstitial " + GetId() + " from " + GetMediationProviderName() + " provider.");

            InterstitialAd interstitialAd = GetInterstitialAd();
            // Shown over the ad system's current activity; the outcome arrives through the
            // full-screen callbacks.
            interstitialAd.show(GetAdSystem().GetActivity());
            return true;
        }

        @Nullable @Override
        protected ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null
                        ? GetInterstitialAd().getResponseInfo()
                        : null;
            }
        }

        @Override
        public String GetFormat() {
            return "Interstitial";
        }
    }

    /**
     * Rewarded wrapper: attaches the player id for server-side verification and caches the ad's
     * reward type and amount.
     */
    private class RewardedVideoUnit extends AdUnit {
        /**
         * Written by UpdateRewardInfo; 0 and null until the first successful load, then kept from
         * the previous ad until the next update runs.
         */
        private float rewardAmount;
        private String rewardCurrency;

        RewardedVideoUnit(AdUnitId id) {
            super(id);
        }

        public RewardedAd GetRewardedAd() {
            synchronized (this) {
                return (RewardedAd)ad;
            }
        }

        @Override
        protected void DoLoad() {
            Log.d("AdSystem: Video", "AdMob: Requested video load for id " + GetId());
            AdRequest request = BuildConsentedRequest();
            RewardedAd.load(GetAdSystem().GetActivity(),
                    GetId().GetStringId(),
                    request,
                    new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                            synchronized (RewardedVideoUnit.this) {
                                isLoading = false;
                                // A load started before a player-id change is thrown away and a
                                // new one started, so the ad that gets shown carries the current
                                // id; Load takes this same lock again, which Java monitors allow.
                                if (isObsolete) {
                                    Log.d("AdSystem: Video", "AdMob: Loaded obsolete video " + GetId() + ", reloading.");
                                    isObsolete = false;
                                    Load();
                                    return;
                                }

                                ad = rewardedAd;
                                RegisterActiveMediatedProvider(GetMediationProviderName());
                                // Posted to the UI thread, so the reward values can briefly lag
                                // behind the newly loaded ad.
                                UpdateRewardInfo();
                            }
                            rewardedAd.setFullScreenContentCallback(RewardedVideoUnit.this);
                            // Uses the outer playerId as it is when the load completes; without
                            // one, no verification options are set.
                            if (playerId != null) {
                                ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder().setUserId(playerId).build();
                                rewardedAd.setServerSideVerificationOptions(options);
                            }
                            Log.d("AdSystem: Video", "AdMob: Loaded video " + GetId() + " from mediated provider " + GetMediationProviderName());

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo listener) {
                                    listener.OnVideoLoad(Parameters.EProviders.ADMOB, RewardedVideoUnit.this.GetId());
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            synchronized (RewardedVideoUnit.this) {
                                isLoading = false;
                                // Same obsolete check as on success: the failure is not reported,
                                // and a fresh load starts instead.
                                if (isObsolete) {
                                    Log.d("AdSystem: Video", "AdMob: Failed to load obsolete video " + GetId() + ", reloading.");
                                    isObsolete = false;
                                    Load();
                                    return;
                                }
                            }

                            Log.e("AdSystem: Video", "AdMob: Failed to load video " + GetId() + ", error code: " + loadAdError.getCode() + ", reason: " + loadAdError.getCause());

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo listener) {
                                    listener.OnVideoLoadFailed(Parameters.EProviders.ADMOB, RewardedVideoUnit.this.GetId());
                                }
                            });
                        }
                    }
            );
        }

        @Override
        protected boolean DoShow() {
            if (ad == null) return false;

            final RewardedAd rewardedAd = GetRewardedAd();

            Log.d("AdSystem: Video", "AdMob: Opening video " + GetId() + " from " + GetMediationProviderName() + " provider.");

            // The expected reward is only logged; the reward actually granted arrives in the
            // callback below.
            RewardItem rewardItem = rewardedAd.getRewardItem();
            Log.d("AdSystem: Video", "AdMob: Expected reward: type = " + rewardItem.getType() + ", amount = " + rewardItem.getAmount());

            rewardedAd.show(GetAdSystem().GetActivity(),
                    new OnUserEarnedRewardListener() {
                        // Reports the reward with the SDK's type and amount, plus the serving
                        // adapter class and the response id, each replaced by an empty string when
                        // null.
                        public void onUserEarnedReward(@NonNull final RewardItem rewardItem) {
                            String mediatedProvider = GetMediationProviderName();
                            ResponseInfo responseInfo = GetResponseInfo();
                            String responseIdForProvider = "";
                            if (responseInfo != null)
                                responseIdForProvider = responseInfo.getResponseId();
                            final Map<String,String> additionalOnRewardParams = new HashMap<>();
                            additionalOnRewardParams.put("mediatedProvider", mediatedProvider == null ? "" : mediatedProvider);
                            additionalOnRewardParams.put("responseId", responseIdForProvider == null ? "" : responseIdForProvider);

                            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>() {
                                @Override
                                public void perform(@NonNull Video.IVideo listener) {
                                    listener.OnVideoReward(Parameters.EProviders.ADMOB,
                                            rewardItem.getType(),
                                            rewardItem.getAmount(),
                                            RewardedVideoUnit.this.GetId(),
                                            additionalOnRewardParams);
                                }
                            });
                        }
                    }
            );

            // True means the show was handed to the SDK; onAdShowedFullScreenContent confirms the
            // open itself.
            return true;
        }

        @Override
        public void SetPlayerId(String playerId) {
            synchronized (this) {
                // Three cases: a load in flight is marked obsolete and redone when it ends; a
                // loaded ad is dropped by reloading now; an idle unit needs nothing, since its
                // next load reads the new id.
                if (IsLoading()) {
                    isObsolete = true;
                }
                else if (IsLoaded()) {
                    Load();
                }
            }
        }

        @Nullable @Override
        public String GetRewardCurrency() {
            // Unlocked read of the value cached by UpdateRewardInfo.
            return rewardCurrency;
        }

        @Override
        public float GetRewardAmount() {
            return rewardAmount;
        }

        private void UpdateRewardInfo() {
            final RewardedVideoUnit video = this;
            GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (video) {
                        // Checks ad again because it may have been shown and cleared before this
                        // task ran.
                        if (ad != null) {
                            RewardItem rewardItem = GetRewardedAd().getRewardItem();
                            // The SDK's integer amount becomes a float, e.g. 10 becomes 10.0f, and
                            // the reward type string becomes the currency.
                            rewardAmount = (float)rewardItem.getAmount();
                            rewardCurrency = rewardItem.getType();
                        }
                    }
                }
            });
        }

        @Nullable @Override
        protected ResponseInfo GetResponseInfo() {
            synchronized (this) {
                return ad != null
                        ? GetRewardedAd().getResponseInfo()
                        : null;
            }
        }

        @Override
        public String GetFormat() {
            return "Rewarded";
        }
    }
}
