package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.MobileAds;

import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Apart from AdsTest, since the ad units it refuses stay refused for the rest of the process. */
@RunWith(RobolectricTestRunner.class)
public class VideoFallbackTest
{
    @Test
    public void aVideoUnitWithoutFillGivesWayToTheNextPriority() throws Exception
    {
        Host.Game game = new Host.Game();
        // Only the video module uses AdMob here.
        game.parameters.put(Parameters.EKey.ADMOB_FLAGS, Parameters.EModule.VIDEO);
        game.parameters.put(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS, 1);
        // The main unit never fills, so the load below has to come from the next unit of the
        // category.
        MobileAds.refuse("admob-rewarded-main");
        Video video = new Video(game.communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 11), game.parameters);
        game.communicator.Start();
        Host.await("Video.nativeOnVideoProviderInitialized(11, 2)");
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        video.Load("rewarded");
        Host.await("Video.nativeOnVideoLoad(11, rewarded)");
        // Available although the main unit was refused, because the backup unit filled.
        assertTrue(video.IsAvailable("rewarded"));

        // With every unit of the category refused, the failure reaches the game.
        MobileAds.refuse("admob-rewarded-backup");
        video.Show("rewarded");
        // Showing once the backup unit is refused too still ends with a close.
        Host.await("Video.nativeOnVideoClose(11, rewarded)");
        video.Load("rewarded");
        Host.await("Video.nativeOnVideoLoadFailed(11, rewarded)");
        video.Release();

        // A module made after it fails too, and the released one hears nothing of it.
        Video other = new Video(game.communicator, Host.bridge(com.obvovel.adsystemnative.Video.class, 13), game.parameters);
        // Restarting the activity makes the communicator ask the server again, which answers a
        // second time.
        game.controller.pause().stop().restart().resume();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)", 2);
        other.Load("rewarded");
        Host.await("Video.nativeOnVideoLoadFailed(13, rewarded)");
        // The released module heard only its own failure, not the one of the module made later.
        assertEquals(1, Host.calls().stream().filter(call -> call.startsWith("Video.nativeOnVideoLoadFailed(11")).count());
        other.Release();
        game.stop();
    }
}
