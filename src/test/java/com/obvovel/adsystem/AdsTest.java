/*
 * Drives the ad system's modules (video, banners, interstitials, offerwalls, events and
 * advertisers) against test versions of the provider SDKs inside Robolectric. Each test builds a
 * Host.Game, enables providers through game.parameters, and creates its modules on numbered native
 * bridges before calling communicator.Start. The assertions read callback strings recorded by Host
 * and the state left in the Adjust, MobileAds, AppLovin and Vungle classes. Each test releases
 * every module it created and stops the game. The @Before hook clears provider instances so that
 * no provider carries over between tests.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;
import com.obvovel.adsystem.modulesservices.IOfferwallsService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ad providers behind the video, banner, interstitial, offerwall and event modules. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /** Each test is a new start of the game, whose providers are built anew. */
    @Before
    public void newProviders()
    {
        // ClearInstances is static, so provider state would outlive a test unless it is cleared
        // here.
        Provider.ClearInstances();
    }

    /**
     * Filters the Adjust event log down to the events with the given token and keeps their order.
     * It returns an empty list when no event matches.
     */
    private static List<AdjustEvent> tracked(String token)
    {
        List<AdjustEvent> found = new ArrayList<>();
        for (AdjustEvent event : Adjust.getEvents())
            if (event.token.equals(token))
                found.add(event);
        return found;
    }

    @Test
    public void rewardedVideosPlayFromAdMobAppLovinAndVungleInTurn() throws Exception
    {
        Host.Game game = new Host.Game();
        // The parameters map enables the providers before any module reads it.
        Host.providers(game.parameters);
        Events events = new Events(game.communicator, game.parameters);
        // The 11 given to the bridge comes back as the first argument of every Video callback
        // below.
        Video video = new Video(game.communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 11), game.parameters);
        game.communicator.Start();
        Host.await("Video.nativeOnVideoProviderInitialized(11, 6)");
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        AdSystem.GetInstance().SetPlayerId("player-7");
        video.Load("rewarded");
        // Three loads of the rewarded category are expected before the loop shows three videos.
        Host.await("Video.nativeOnVideoLoad(11, rewarded)", 3);

        // Expected reward arguments for the first, second and third show. The index shown - 1 maps
        // show 1 to the first entry.
        String[] rewards = {"reward, 1, rewarded", "reward, 1, rewarded", "default, 1, rewarded"};
        // The loop counts from 1 so the same number can serve as the expected occurrence count of
        // open and close. For example, the second pass waits for the second open.
        for (int shown = 1; shown <= 3; shown++)
        {
            video.Show("rewarded");
            Host.await("Video.nativeOnVideoOpen(11, rewarded)", shown);
            Host.await("Video.nativeOnVideoReward(11, " + rewards[shown - 1] + ")");
            Host.await("Video.nativeOnVideoClose(11, rewarded)", shown);
        }
        List<String> rewardedBy = new ArrayList<>();
        for (AdjustEvent event : tracked("adj-ad-reward"))
            rewardedBy.add(event.callbackParameters.get("provider"));
        // Each reward event carries its provider in its callback parameters. The order shows that
        // the three shows went to AdMob, AppLovin and then Vungle.
        assertEquals(List.of("AdMob", "AppLovin", "Vungle"), rewardedBy);
        // The first impression is tracked with the AdMob ad unit id as a partner parameter.
        assertEquals("admob-rewarded-main", tracked("adj-ad-impression").get(0).partnerParameters.get("adUnitId"));
        // After the three shows, IsAvailable reports false for the category.
        assertFalse(video.IsAvailable("rewarded"));
        video.Release();
        events.Release();
        game.stop();
    }

    @Test
    public void aVideoShownWithoutACategoryRewardsToo() throws Exception
    {
        Host.Game game = new Host.Game();
        // Only AppLovin is enabled here, and only for the video module, instead of the full
        // provider set.
        game.parameters.put(Parameters.EKey.APPLOVIN_FLAGS, Parameters.EModule.VIDEO);
        Events events = new Events(game.communicator, game.parameters);
        Video video = new Video(game.communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 11), game.parameters);
        game.communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        AdSystem.GetInstance().SetPlayerId("player-7");
        // A null category loads under "rewarded", as the callback awaited next shows.
        video.Load(null);
        Host.await("Video.nativeOnVideoLoad(11, rewarded)");
        video.Show(null);
        // Only the start of the reward callback is matched, so the category after the last comma
        // is left unchecked.
        Host.await("Video.nativeOnVideoReward(11, reward, 1, ");
        video.Release();
        events.Release();
        game.stop();
    }

    @Test
    public void theAdMobBannerShowsInTheBannersLayoutAndOpens() throws Exception
    {
        Host.Game game = new Host.Game();
        Host.providers(game.parameters);
        Banners banners = new Banners(game.communicator, Host.bridge(com.obvovel.adsystemnative.Banners.class, 12), game.parameters);
        game.communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        banners.Show();
        Host.await("Banners.nativeOnBannersLoaded(12, 2)");
        // Nobody has consented: the banner asks for non-personalized ads.
        assertEquals("1", MobileAds.lastRequest("admob-banner").getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        // Pending UI work must run before the AdView appears as the first child of the banners
        // layout.
        Host.pump(100);
        AdView view = (AdView) AdSystem.GetInstance().GetBannersLayout().getChildAt(0);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(view.isShown());

        // A click is reported as an open followed by a close through the banner callbacks.
        view.performClick();
        Host.await("Banners.nativeOnBannersOpen(12, 2)");
        Host.await("Banners.nativeOnBannersClose(12, 2)");
        banners.Hide();
        // Hiding the banner takes effect only after pending UI work runs again.
        Host.pump(100);
        assertFalse(view.isShown());
        banners.Release();
        game.stop();
    }

    /** A provider the game registers itself for the id the ad system leaves to it. */
    static class Wall extends Provider implements IInterstitialsService, IOfferwallsService
    {
        /**
         * These hold the listeners the modules add. Each load, show or wall call below fires its
         * events to every listener in turn.
         */
        private final Delegates<Interstitials.IInterstitials> interstitials = new Delegates<>();
        private final Delegates<Offerwalls.IOfferwalls> offerwalls = new Delegates<>();

        Wall()
        {
            // Registers under the provider name Amazon.
            super("Amazon");
        }

        @Override
        protected JSONObject GetParameters(JSONObject parameters)
        {
            return Utils.JSONEmptyIfNull(parameters);
        }

        @Override
        protected void OnDeviceIdGenerated(String deviceId)
        {
        }

        public void InterstitialAddListener(Interstitials.IInterstitials listener)
        {
            interstitials.Add(listener);
        }

        public void InterstitialRemoveListener(Interstitials.IInterstitials listener)
        {
            interstitials.Remove(listener);
        }

        /**
         * Loading finishes at once: each listener hears load started and load completed in the
         * same call.
         */
        public void InterstitialLoad()
        {
            interstitials.ForEach(listener -> {
                listener.OnInterstitialsLoadStarted(Parameters.EProviders.AMAZON);
                listener.OnInterstitialsLoadCompleted(Parameters.EProviders.AMAZON);
            });
        }

        /**
         * Show and hide are reported back to back, so the interstitial closes as soon as it opens.
         */
        public void InterstitialShow()
        {
            interstitials.ForEach(listener -> {
                listener.OnInterstitialsShow(Parameters.EProviders.AMAZON);
                listener.OnInterstitialsHide(Parameters.EProviders.AMAZON);
            });
        }

        public void Refresh()
        {
        }

        public void OfferwallsAddListener(Offerwalls.IOfferwalls listener)
        {
            offerwalls.Add(listener);
        }

        public void OfferwallsRemoveListener(Offerwalls.IOfferwalls listener)
        {
            offerwalls.Remove(listener);
        }

        public boolean OfferwallsShow()
        {
            // Each listener hears show, then 30 points received, then hide.
            offerwalls.ForEach(listener -> {
                listener.OnOfferwallsShow(Parameters.EProviders.AMAZON);
                listener.OnOfferwallsPointsReceived(Parameters.EProviders.AMAZON, 30);
                listener.OnOfferwallsHide(Parameters.EProviders.AMAZON);
            });
            // Returning true lets the caller see the wall as shown.
            return true;
        }
    }

    @Test
    public void interstitialsAndOfferwallsRunThroughARegisteredProvider() throws Exception
    {
        Host.Game game = new Host.Game();
        // Registers a factory for the AMAZON provider id before the modules read the parameters,
        // so the Wall above is built once that provider is enabled.
        Provider.Register(Parameters.EProviders.AMAZON.asInt(), (parameters, keyBase) -> new Wall());
        // The flags are a module bit mask, so INTERSTITIALS | OFFERWALLS turns on both modules for
        // this provider.
        game.parameters.put(Parameters.EKey.AMAZON_FLAGS, Parameters.EModule.INTERSTITIALS | Parameters.EModule.OFFERWALLS);
        Interstitials interstitials = new Interstitials(game.communicator, Host.bridge(com.obvovel.adsystemnative.Interstitials.class, 13), game.parameters);
        Offerwalls offerwalls = new Offerwalls(game.communicator, Host.bridge(com.obvovel.adsystemnative.Offerwalls.class, 14), game.parameters);
        game.communicator.Start();
        Host.await("Interstitials.nativeOnInterstitialsLoadCompleted(13, 3)");
        assertTrue(interstitials.Show());
        Host.await("Interstitials.nativeOnInterstitialsShow(13, 3)");
        Host.await("Interstitials.nativeOnInterstitialsHide(13, 3)");
        // After the interstitial hides, a new load completes, which is why the load callback is
        // awaited a second time.
        Host.await("Interstitials.nativeOnInterstitialsLoadCompleted(13, 3)", 2);

        assertTrue(offerwalls.Show());
        Host.await("Offerwalls.nativeOnOfferwallsShow(14, 3)");
        Host.await("Offerwalls.nativeOnOfferwallsPointsReceived(14, 3, 30)");
        Host.await("Offerwalls.nativeOnOfferwallsHide(14, 3)");
        interstitials.Release();
        offerwalls.Release();
        game.stop();
    }

    @Test
    public void adjustTracksPurchasesWithRevenueAndKeepsSessionParametersAndPushToken() throws Exception
    {
        Host.Game game = new Host.Game();
        Host.providers(game.parameters);
        Events events = new Events(game.communicator, game.parameters);
        game.communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        // By the time of the first response, Adjust has been configured with the app token.
        assertEquals("adjust-app-token", Adjust.getConfig().appToken);

        Map<String, String> purchase = new java.util.HashMap<>();
        purchase.put("revenue", "4.99");
        purchase.put("currency_code", "EUR");
        purchase.put("purchase_data", "{\"orderId\":\"GPA.1234\",\"productId\":\"evening_gown\"}");
        events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "Purchase", purchase, null);
        // A revenue that is not a number drops the purchase, so only the 4.99 send of the two is
        // tracked.
        purchase.put("revenue", "free");
        events.SendEvent(Parameters.EProviders.ADJUST.asInt(), "Purchase", purchase, null);
        List<AdjustEvent> purchases = tracked("adj-purchase");
        assertEquals(1, purchases.size());
        assertEquals(4.99, purchases.get(0).revenue, 0);
        assertEquals("EUR", purchases.get(0).currency);
        // The order id, and the productId as sku, are taken from the purchase_data JSON.
        assertEquals("GPA.1234", purchases.get(0).orderId);
        assertEquals("evening_gown", purchases.get(0).partnerParameters.get("sku"));

        AdSystem.GetInstance().SetPlayerId("player-7");
        AdSystem.GetInstance().SetRemotePushNotificationsToken("push-token-1");
        // SetPlayerId feeds the Adjust session parameter pid, and the push token reaches Adjust as
        // well.
        assertEquals("player-7", Adjust.getSessionCallbackParameters().get("pid"));
        assertEquals("1", Adjust.getSessionCallbackParameters().get("adsystem_test"));
        assertEquals("push-token-1", Adjust.getPushToken());
        events.Release();
        game.stop();
    }

    @Test
    public void consentReachesAdMobAppLovinAndVungle() throws Exception
    {
        Host.Game game = new Host.Game();
        Host.providers(game.parameters);
        Video video = new Video(game.communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 11), game.parameters);
        Advertisers advertisers = new Advertisers(game.communicator, game.parameters);
        game.communicator.Start();
        Host.await("Video.nativeOnVideoProviderInitialized(11, 2)");
        Privacy privacy = AdSystem.GetInstance().GetPrivacy();

        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // Granting consent sets AppLovin's user consent and Vungle's opted-in status in one call.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(game.controller.get()));
        assertEquals(com.vungle.warren.Vungle.Consent.OPTED_IN, com.vungle.warren.Vungle.getConsentStatus());
        // Going to the background and back sends a new query, and in test mode that query carries
        // a report for each provider.
        game.controller.pause().stop().restart().resume();
        JSONObject report = game.lastQueryWith("providers").getJSONObject("providers");
        // The AdMob entry holds the consent of all three providers as one JSON string.
        assertEquals("{\"AdMob\":\"YES\",\"AppLovin\":\"YES\",\"Vungle\":\"YES\"}", report.getJSONObject("AdMob").getString("GDPR consent status"));
        assertEquals("YES", report.getJSONObject("Vungle").getString("GDPR consent status"));
        // Modules lists every module that uses the provider, here Advertisers and Video.
        assertEquals("Advertisers, Video", report.getJSONObject("Vungle").getString("Modules"));

        // Withdrawing consent reverses both SDK settings.
        privacy.SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.NOT_GRANTED);
        assertFalse(AppLovinPrivacySettings.hasUserConsent(game.controller.get()));
        assertEquals(com.vungle.warren.Vungle.Consent.OPTED_OUT, com.vungle.warren.Vungle.getConsentStatus());
        // An interstitial then asks for non-personalized ads, as a rewarded video does.
        AdSystem.GetInstance().SetPlayerId("player-7");
        video.Load("interstitial");
        Host.await("Video.nativeOnVideoLoad(11, interstitial)");
        // The flag is read from the AdMob adapter extras of the last interstitial request.
        assertEquals("1", MobileAds.lastRequest("admob-interstitial").getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        video.Release();
        advertisers.Release();
        game.stop();
    }
}
