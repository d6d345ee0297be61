/*
 * Covers the static BGameService: Play Games sign-in and achievements, reading the store version
 * from a page, local pushes handed to the engine, and facts about the device. The sign-in test
 * moves from a signed-out player to a signed-in one and checks that achievements take effect only
 * after that.
 */
package com.pelbelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import backend.Backend;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest
{
    @Test
    public void signInFailsUntilThePlayerIsSignedInThenAchievementsArePosted()
    {
        Activity activity = Host.start().get();
        BGameService.initGameServiceGooglePlay();
        BGameService.authentificatePlayer();
        // Without a signed-in player the response is false with empty id fields and a reason, and
        // an alert dialog is shown.
        Host.await("BGameService.authRespond(false, , , The player is not signed in)");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A second try is resolved again, and leaving the sign-in screen is told as canceled.
        BGameService.authentificatePlayer();
        Host.await("BGameService.authRespond(false, , , The player is not signed in)", 2);
        BGameService.showPlayerLoginView();
        // The sign-in screen started by the login view is answered with RESULT_CANCELED, which
        // reaches the game as canceled.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        Host.await("BGameService.authRespond(false, , , canceled)");
        BGameService.postAchievement("first_look", 100, 0);
        // An achievement posted while signed out is not unlocked.
        assertFalse(Games.Achievements.isUnlocked("first_look"));

        GoogleApiClient.setSignedInPlayer("g-player-42");
        BGameService.authentificatePlayer();
        // Once a player is signed in, the response carries that player's id.
        Host.await("BGameService.authRespond(true, g-player-42, , )");
        BGameService.postAchievement("first_look", 100, 0);
        BGameService.postAchievement("hundred_dresses", 12, 3);
        BGameService.postAchievement("hundred_dresses", 15, 2);
        assertTrue(Games.Achievements.isUnlocked("first_look"));
        // The expected 5 is the sum of the third arguments, 3 and 2, of the two hundred_dresses
        // posts.
        assertEquals(5, Games.Achievements.getSteps("hundred_dresses"));
        BGameService.showAchievementsView();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theStoreVersionIsReadFromTheStorePage() throws Exception
    {
        Backend backend = new Backend(Host.KEY);
        Host.start();
        BGameService.checkAppVersions(backend.address() + "/store/details.html");
        Host.await("BGameService.checkAppVersionsCallback(1.1.0, 1.0)");
        BGameService.checkAppVersions(backend.address() + "/store/missing.html");
        // A page that does not exist gives null as the store version, while the second value stays
        // 1.0.
        Host.await("BGameService.checkAppVersionsCallback(null, 1.0)");
        backend.stop();
    }

    @Test
    public void localPushesGoToTheEngine()
    {
        Host.start();
        BGameService.sendLocalPush("daily_gift", 3600000f);
        BGameService.cancelAllLocalPushes();
        List<String> engine = new ArrayList<>();
        // The engine calls are read back as log lines under the cocos2d-x tag, in the order they
        // were made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2d-x"))
            engine.add(item.msg);
        assertEquals(List.of("notifySendLocalPush(daily_gift, 3600000.0)", "notifyCancelAllLocalPushes()"), engine);
    }

    @Test
    public void deviceFactsNameTheMakerOnceAndGiveWholeHoursFromGmt()
    {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        // The maker is capitalized and put before the model, but when the model already starts
        // with the maker it is not written twice.
        assertEquals("Samsung SM-G991B", BGameService.getDeviceType());
        ShadowBuild.setModel("samsung Galaxy Tab");
        assertEquals("Samsung Galaxy Tab", BGameService.getDeviceType());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Asia/Kolkata is five and a half hours ahead of GMT, and the whole-hour offset drops the
        // half to give 5.
        assertEquals(5, BGameService.getLocalTimeZoneOffsetFromGMT());
    }
}
