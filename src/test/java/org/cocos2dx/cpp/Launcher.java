package org.cocos2dx.cpp;

import backend.Backend;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Advertisers;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.DLC;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Friends;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.ObvovelInterstitial;
import com.obvovel.adsystem.ObvovelOfferwall;
import com.obvovel.adsystem.Offers;
import com.obvovel.adsystem.Offerwalls;
import com.obvovel.adsystem.Points;
import com.obvovel.adsystem.Saves;
import com.obvovel.adsystem.Video;

import java.nio.charset.StandardCharsets;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs AppActivity under Robolectric and does the C++ game's part. Not one of the
 * tests; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    private static void say(String text)
    {
        System.out.println("Launcher: " + text);
    }

    @Test
    public void run() throws Exception
    {
        // Sends Robolectric's log to the console, so the run's output shows the "Game" lines that
        // Host.await reads.
        ShadowLog.stream = System.out;
        // Built with Host.KEY, the same key that Host.parameters puts under
        // COMMUNICATOR_SECRET_KEY, so the Content-Hash each side computes agrees.
        Backend backend = new Backend(Host.KEY);
        say("back end stand-in at " + backend.address());
        // Host.start grants the permissions, binds the billing service, registers disk space and
        // sets the activity up, in that order.
        ActivityController<AppActivity> controller = Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        say(controller.get().getClass().getName() + " created, AdSystem " + adSystem.GetVersion());
        say("toast shown: " + ShadowToast.getTextOfLatestToast());

        // The game's part: the ad system's parameters, the communicator and the modules.
        Map<Integer, Object> parameters = Host.providers(Host.parameters(backend));
        // Handle 1, the same one Host.Game uses for its communicator.
        Communicator communicator = new Communicator(Host.bridge(com.obvovel.adsystemnative.Communicator.class, 1), parameters);
        Offers offers = new Offers(communicator, Host.bridge(com.obvovel.adsystemnative.Offers.class, 2));
        Points points = new Points(communicator, Host.bridge(com.obvovel.adsystemnative.Points.class, 3));
        // Built with its public constructor rather than through Host.bridge, and named "Game".
        com.obvovel.adsystemnative.Module game = new com.obvovel.adsystemnative.Module(4, communicator, "Game");
        // Events and Advertisers get no bridge, only the communicator and the parameters.
        Events events = new Events(communicator, parameters);
        Advertisers advertisers = new Advertisers(communicator, parameters);
        Saves saves = new Saves(communicator, Host.bridge(com.obvovel.adsystemnative.Saves.class, 5));
        DLC dlc = new DLC(communicator, Host.bridge(com.obvovel.adsystemnative.DLC.class, 7), parameters);
        Friends friends = new Friends(communicator, Host.bridge(com.obvovel.adsystemnative.Friends.class, 8));
        ObvovelInterstitial interstitial = new ObvovelInterstitial(communicator, Host.bridge(com.obvovel.adsystemnative.ObvovelInterstitial.class, 9), parameters);
        ObvovelOfferwall offerwall = new ObvovelOfferwall(communicator, Host.bridge(com.obvovel.adsystemnative.ObvovelOfferwall.class, 10), parameters);
        Video video = new Video(communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 11), parameters);
        Banners banners = new Banners(communicator, Host.bridge(com.obvovel.adsystemnative.Banners.class, 12), parameters);
        Interstitials interstitials = new Interstitials(communicator, Host.bridge(com.obvovel.adsystemnative.Interstitials.class, 13), parameters);
        Offerwalls offerwalls = new Offerwalls(communicator, Host.bridge(com.obvovel.adsystemnative.Offerwalls.class, 14), parameters);
        // The event, the friend id and the progress are all set before communicator.Start().
        events.SendEvent(1, 1);
        friends.SetId(0, "fb-anna");
        friends.SetProgress("level:7".getBytes(StandardCharsets.UTF_8));
        communicator.Start();
        // Each awaited prefix carries its module's handle; here 7 is the DLC bridge's handle, and
        // 9 on the next line is the interstitial's.
        Host.await("DLC.nativeOnDlcListUpdated(7)");
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialReloaded(9)");

        saves.SetPlayerId("dana");
        // The player id given to SetPlayerId comes back as the second argument of the awaited
        // call.
        Host.await("Saves.nativeOnPlayerConnect(5, dana)");
        saves.Write("look:red-dress".getBytes(StandardCharsets.UTF_8));
        saves.Flush();
        dlc.UpdateDlcFile("summer.json", false);
        // The prefix ends in ", " so it matches this call whatever further arguments it carries.
        Host.await("DLC.nativeOnDlcFileUpdateComplete(7, ");
        friends.InviteFriends(0, new String[] {"fb-ben"}, 1);
        // The trailing ", " again leaves the remaining arguments unchecked.
        Host.await("Friends.nativeOnFriendsInviteResponseReceived(8, ");
        adSystem.SetPlayerId("player-7");
        video.Load("rewarded");
        // Load is awaited before Show, so Show always comes after the load callback.
        Host.await("Video.nativeOnVideoLoad(11, rewarded)");
        video.Show("rewarded");
        Host.await("Video.nativeOnVideoClose(11, rewarded)");
        banners.Show();
        // 12 is the Banners bridge's handle.
        Host.await("Banners.nativeOnBannersLoaded(12, 2)");
        banners.Hide();
        say("offerwall: " + offerwall.GetAdCount() + " apps, the first " + offerwall.GetAdByIndex(0).gameTitle);

        say("the own interstitial shown: " + interstitial.Show());
        // The pumps give the ad system's callbacks and the main looper frames to run while the
        // interstitial is up.
        Host.pump(500);
        say("root view holds " + adSystem.GetRootView().getChildCount() + " views");
        interstitial.Hide();
        Host.pump(500);
        say("the package-style interstitial shown: " + interstitial.ShowCustom());
        Host.pump(500);
        interstitial.HideCustom();
        Host.pump(1000);

        // Purchases: the store answers unpaid.
        com.welrivex.BIAP.iniPurchaseServiceGooglePlay(Host.PURCHASE_KEY);
        // Waits for the billing setup's answer, then pumps a little more before querying a
        // product.
        Host.await("BIAP.initRespond(");
        Host.pump(300);
        say("gems_small costs " + com.welrivex.BIAP.getPurchaseInfo("gems_small"));
        com.welrivex.BIAP.purchaseProduct("gems_small");
        // Must follow purchaseProduct, because it takes the next activity that activity started
        // and returns its outcome through onActivityResult. The request code used is the one from
        // the last IntentSender request.
        Host.finishPurchaseScreen(controller.get());
        Host.await("BIAP.purchaseRespond(");

        // Game services: nobody is signed in here.
        com.pelbelix.BGameService.initGameServiceGooglePlay();
        com.pelbelix.BGameService.authentificatePlayer();
        Host.await("BGameService.authRespond(");
        com.pelbelix.BGameService.checkAppVersions(backend.address() + "/store/details.html");
        say("device " + com.pelbelix.BGameService.getDeviceType() + ", Android " + com.pelbelix.BGameService.getOSVersion());

        // Facebook: nobody logs in here.
        com.facebook.GraphRequest.setPictureServer(backend.address());
        com.elsavik.BFacebook.initializeFacebook();
        com.elsavik.BFacebook.facebookInit();
        com.elsavik.BFacebook.facebookLogin(3);
        // Waits for the login callback to arrive before the purchase event is sent.
        Host.await("BFacebook.loginCallback(");
        com.elsavik.BFacebook.sendInAppPurchaseEvent(1.99f, "EUR");

        // GCS, notifications and analytics.
        com.obvovel.gcs.GCSWrapper.getInstance().init();
        // Given one URL under the back end and 1 as the second argument; the awaited call reports
        // the outcome.
        com.obvovel.gcs.Utils.CheckInternetConnection(new String[] {backend.address() + "/store/details.html"}, 1);
        Host.await("Utils.OnInternetConnectionCheck(");
        // The service is built directly and handed a RemoteMessage, with no messaging service
        // involved.
        org.robolectric.Robolectric.buildService(NotificationService.class).create().get().onMessageReceived(
            new com.google.firebase.messaging.RemoteMessage(java.util.Map.of("message", "news"), "New in the shop", "The winter collection is here"));
        say("notifications shown: " + org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
            controller.get().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        FirebaseController.sendEvent("session_start", "", "");

        // Sound, music and video.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // The media info provider set just above gives every source a 60000 ms duration and no
        // preparation delay.
        butils.BUtilsAndroid.playBackgroundMusic("res/music/theme.wav", 80, true, 0);
        say("music playing: " + butils.BUtilsAndroid.isBackgroundMusicPlaying(0));
        butils.BUtilsAndroid.systemVideoAddSubtitle("Welcome to the show", 0.5f, 1.0f);
        butils.BUtilsAndroid.systemVideoPlay("intro.mp4", "Skip", 0.9f, 0.1f);
        // Robolectric does not launch the activity that systemVideoPlay started. The launcher
        // builds FullScreenVideoPlayer from that started intent itself.
        butils.FullScreenVideoPlayer player = org.robolectric.Robolectric.buildActivity(butils.FullScreenVideoPlayer.class,
            org.robolectric.Shadows.shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        Host.pump(800);
        // Tapping the skip text is what ends the video and leads to the awaited systemVideoEnd
        // call.
        player.findViewById(com.beldelor.butils.R.id.skipText).performClick();
        Host.await("BUtilsAndroid.systemVideoEnd()");
        butils.BUtilsAndroid.stopBackgroundMusic(0);

        say("pause");
        controller.pause();
        say("resume");
        controller.resume();
        // Gives the resume a second of frames before teardown.
        Host.pump(1000);

        say("stop");
        // Each module is released before the communicator they were all built on.
        for (com.obvovel.adsystem.Module module : new com.obvovel.adsystem.Module[] {offers, points, game, events, advertisers, saves, dlc, friends, interstitial, offerwall,
            video, banners, interstitials, offerwalls})
            module.Release();
        communicator.Release();
        // The activity goes through pause, stop and destroy before the back end's server is
        // stopped.
        controller.pause().stop().destroy();
        backend.stop();
    }
}
