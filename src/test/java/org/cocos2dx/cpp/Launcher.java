package org.cocos2dx.cpp;

import backend.Backend;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Advertisers;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Events;
import com.obvovel.adsystem.Offers;
import com.obvovel.adsystem.Points;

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
        ShadowLog.stream = System.out;
        Backend backend = new Backend(Host.KEY);
        say("back end stand-in at " + backend.address());
        ActivityController<AppActivity> controller = Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        say(controller.get().getClass().getName() + " created, AdSystem " + adSystem.GetVersion());
        say("toast shown: " + ShadowToast.getTextOfLatestToast());

        // The game's part: the ad system's parameters, the communicator and the modules.
        Map<Integer, Object> parameters = Host.parameters(backend);
        Communicator communicator = new Communicator(Host.bridge(com.obvovel.adsystemnative.Communicator.class, 1), parameters);
        Offers offers = new Offers(communicator, Host.bridge(com.obvovel.adsystemnative.Offers.class, 2));
        Points points = new Points(communicator, Host.bridge(com.obvovel.adsystemnative.Points.class, 3));
        com.obvovel.adsystemnative.Module game = new com.obvovel.adsystemnative.Module(4, communicator, "Game");
        Events events = new Events(communicator, parameters);
        Advertisers advertisers = new Advertisers(communicator, parameters);
        events.SendEvent(1, 1);
        communicator.Start();
        Host.pump(4000);

        say("pause");
        controller.pause();
        say("resume");
        controller.resume();
        Host.pump(1000);

        say("stop");
        for (com.obvovel.adsystem.Module module : new com.obvovel.adsystem.Module[] {offers, points, game, events, advertisers})
            module.Release();
        communicator.Release();
        controller.pause().stop().destroy();
        backend.stop();
    }
}
