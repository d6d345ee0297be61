/*
 * Adapts the Vungle SDK to the ad system's video service. The constructor reads the app id and at
 * once initializes the SDK, registers for privacy changes and pushes the current GDPR consent. The
 * public video calls are delegated to an AdUnitsService, which creates one VideoUnit per ad unit
 * id; each unit loads and plays its placement through the SDK and relays SDK callbacks to every
 * listener in iVideoListeners. The load and show flags of a unit are guarded by that unit's
 * monitor, since SDK callbacks change them.
 */
package com.obvovel.adproviders;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.adunits.AdUnitsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.error.VungleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@Keep
class Vungle extends Provider implements IVideoService, Privacy.IPrivacyListener
{
  @Override
  protected void OnDeviceIdGenerated(
    @NonNull final String deviceId)
  {
  }

  @Override
  public void VideoLoad(
    @Nullable final AdUnitId unitId)
  {
    // Load, show and availability go through adUnitsService, which works on the VideoUnit objects
    // made by CreateAdUnit below.
    adUnitsService.Load(unitId);
  }

  @Override
  public boolean VideoShow(
    @Nullable final AdUnitId unitId)
  {
    return adUnitsService.Show(unitId);
  }

  @Override
  public boolean VideoAvailable(
    @Nullable final AdUnitId unitId)
  {
    return adUnitsService.IsAvailable(unitId);
  }

  @Override
  public void VideoAddListener(
    @NonNull final Video.IVideo listener)
  {
    iVideoListeners.Add(listener);
  }

  @Override
  public void VideoRemoveListener(
    @NonNull final Video.IVideo listener)
  {
    iVideoListeners.Remove(listener);
  }

  @Override
  public void VideoOnPlayerIdChanged(
    @Nullable final String playerId)
  {
    adUnitsService.OnPlayerIdChanged(playerId);
  }

  @NonNull
  @Override
  public String GetServiceName()
  {
    return GetName();
  }

  @Override
  public void SetVideoUnitIds(
    @NonNull final List<AdUnitId> videoUnitIds)
  {
    adUnitsService.SetAdUnitIds(videoUnitIds);
  }

  @Override
  public boolean IsInitializedForVideos()
  {
    // SDK-wide state, shared by all units rather than tracked per unit.
    return com.vungle.warren.Vungle.isInitialized();
  }

  @Nullable
  @Override
  public String GetRewardCurrency(
    @Nullable final AdUnitId id)
  {
    return adUnitsService.GetRewardCurrency(id);
  }

  @Override
  public float GetRewardAmount(
    @Nullable final AdUnitId id)
  {
    return adUnitsService.GetRewardAmount(id);
  }

  @NonNull
  @Override
  public JSONObject GetParameters(
    @NonNull final JSONObject existing)
  {
    final JSONObject results = Utils.JSONEmptyIfNull(existing);
    Utils.JSONPut(results, "App ID", appId);
    Utils.JSONPut(results, "Video ad unit IDs", adUnitsService.GetAllAdUnitIdsJson());
    // Status is asked from the SDK at call time, and the version entry is a fixed string rather
    // than read from the SDK.
    Utils.JSONPut(results, "Status", IsInitializedForVideos() ? "initialized" : "not-initialized");
    Utils.JSONPut(results, "Version", "6.9.1");
    WriteGDPRConsentStatusToJson(results);
    WriteConnectedModulesToJson(results);
    return results;
  }

  @Override
  public void OnGDPRConsentStatusUpdated(final Privacy.EGDPRConsentStatus newStatus)
  {
    // The passed status is ignored; SetGDPRConsentStatus reads the current one from the privacy
    // service.
    SetGDPRConsentStatus();
  }

  @Keep
  public static class Factory implements Provider.Factory
  {
    @Keep
    @Override
    public Provider Build(
      @NonNull final Map<Integer, Object> parameters,
      final int paramsKeyBase)
    {
      return new Vungle(parameters);
    }
  }

  private Vungle(
    @NonNull final Map<Integer, Object> parameters)
  {
    super(Parameters.EProviders.VUNGLE.GetName());
    this.parameters = parameters;
    // If the key is absent the cast yields null and init below receives a null app id.
    appId = (String)parameters.get(Parameters.EKey.VUNGLE_APP_ID);
    // Instance field initializers run before this constructor body, so iVideoListeners and
    // adUnitsService already exist when init callbacks or listener calls arrive.
    InitVungleSDK();
  }

  @NonNull
  private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();
  @Nullable
  private String appId = null;
  @NonNull
  private final AdUnitsService adUnitsService = new AdUnitsService() {
    @Override
    public AdUnitsService.AdUnit CreateAdUnit(@Nullable final AdUnitId unitId) {
      return new VideoUnit(unitId);
    }

    @Override
    public void OnPlayerIdChanged(@Nullable final String playerId)
    {
      // The player id is handed to the SDK as its incentivized user field before the base service
      // gets the change.
      com.vungle.warren.Vungle.setIncentivizedFields(playerId, null, null, null, null);
      super.OnPlayerIdChanged(playerId);
    }
  };

  private void InitVungleSDK()
  {
    com.vungle.warren.Vungle.init(
      appId,
      GetAdSystem().GetActivity().getApplicationContext(),
      new InitCallback()
      {
        @Override
        public void onSuccess()
        {
          // Listeners learn of success only through this callback; a failed init notifies no
          // listener and only logs.
          iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
          {
            @Override
            public void perform(@NonNull final Video.IVideo listener)
            {
              listener.OnVideoProviderInitialized(Parameters.EProviders.VUNGLE);
            }
          });
        }

        @Override
        public void onError(final VungleException e)
        {
          Log.e("AdSystem: Video", "Vungle: Failed to initialize! Error: "+ e.getLocalizedMessage());
          e.printStackTrace();
        }

        @Override
        public void onAutoCacheAdAvailable(final String placementId)
        {
        }
      });

    // Each call, including a re-init after a load or play error, registers this provider with the
    // privacy service and pushes consent again.
    GetAdSystem().GetPrivacy().AddListener(this);
    SetGDPRConsentStatus();
  }

  private void SetGDPRConsentStatus()
  {
    final Privacy.EGDPRConsentStatus status = GetAdSystem().GetPrivacy().GetGDPRConsentStatus();
    // Only GRANTED maps to OPTED_IN; every other status, including one not yet known, is sent as
    // OPTED_OUT.
    final com.vungle.warren.Vungle.Consent consent =
      status == Privacy.EGDPRConsentStatus.GRANTED
        ? com.vungle.warren.Vungle.Consent.OPTED_IN
        : com.vungle.warren.Vungle.Consent.OPTED_OUT;
    com.vungle.warren.Vungle.updateConsentStatus(consent, "1.0.0");
  }

  private void WriteGDPRConsentStatusToJson(
    @NonNull final JSONObject results)
  {
    com.vungle.warren.Vungle.Consent consent = com.vungle.warren.Vungle.getConsentStatus();
    String userConsentValue = "UNKNOWN";

    // With no consent recorded by the SDK the report says "UNKNOWN"; a consent value missing from
    // the map below yields null.
    if (consent != null)
    {
      Map<com.vungle.warren.Vungle.Consent, String> consentMap = new HashMap<>();
      consentMap.put(com.vungle.warren.Vungle.Consent.OPTED_IN, "YES");
      consentMap.put(com.vungle.warren.Vungle.Consent.OPTED_OUT, "NO");

      userConsentValue = consentMap.get(consent);
    }

    Utils.JSONPut(results, "GDPR consent status", userConsentValue);
  }

  /**
   * One placement: Load asks the SDK to cache it, IsLoaded asks the SDK whether it can play, and
   * Show plays it; isLoading and isShowing are only local bookkeeping set here and cleared by SDK
   * callbacks.
   */
  private class VideoUnit implements AdUnitsService.AdUnit
  {
    VideoUnit(final AdUnitId id)
    {
      this.id = id;
    }

    @Override
    public void Load()
    {
      synchronized (this)
      {
        // Set before the request so IsLoading reports true at once, even if the callback comes
        // later on another thread.
        isLoading = true;
      }

      com.vungle.warren.Vungle.loadAd(GetId().GetStringId(), new LoadAdCallback() {
        @Override
        public void onAdLoad(String placementReferenceId)
        {
          synchronized (VideoUnit.this)
          {
            // A result for a load that was marked obsolete is discarded: no listener is told, the
            // flag is cleared and a new load starts, with isLoading left true.
            if (isObsolete)
            {
              Log.d("AdSystem: Video", "Vungle: Loaded obsolete video "+ GetId() +", reloading.");
              isObsolete = false;
              Load();
              return;
            }

            isLoading = false;
          }

          Log.d("AdSystem: Video", "Vungle: Loaded video "+ GetId());
          iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
          {
            @Override
            public void perform(@NonNull final Video.IVideo listener)
            {
              listener.OnVideoLoad(Parameters.EProviders.VUNGLE, GetId());
            }
          });
        }

        @Override
        public void onError(String placementReferenceId, VungleException e)
        {
          synchronized (VideoUnit.this)
          {
            if (isObsolete)
            {
              Log.d("AdSystem: Video", "Vungle: Failed to load obsolete video "+ GetId() +", reloading.");
              isObsolete = false;
              Load();
              return;
            }

            isLoading = false;
          }

          Log.e("AdSystem: Video",
            "Vungle: Failed to load video "+
              GetId() +
              ", error: "+
              e.getLocalizedMessage());
          e.printStackTrace();
          iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
          {
            @Override
            public void perform(@NonNull final Video.IVideo listener)
            {
              listener.OnVideoLoadFailed(Parameters.EProviders.VUNGLE, GetId());
            }
          });
          // This code alone triggers a full re-init, after listeners have already been told of the
          // failure.
          if (e.getExceptionCode() == 9)
          {
            // Reinitialize the SDK on error code 9:
            InitVungleSDK();
          }
        }
      });

      Log.d("AdSystem: Video", "Vungle: Requested video load for id "+ GetId());
    }

    @Override
    public boolean IsLoading()
    {
      return isLoading;
    }

    @Override
    public void SetPlayerId(String playerId)
    {

    }

    @Override
    public boolean IsLoaded()
    {
      // Loaded state comes from the SDK, not from isLoading, so an ad cached by the SDK counts as
      // loaded.
      return com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId());
    }

    @Override
    public boolean IsShowing()
    {
      return isShowing;
    }

    @Override
    public boolean Show()
    {
      synchronized (this)
      {
        // The check and the play request run under the unit's lock; when the SDK cannot play,
        // false is returned and no flag changes.
        if (com.vungle.warren.Vungle.canPlayAd(GetId().GetStringId()))
        {
          Log.d("AdSystem: Video", "Vungle: Opening video "+ GetId());

          final AdConfig config = new AdConfig();
          config.setAdOrientation(2);

          com.vungle.warren.Vungle.playAd(GetId().GetStringId(), config, new PlayAdCallback() {
            @Override
            public void onAdStart(String placementReferenceId)
            {
              iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
              {
                @Override
                public void perform(@NonNull final Video.IVideo listener)
                {
                  listener.OnVideoOpen(Parameters.EProviders.VUNGLE, GetId());
                }
              });
            }

            @Override
            public void onAdEnd(String placementReferenceId, boolean wasSuccessfulView, boolean wasCallToActionClicked)
            {
            }

            @Override
            public void onAdEnd(String placementReferenceId)
            {
              synchronized(VideoUnit.this)
              {
                // Cleared under the unit's lock before listeners hear of the close, so a listener
                // that calls Show again sees the unit free.
                isShowing = false;
              }

              iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
              {
                @Override
                public void perform(@NonNull final Video.IVideo listener)
                {
                  listener.OnVideoClose(Parameters.EProviders.VUNGLE, GetId());
                }
              });
            }

            @Override
            public void onAdRewarded(String placementReferenceId)
            {
              iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
              {
                @Override
                public void perform(@NonNull final Video.IVideo listener)
                {
                  // The reward is always reported as currency "default" and amount 1, independent
                  // of GetRewardCurrency and GetRewardAmount, which return null and 0.
                  listener.OnVideoReward(
                    Parameters.EProviders.VUNGLE,
                    "default",
                    1,
                    GetId(),
                    null);
                }
              });
            }

            @Override
            public void onAdClick(String placementReferenceId)
            {
            }

            @Override
            public void onAdLeftApplication(String placementReferenceId)
            {
            }

            @Override
            public void onError(String placementReferenceId, VungleException e)
            {
              synchronized (VideoUnit.this)
              {
                // A failed play also frees the unit, then listeners get OnVideoOpenFailed.
                isShowing = false;
              }

              Log.e("AdSystem: Video",
                "Vungle: Error while opening/playing video "+
                  GetId() +
                  ", error: "+ e.getLocalizedMessage());
              e.printStackTrace();
              iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
              {
                @Override
                public void perform(@NonNull final Video.IVideo listener)
                {
                  listener.OnVideoOpenFailed(Parameters.EProviders.VUNGLE, GetId());
                }
              });

              if (e.getExceptionCode() == 9)
              {
                // Reinitialize the SDK on error code 9:
                InitVungleSDK();
              }
            }

            @Override
            public void onAdViewed(String placementReferenceId)
            {
              iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
              {
                @Override
                public void perform(@NonNull final Video.IVideo listener)
                {
                  listener.OnVideoImpressionSuccess(Parameters.EProviders.VUNGLE, GetId(), null);
                }
              });
            }
          });

          // Set after the play request is made, and true only means the request was made; the
          // outcome arrives through the callbacks above.
          isShowing = true;
          return true;
        }

        return false;
      }
    }

    @NonNull
    @Override
    public AdUnitId GetId()
    {
      return id;
    }

    @Override
    @Nullable
    public String GetRewardCurrency()
    {
      return null;
    }

    @Override
    public float GetRewardAmount()
    {
      return 0F;
    }

    private boolean isLoading = false;
    private boolean isObsolete = false;
    private boolean isShowing = false;
    private AdUnitId id;
  }
}
