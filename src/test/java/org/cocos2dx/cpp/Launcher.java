package org.cocos2dx.cpp;

import com.obvovel.adsystem.AdSystem;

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
        ActivityController<AppActivity> controller = Host.start();
        AdSystem adSystem = AdSystem.GetInstance();
        say(controller.get().getClass().getName() + " created, AdSystem " + adSystem.GetVersion());
        say("toast shown: " + ShadowToast.getTextOfLatestToast());

        say("pause");
        controller.pause();
        say("resume");
        controller.resume();
        Host.idle();

        say("stop");
        controller.pause().stop().destroy();
    }
}
