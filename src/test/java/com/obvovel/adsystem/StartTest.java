/*
 * Starts the game's activity and checks that it builds the AdSystem singleton around itself, with
 * the banners layout placed inside the root view. A listener then records the activity callbacks
 * that the ad system passes on.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void theActivityMakesTheAdSystemAndHandsOnItsLifecycle()
    {
        ActivityController<AppActivity> controller = Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        assertSame(controller.get(), adSystem.GetActivity());
        assertSame(adSystem.GetRootView(), adSystem.GetBannersLayout().getParent());
        // The Utils.Init call must be among the recorded calls made into the game.
        assertTrue(Host.calls().contains("Utils.Init()"));
        assertEquals("apphub.example", ShadowToast.getTextOfLatestToast());
        // This device has no SIM card.
        assertEquals("Unknown device", Device.DEVICE_NAME);

        // The listener is added after the activity has started, so the create, start and resume of
        // the first launch are not in the list.
        final List<String> events = new ArrayList<>();
        AdSystem.IAdSystemNotification listener = new AdSystem.IAdSystemNotification()
        {
            public void OnCreate() { events.add("create"); }
            public void OnStart() { events.add("start"); }
            public void OnResume() { events.add("resume"); }
            public void OnPause() { events.add("pause"); }
            public void OnStop() { events.add("stop"); }
            public void OnDestroy() { events.add("destroy"); }
            // Only the request code is recorded, which is enough to match the 7 passed to
            // startActivityForResult.
            public void OnActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode); }
            public void OnPlayerIdSet(String playerId) { }
            public void OnRemotePushNotificationsTokenSet(String remotePushToken) { }
            public void OnAdvertisingIdReceived() { }
        };
        adSystem.AddListener(listener);
        controller.get().startActivityForResult(new Intent("x"), 7);
        shadowOf(controller.get()).receiveResult(new Intent("x"), 0, null);
        // restart brings start and resume again, which is why they appear between the two
        // pause-stop pairs of the expected list.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertEquals(List.of("result 7", "pause", "stop", "start", "resume", "pause", "stop", "destroy"), events);
    }
}
