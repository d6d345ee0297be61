/*
 * Shows banner ads from several providers inside the AdSystem's shared banners layout. At any time
 * it shows at most one provider, the first one in priority order that reports content available.
 * The constructor builds every provider and adds each view to the layout, hidden. Refresh sets the
 * priority order from the server's comma-separated "Banner" value. Provider callbacks switch to a
 * higher-priority provider when its content loads, or fall back when the current one fails. While
 * banners are shown and the app is active, a timer asks every prioritised provider for new content
 * every 30 seconds.
 */
package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public class Banners extends Module
{
  /**
   * Set by Show and cleared by Hide; ShowBanner and StartSchedule do nothing while it is false.
   */
  private boolean            show        = false;
  /**
   * Follows the app's OnStart/OnStop. The refresh timer runs only while both this and show are
   * true.
   */
  private          boolean   appActive   = true;
  @Nullable
  private          Timer     timer       = null;
  @Nullable
  private          IBannersService     currentProvider = null;
  @NonNull
  private          List<IBannersService>     priorities  = new LinkedList<>();
  @NonNull
  private          IBannersService[]   banners     = new IBannersService[0];
  @Nullable
  final IBanners   listener;
  @NonNull
  private final    AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
  {
    @Override
    public void OnCreate()
    {
    }

    @Override
    public void OnStart()
    {
      appActive = true;
      // Restarts the schedule on return to the foreground, but only if Show was called and not
      // undone.
      StartSchedule();
    }

    @Override
    public void OnResume()
    {
    }

    @Override
    public void OnPause()
    {
    }

    @Override
    public void OnStop()
    {
      appActive = false;
      // A cancelled java.util.Timer cannot be scheduled again, so it is dropped and StartSchedule
      // later builds a new one.
      if (timer != null)
      {
        timer.cancel();
      }
      timer = null;
    }

    @Override
    public void OnDestroy() {}

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public void OnRemotePushNotificationsTokenSet(String token) {}

    @Override
    public void OnPlayerIdSet(String id) {}

    @Override
    public void OnAdvertisingIdReceived() {}
  };
  @NonNull
  private final     IBanners      providersListener  = new IBanners()
  {
    @Override
    public void OnBannersOpen(@NonNull final Parameters.EProviders provider)
    {
      if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
      {
        Log.d("AdSystem: Banners", "OnBannersOpen(" + provider + ")");
      }
      // Listener events are queued through the AdSystem rather than called on the provider's
      // thread.
      GetAdSystem().AddCallback(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null)
              {
                listener.OnBannersOpen(provider);
              }
            }
          }
      );
    }

    @Override
    public void OnBannersClose(@NonNull final Parameters.EProviders provider)
    {
      if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
      {
        Log.d("AdSystem: Banners", "OnBannersClose(" + provider + ")");
      }
      GetAdSystem().AddCallback(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null)
              {
                listener.OnBannersClose(provider);
              }
            }
          }
      );
    }

    @Override
    public void OnBannersLoaded(@NonNull final Parameters.EProviders provider)
    {
      if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
      {
        Log.d("AdSystem: Banners", "OnBannersLoaded(" + provider + ")");
      }
      // Example: priorities [A, B, C], current C, B loads. A is checked and does not match, then B
      // matches, so C is hidden and ShowBanner picks the first available provider, which may be A.
      // With no current provider, any listed provider that loads triggers a re-show.
      for(IBannersService prov : priorities)
      {
        // Reached the current provider: the loaded one is not of higher priority
        if (prov == currentProvider) break;

        // Provider whose content was loaded is earlier in the priority list, so switch to it
        if( ((Provider) prov).GetId() == provider.asInt())
        {
          HideBanner();
          ShowBanner();
          break;
        }
      }
      GetAdSystem().AddCallback(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null)
              {
                listener.OnBannersLoaded(provider);
              }
            }
          }
      );
    }

    @Override
    public void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider)
    {
      if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
      {
        Log.d("AdSystem: Banners", "OnBannersLoadFailed(" + provider + ")");
      }
      // Only a failure of the provider on screen matters. ShowBanner may pick the same provider
      // again if it still reports available.
      if(currentProvider != null && ((Provider) currentProvider).GetId() == provider.asInt())
      {
        HideBanner();
        ShowBanner();
      }
      GetAdSystem().AddCallback(
          new Runnable()
          {
            @Override
            public void run()
            {
              if (listener != null)
              {
                listener.OnBannersLoadFailed(provider);
              }
            }
          }
      );
    }
  };

  public interface IBanners
  {
    void OnBannersOpen(@NonNull final Parameters.EProviders provider);

    void OnBannersClose(@NonNull final Parameters.EProviders provider);

    void OnBannersLoaded(@NonNull final Parameters.EProviders provider);

    void OnBannersLoadFailed(@NonNull final Parameters.EProviders provider);
  }

  @Keep
  public Banners(@NonNull Communicator communicator, @Nullable IBanners listener, @NonNull Map<Integer,Object> parameters)
  {
    super(communicator, "Banners");
    this.listener = listener;
    // Registers for lifecycle notifications so the timer follows app start and stop; Release
    // removes this.
    GetAdSystem().AddListener(adsystemService);

    final LinearLayout layout = GetAdSystem().GetBannersLayout();

    if(layout != null)
    {
      // Providers are built only when a banners layout exists, otherwise nothing can be displayed.
      final List<IBannersService> sources = Provider.BuildAll(Parameters.EModule.BANNERS, parameters, IBannersService.class);
      banners = sources.toArray(new IBannersService[sources.size()]);

      for (final IBannersService banner : banners)
      {
        banner.BannersAddListener(providersListener);
        // Views must be added on the UI thread; each starts GONE until ShowBanner makes it
        // visible.
        layout.post(new Runnable()
        {
          @UiThread
          @Override
          public void run()
          {
            layout.addView(banner.BannersGetView());
            banner.BannersGetView().setVisibility(View.GONE);
          }
        });
      }
    }
    PostInit();
  }

  @Keep
  @Override
  public void Release()
  {
    // Detaches from the AdSystem and every provider, stops the timer and empties all lists, so
    // later callbacks find nothing to show.
    GetAdSystem().RemoveListener(adsystemService);
    for (final IBannersService banner : banners)
    {
      banner.BannersRemoveListener(providersListener);
    }
    if(timer != null) timer.cancel();
    timer = null;
    currentProvider = null;
    banners = new IBannersService[0];
    priorities = new LinkedList<>();
    super.Release();
  }

  @Keep
  public void Show()
  {
    final LinearLayout layout = GetAdSystem().GetBannersLayout();
    // Repeated Show calls do nothing until Hide; with no layout the state is left unchanged.
    if(layout == null || show)
    {
      return;
    }

    show = true;
    // The first timer tick runs at once, so content is requested immediately.
    StartSchedule();

    layout.post(new Runnable()
    {
      @UiThread
      @Override
      public void run()
      {
        layout.setVisibility(View.VISIBLE);
        layout.bringToFront();
      }
    });

    ShowBanner();
  }

  @Keep
  public void Hide()
  {
    final LinearLayout layout = GetAdSystem().GetBannersLayout();
    // The flag and timer are reset even when there is no layout.
    show = false;
    if(timer != null) timer.cancel();
    timer = null;
    if(layout == null)
    {
      return;
    }
    layout.post(new Runnable()
    {
      @UiThread
      @Override
      public void run()
      {
        layout.setVisibility(View.GONE);
      }
    });
    HideBanner();
  }

  @CheckResult
  @Keep
  public boolean  AllowedToShow()
  {
    return show;
  }

  private void ShowBanner()
  {
    // Does nothing until Show has set the flag. Keeps currentProvider unchanged if no prioritised
    // provider is available.
    if(!AllowedToShow()) return;
    LinearLayout layout = GetAdSystem().GetBannersLayout();
    if(layout == null) return;
    for (final IBannersService banner : priorities)
    {
      if(banner != null && banner.BannersAvailable())
      {
        currentProvider = banner;
        banner.BannersShow();

        layout.post(new Runnable()
        {
          @UiThread
          @Override
          public void run()
          {
            View view = banner.BannersGetView();
            view.setVisibility(View.VISIBLE);
            // Colour 0 is fully transparent ARGB.
            view.setBackgroundColor(0);
            view.bringToFront();
            view.refreshDrawableState();
          }
        });

        return;
      }
    }
  }

  private void HideBanner()
  {
    LinearLayout layout = GetAdSystem().GetBannersLayout();
    final IBannersService banner = currentProvider;
    if(banner == null || layout == null) return;
    // Cleared before BannersHide so state already reflects that nothing is shown.
    currentProvider = null;

    banner.BannersHide();

    layout.post(new Runnable()
    {
      @UiThread
      @Override
      public void run()
      {
        banner.BannersGetView().setVisibility(View.GONE);
      }
    });
  }

  private void StartSchedule()
  {
    // Needs Show to be active, the app in the foreground and no running timer.
    if(!show || !appActive || timer != null) return;
    timer = new Timer();
    // Runs on the Timer's own thread, every 30000 ms starting with no delay.
    timer.scheduleAtFixedRate(
      new TimerTask()
      {
        @Override
        public void run()
        {
          // Only prioritised providers are refreshed; built providers missing from the server list
          // never request content.
          for(IBannersService banner : priorities)
          {
            if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            {
              Log.d("AdSystem: Banners", "Requesting " + ((Provider) banner).GetName() + " for content.");
            }
            banner.BannersRefresh();
          }
        }
      }, 0, 30000
    );
  }

  @Override
  protected void Refresh(int id, @NonNull JSONObject params)
  {
    // optString yields an empty string when the key is missing, which leaves an empty priority
    // list and hides the current banner.
    String bannerList = params.optString("Banner");
    List<IBannersService> newPriorityQueue = new LinkedList<>();

    if (!bannerList.isEmpty())
    {
      // Example: "A,B" becomes requests "A" and "B". Each one maps to the first built provider
      // whose RespondsTo accepts it. Unknown names are only logged, and a repeated name adds the
      // same provider twice.
      String[] order = bannerList.split(",");

      for(String request : order)
      {
        IBannersService banner = null;
        for(IBannersService src : banners)
        {
          if (((Provider) src).RespondsTo(request))
          {
            banner = src;
            break;
          }
        }
        if(banner != null)
          newPriorityQueue.add(banner);
        else if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
          Log.e("AdSystem: Banners", "System received request for banner from unknown provider: " + request);
      }
    }

    priorities = newPriorityQueue;
    // The list holds no nulls, so a null currentProvider also takes this branch and ShowBanner
    // picks afresh.
    if( !newPriorityQueue.contains(currentProvider))
    {
      HideBanner();
      ShowBanner();
    }
  }

  @Override
  protected void RefreshFromCache(@NonNull JSONObject json, long savedOn, long savedUptime)
  {
    // Cached data is applied like a fresh response with id 0; the save time and uptime are not
    // used.
    Refresh(0, json);
  }

  @NonNull
  @Override
  protected JSONObject BuildRefreshQuery(int id, @NonNull JSONObject query, boolean testMode)
  {
    // Only in test mode does the query get extended with data from all built providers.
    if(testMode)
      Utils.JSONExtendParams(query, banners);

    return query;
  }
}
