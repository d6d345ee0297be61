/*
 * Each test builds a Host.Game, attaches one module before starting the communicator, and checks
 * the native callbacks or the query the backend received. Event counters are kept in preferences
 * until a reply consumes them. The provider report enters the query only on a refresh made after
 * test mode is on.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The modules that live on the refresh cycle alone: offers, points, events and advertisers. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest
{
    @Test
    public void offersFromTheServerReachTheGame() throws Exception
    {
        Host.Game game = new Host.Game();
        Offers offers = new Offers(game.communicator, Host.bridge(com.obvovel.adsystemnative.Offers.class, 2));
        game.communicator.Start();
        Host.await("Offers.nativeOnOffersUpdate(2, 11, 3, 120, {\"sku\":\"fashion_pack\"})");
        Host.await("Offers.nativeOnOffersUpdateNext(2, 8, 600)");
        offers.Release();
        game.stop();
    }

    @Test
    public void rewardsTheGameTakesAreConsumed() throws Exception
    {
        Host.Game game = new Host.Game();
        Points points = new Points(game.communicator, Host.bridge(com.obvovel.adsystemnative.Points.class, 3));
        game.communicator.Start();
        Host.await("Points.nativeOnPointsReceived(3, coins, 50, 0)");
        // Once the game has received the points, the query that follows names them under consume.
        assertEquals("coins", game.lastQueryWith("consume").getJSONArray("consume").getJSONObject(0).getString("name"));
        points.Release();
        game.stop();
    }

    @Test
    public void obvovelCountersAndStoreLocaleGoInTheQueryAndAreConsumedOnTheReply() throws Exception
    {
        Host.Game game = new Host.Game();
        Events events = new Events(game.communicator, game.parameters);
        // Counts for the same event id add up, so 2 + 1 gives 3 in the query.
        events.SendEvent(7, 2);
        events.SendEvent(7, 1);
        // The store locale is sent under the key sc.
        events.SetStoreLocale("fr_FR");
        game.communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        JSONObject query = game.lastQueryWith("events");
        assertEquals(3, query.getJSONObject("events").getInt("7"));
        assertEquals("fr_FR", query.getString("sc"));
        // Counters are saved under AdSystem_Events and reset to {} once the reply arrives.
        assertEquals("{}", game.controller.get().getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Events", null));
        events.Release();
        game.stop();
    }

    @Test
    public void providersAreReportedOnceTheServerTurnsTestModeOn() throws Exception
    {
        Host.Game game = new Host.Game();
        Advertisers advertisers = new Advertisers(game.communicator, game.parameters);
        game.communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        // The first query carries no providers, since test mode is only known after that first
        // reply.
        assertFalse(game.backend.received.get(0).has("providers"));
        assertTrue(game.communicator.IsTestMode());

        // Returning to the foreground triggers a second refresh, which now includes the providers
        // report.
        game.controller.pause().stop().restart().resume();
        JSONObject obvovel = game.lastQueryWith("providers").getJSONObject("providers").getJSONObject("Obvovel");
        assertEquals("Advertisers, Events", obvovel.getString("Modules"));
        assertEquals("initialized", obvovel.getString("Status"));
        advertisers.Release();
        game.stop();
    }
}
