/*
 * Drives each server-backed module against the test back end behind Host.Game. A module is built
 * on the game's communicator with a bridge whose number comes back as the first argument of each
 * of its native callbacks. The communicator is started, and the test then waits for those
 * callbacks by their text. Saves, DLC and Friends exchange data with the server, while the own
 * interstitial and offerwall build views and files from what it returns. Each test releases its
 * modules and stops the game at its end.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import backend.Backend;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The modules with their own requests and downloads: saves, DLC, friends, the own interstitial and offerwall. */
@RunWith(RobolectricTestRunner.class)
public class ServerModulesTest
{
    @Test
    public void savesLogInWriteAndMeetAConflictFromAnotherDevice() throws Exception
    {
        Host.Game game = new Host.Game();
        // The two Saves are two devices of one player, and bridge numbers 5 and 6 tell their
        // callbacks apart.
        Saves first = new Saves(game.communicator, Host.bridge(com.obvovel.adsystemnative.Saves.class, 5));
        Saves second = new Saves(game.communicator, Host.bridge(com.obvovel.adsystemnative.Saves.class, 6));
        // A player set before any server list fails to log in, and is logged in after the backoff.
        first.SetPlayerId("dana");
        Host.await("Saves.nativeOnPlayerConnectionError(5)");
        game.communicator.Start();
        Host.await("Saves.nativeOnSavesModuleReady(5)");
        second.SetPlayerId("dana");
        // Fifteen seconds of main-looper time let the backoff after the failed login run out, so
        // the first device tries again and both connect.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Host.await("Saves.nativeOnPlayerConnect(5, dana)");
        Host.await("Saves.nativeOnPlayerConnect(6, dana)");

        first.Write("look:red-dress".getBytes(StandardCharsets.UTF_8));
        first.Flush();
        // The 2 asks for the second state callback of device 5 with 0, so an earlier one is not
        // taken for the result of this flush.
        Host.await("Saves.nativeOnSavesStateChanged(5, 0)", 2);
        assertArrayEquals("look:red-dress".getBytes(StandardCharsets.UTF_8), first.Read());

        // The second device still holds the empty save, so its write meets the newer one.
        second.Write("look:blue-coat".getBytes(StandardCharsets.UTF_8));
        second.Flush();
        // The prefix ends after the newer save's text because the arguments that follow are not
        // pinned.
        Host.await("Saves.nativeOnSavesConflict(6, 1, look:red-dress, ");
        Host.await("Saves.nativeOnSavesStateChanged(6, 5)");
        assertTrue(second.IsConflictPending());
        first.Release();
        second.Release();
        game.stop();
    }

    @Test
    public void dlcListsResumesAPartialDownloadAndChecksTheHash() throws Exception
    {
        Host.Game game = new Host.Game();
        // DLC also takes the game parameters, and its folder is read before the start so the test
        // can put partial files in it.
        DLC dlc = new DLC(game.communicator, Host.bridge(com.obvovel.adsystemnative.DLC.class, 7), game.parameters);
        String folder = dlc.GetPathToDlcFolder();
        game.communicator.Start();
        Host.await("DLC.nativeOnDlcListUpdated(7)");
        assertEquals(4, dlc.DlcFileSize("summer.json"));

        byte[] whole = Files.readAllBytes(new File(Backend.DATA, "files/dlc/outfits/summer.json").toPath());
        // Writes the first 3000 bytes of the real file as summer.json.tmp, the partial download
        // that the next update should resume from.
        Files.write(new File(folder + "summer.json.tmp").toPath(), Arrays.copyOf(whole, 3000));
        int id = dlc.UpdateDlcFile("summer.json", false);
        Host.await("DLC.nativeOnDlcFileUpdateComplete(7, " + id + ", " + folder + "summer.json)");
        // The first progress counts on from the 3000 bytes already there.
        long first = Long.parseLong(Host.await("DLC.nativeOnDlcFileUpdateProgress(7, " + id + ", ").split(", ")[2]);
        assertTrue(first > 3000 && first <= 3000 + 1024);
        // The finished file matches the server's copy byte for byte, so the resumed part joined
        // the kept 3000 bytes at the right offset.
        assertArrayEquals(whole, Files.readAllBytes(new File(folder + "summer.json").toPath()));

        // A partial file that does not belong to it spoils the hash: the download fails and starts over next time.
        Files.write(new File(folder + "spoiled.json.tmp").toPath(), "not the start".getBytes(StandardCharsets.UTF_8));
        Files.copy(new File(folder + "summer.json").toPath(), new File(folder + "summer.json.tmp").toPath());
        // This overload names the remote file and a different local name, so the bytes of
        // summer.json are to be written under spoiled.json.
        int again = dlc.UpdateDlcFile("summer.json", "spoiled.json", true);
        Host.await("DLC.nativeOnDlcFileUpdateFailed(7, " + again + ", ");
        // After the failure neither the target nor its partial file is left, so the next try has
        // to fetch from the start.
        assertFalse(new File(folder + "spoiled.json").exists());
        assertFalse(new File(folder + "spoiled.json.tmp").exists());
        // With a second server listed, that one sends the whole file.
        dlc.servers = new String[] {dlc.servers[0], dlc.servers[0]};
        // The same bad partial is written again, so success this time comes from the second server
        // sending the whole file, not from an empty folder.
        Files.write(new File(folder + "spoiled.json.tmp").toPath(), "not the start".getBytes(StandardCharsets.UTF_8));
        int third = dlc.UpdateDlcFile("summer.json", "spoiled.json", true);
        Host.await("DLC.nativeOnDlcFileUpdateComplete(7, " + third + ", " + folder + "spoiled.json)");
        assertArrayEquals(whole, Files.readAllBytes(new File(folder + "spoiled.json").toPath()));
        dlc.Release();
        game.stop();
    }

    @Test
    public void friendsInviteShareProgressAndFindChallengers() throws Exception
    {
        Host.Game game = new Host.Game();
        Friends friends = new Friends(game.communicator, Host.bridge(com.obvovel.adsystemnative.Friends.class, 8));
        // Id and progress are set before Start, so they go out with the module's first queries.
        friends.SetId(0, "fb-anna");
        friends.SetProgress("level:7".getBytes(StandardCharsets.UTF_8));
        game.communicator.Start();
        // lastQueryWith picks the server query that carried a progress field, and its value must
        // be the Base64 form of the bytes set above.
        assertEquals(Base64.encode("level:7".getBytes(StandardCharsets.UTF_8)), game.lastQueryWith("progress").getString("progress"));

        // fb-anna is the id set above, so the list holds the player's own id beside a new friend,
        // and each gets its own code in the answer map.
        int invite = friends.InviteFriends(0, new String[] {"fb-ben", "fb-anna"}, 1);
        String answer = Host.await("Friends.nativeOnFriendsInviteResponseReceived(8, " + invite + ", ");
        assertTrue(answer, answer.contains("fb-ben=0") && answer.contains("fb-anna=2"));
        // Inviting fb-ben a second time gives a different code from the first invite.
        int again = friends.InviteFriends(0, new String[] {"fb-ben"}, 1);
        Host.await("Friends.nativeOnFriendsInviteResponseReceived(8, " + again + ", {fb-ben=1})");

        // Another player's game uploads its progress.
        new Connection(new URL[] {new URL(game.backend.url())}, Host.KEY).SyncRequest(new Request.Data(new JSONObject()
            .put("cm", "ss").put("fbid", "fb-ben").put("progress", Base64.encode("level:3".getBytes(StandardCharsets.UTF_8)))));
        int challengers = friends.GetChallengers();
        Host.await("Friends.nativeOnFriendsChallengersReceived(8, " + challengers + ", [fb-ben])");
        int progress = friends.RequestFriendsProgress(new String[] {"fb-ben", "fb-carl"});
        // Progress values are byte arrays, whose default toString is [B@ followed by a hash, so
        // only the start of the map and its closing are matched.
        assertTrue(Host.await("Friends.nativeOnFriendsProgressReceived(8, " + progress + ", {fb-ben=[B@").endsWith("})"));
        friends.Release();
        game.stop();
    }

    /**
     * Searches depth first from view for the first view of the given type whose text equals text,
     * or for any view of that type when text is null, and returns null if none matches. A non-null
     * text needs type to be TextView or a subclass such as Button, because of the cast.
     */
    private static <T extends View> T find(View view, Class<T> type, String text)
    {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
            return type.cast(view);
        // Leaves are skipped by the instanceof test in the loop condition, and the first hit in a
        // child's subtree ends the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void theOwnInterstitialShowsInBothStylesOnTheRootViewAndTakesClicks() throws Exception
    {
        Host.Game game = new Host.Game();
        ObvovelInterstitial interstitial = new ObvovelInterstitial(game.communicator,
            Host.bridge(com.obvovel.adsystemnative.ObvovelInterstitial.class, 9), game.parameters);
        game.communicator.Start();
        // Both the regular and the custom interstitial must have reloaded before either is shown.
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialReloaded(9)");
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialCustomReloaded(9)");
        assertEquals(10, interstitial.GetInstallRewardCount());
        // The interstitial's views are searched for under the ad system's root view.
        RelativeLayout root = AdSystem.GetInstance().GetRootView();

        // Hidden at once, before it is on the screen.
        assertTrue(interstitial.Show());
        // Hide right after Show closes with -1, and the text never shows up in the root view.
        interstitial.Hide();
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialClose(9, -1)");
        assertEquals(null, find(root, TextView.class, "New in the shop: the winter collection"));

        assertTrue(interstitial.Show());
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialShow(9)", 2);
        assertTrue(find(root, TextView.class, "New in the shop: the winter collection").isShown());
        // Clicking No Thanks closes with 1 and takes the view out of the root.
        find(root, Button.class, "No Thanks").performClick();
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialClose(9, 1)");
        assertEquals(null, find(root, TextView.class, "New in the shop: the winter collection"));

        assertTrue(interstitial.ShowCustom());
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialCustomShow(9)");
        assertTrue(find(root, TextView.class, "Dress up for the new season!").isShown());
        assertTrue(find(root, TextView.class, "Install").isShown());
        // With text null the helper returns the first Button in the tree, whatever its label.
        find(root, Button.class, null).performClick();
        // Half a second of main-looper time lets the posted close and the opening of the link run
        // before the callback is awaited.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialCustomClose(9, 0)");
        // The click started an activity whose data is the store page of the advertised app.
        Intent opened = shadowOf(game.controller.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.obvovel.winter", opened.getDataString());

        // Reloaded, and installed with no app for the link.
        game.controller.pause().stop().restart().resume();
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialReloaded(9)", 2);
        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent, so the Install click finds no app for the link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(interstitial.Show());
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialShow(9)", 3);
        find(root, Button.class, "Install").performClick();
        // The close with 0 still reaches the game.
        Host.await("ObvovelInterstitial.nativeOnObvovelInterstitialClose(9, 0)");
        interstitial.Release();
        game.stop();
    }

    @Test
    public void theOwnOfferwallListsTheAppsWithTheirIcons() throws Exception
    {
        Host.Game game = new Host.Game();
        ObvovelOfferwall offerwall = new ObvovelOfferwall(game.communicator,
            Host.bridge(com.obvovel.adsystemnative.ObvovelOfferwall.class, 10), game.parameters);
        game.communicator.Start();
        // The offerwall reports two loaded ads, so index 1 is the second of them.
        Host.await("ObvovelOfferwall.nativeOnObvovelOfferwallLoaded(10, 2)");
        ObvovelOfferwall.GameAd ad = offerwall.GetAdByIndex(1);
        assertEquals("Garden Party", ad.gameTitle);
        assertEquals(ObvovelOfferwall.GameAd.TEXTURE_TYPE_PNG, ad.textureType);
        // The ad's icon was saved to a non-empty file at texturePath.
        assertTrue(new File(ad.texturePath).length() > 0);
        // The offerwall's query to the server named google as the market.
        assertEquals("google", game.lastQueryWith("market").getString("market"));
        offerwall.Release();
        game.stop();
    }
}
