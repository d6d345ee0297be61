/*
 * Checks how pushes become notifications and how taps and buttons on them reach the game, through
 * Robolectric. Each test starts the activity through Host and builds NotificationService by hand,
 * then calls onMessageReceived with a RemoteMessage. It reads the posted notifications from the
 * shadow NotificationManager and fires their PendingIntents. Recorded actions reach the game only
 * after the tap's intent is handed to the activity with newIntent and
 * Utils.CheckPushNotificationActions runs; Host.await then finds them in the game's log. The last
 * test checks FirebaseController against the recorded analytics events.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import backend.Backend;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest
{
    private static List<Notification> shown(Context context)
    {
        // Returns the notifications posted right now; ones that were cancelled drop out of this
        // list.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushIsShownAsANotificationWithItsPicture() throws Exception
    {
        // Needed here only to serve the picture named by the push's "url" over GET.
        Backend backend = new Backend(Host.KEY);
        AppActivity activity = Host.start().get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("url", backend.address() + "/ads/feature.png", "message", "news"),
            "New in the shop", "The winter collection is here"));
        Notification notification = shown(activity).get(0);
        assertEquals("New in the shop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The winter collection is here", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The picture key is checked for presence only, not for its content.
        assertTrue(notification.extras.containsKey(Notification.EXTRA_PICTURE));

        service.onNewToken("push-token-9");
        // get(0) holds only if this is the first line logged under that tag in the test.
        assertEquals("Refreshed token: push-token-9", ShadowLog.getLogsForTag("NotificationService").get(0).msg);
        backend.stop();
    }

    @Test
    public void buttonsCloseOrSnoozeAndATapReachesTheGame() throws Exception
    {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // No notification part: the title and body come from the data map. The first button has an
        // id and a 1000 ms delay; the second has neither.
        RemoteMessage push = new RemoteMessage(Map.of("title", "Sale", "body", "Half price on hats", "message", "sale-42",
            "action", "open_sale", "btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":1000},{\"title\":\"Close\"}]"), null, null);

        service.onMessageReceived(push);
        Notification notification = shown(activity).get(0);
        assertEquals(2, notification.actions.length);
        // actions[1] is "Close"; after the main looper runs, the notification is gone.
        notification.actions[1].actionIntent.send();
        Host.idle();
        assertEquals(0, shown(activity).size());

        service.onMessageReceived(push);
        // "Later" removes the notification too, and it comes back after the delay.
        shown(activity).get(0).actions[0].actionIntent.send();
        Host.idle();
        assertEquals(0, shown(activity).size());
        // Advances the main looper's clock by the 1000 ms delay, then polls for up to ten real
        // seconds until a notification shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        long end = System.currentTimeMillis() + 10000;
        while (shown(activity).isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals("Sale", shown(activity).get(0).extras.getString(Notification.EXTRA_TITLE));

        shown(activity).get(0).contentIntent.send();
        Intent tap = shadowOf(activity).getNextStartedActivity();
        // The tap's started intent reaches the activity only through newIntent;
        // CheckPushNotificationActions then reports what was recorded.
        controller.newIntent(tap);
        com.obvovel.gcs.Utils.CheckPushNotificationActions();
        // Each awaited call starts with the push's "message" value, sale-42. The three actions are
        // the Close button ("close"), the Later button ("snooze") and the push's "action" field
        // for the tap.
        Host.await("Utils.OnPushNotificationAction(sale-42, close, false)");
        Host.await("Utils.OnPushNotificationAction(sale-42, snooze, false)");
        Host.await("Utils.OnPushNotificationAction(sale-42, open_sale, false)");
    }

    @Test
    public void aTapOnTheOlderOfTwoNotificationsTellsTheGameOfThatOne() throws Exception
    {
        ActivityController<AppActivity> controller = Host.start();
        AppActivity activity = controller.get();
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage(Map.of("message", "hats"), "Hats", "New hats"));
        // A notification's id is the time to the second.
        Thread.sleep(1100);
        service.onMessageReceived(new RemoteMessage(Map.of("message", "shoes-sale"), "Shoes", "Shoes on sale"));
        Notification hats = null;
        // Picks the notification by its title, so nothing depends on the order of the list.
        for (Notification notification : shown(activity))
            if (notification.extras.getString(Notification.EXTRA_TITLE).equals("Hats"))
                hats = notification;
        hats.contentIntent.send();
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        com.obvovel.gcs.Utils.CheckPushNotificationActions();
        // This push has no "action" field, and the tap is reported as "default".
        Host.await("Utils.OnPushNotificationAction(hats, default, false)");
        // After the tap only the shoes notification is left at index 0.
        assertEquals("Shoes", shown(activity).get(0).extras.getString(Notification.EXTRA_TITLE));
        // Its dismissal is recorded too.
        hats.deleteIntent.send();
        Host.idle();
        com.obvovel.gcs.Utils.CheckPushNotificationActions();
        Host.await("Utils.OnPushNotificationAction(hats, close, false)");
    }

    @Test
    public void analyticsEventsAreLoggedWithTheirParameter()
    {
        AppActivity activity = Host.start().get();
        FirebaseController.sendEvent("dress_bought", "price", "4.99");
        // With an empty parameter name, the value is dropped and the event's bundle is empty, as
        // the last assertion checks.
        FirebaseController.sendEvent("level_up", "", "ignored");
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getEvents();
        assertEquals("dress_bought", events.get(0).first);
        assertEquals("4.99", events.get(0).second.getString("price"));
        assertEquals("level_up", events.get(1).first);
        assertTrue(events.get(1).second.isEmpty());
    }
}
