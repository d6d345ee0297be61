package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.Backend;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The modules that live on the refresh cycle alone: offers, points, events and advertisers. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest
{
    private Backend backend;
    private ActivityController<AppActivity> controller;
    private Map<Integer, Object> parameters;
    private Communicator communicator;

    private void startGame() throws Exception
    {
        backend = new Backend(Host.KEY);
        controller = Host.start();
        parameters = Host.parameters(backend);
        communicator = new Communicator(Host.bridge(com.obvovel.adsystemnative.Communicator.class, 1), parameters);
    }

    private JSONObject lastQueryWith(String key)
    {
        JSONObject found = null;
        for (JSONObject query : backend.received)
            if (query.has(key))
                found = query;
        return found;
    }

    @Test
    public void offersFromTheServerReachTheGame() throws Exception
    {
        startGame();
        Offers offers = new Offers(communicator, Host.bridge(com.obvovel.adsystemnative.Offers.class, 2));
        communicator.Start();
        Host.await("Offers.nativeOnOffersUpdate(2, 11, 3, 120, {\"sku\":\"fashion_pack\"})");
        Host.await("Offers.nativeOnOffersUpdateNext(2, 8, 600)");
        offers.Release();
        communicator.Release();
    }

    @Test
    public void rewardsTheGameTakesAreConsumed() throws Exception
    {
        startGame();
        Points points = new Points(communicator, Host.bridge(com.obvovel.adsystemnative.Points.class, 3));
        communicator.Start();
        Host.await("Points.nativeOnPointsReceived(3, coins, 50, 0)");
        long end = System.currentTimeMillis() + 10000;
        while (lastQueryWith("consume") == null && System.currentTimeMillis() < end)
            Host.pump(50);
        assertEquals("coins", lastQueryWith("consume").getJSONArray("consume").getJSONObject(0).getString("name"));
        points.Release();
        communicator.Release();
    }

    @Test
    public void obvovelCountersAndStoreLocaleGoInTheQueryAndAreConsumedOnTheReply() throws Exception
    {
        startGame();
        Events events = new Events(communicator, parameters);
        events.SendEvent(7, 2);
        events.SendEvent(7, 1);
        events.SetStoreLocale("fr_FR");
        communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        JSONObject query = lastQueryWith("events");
        assertEquals(3, query.getJSONObject("events").getInt("7"));
        assertEquals("fr_FR", query.getString("sc"));
        assertEquals("{}", controller.get().getPreferences(Context.MODE_PRIVATE).getString("AdSystem_Events", null));
        events.Release();
        communicator.Release();
    }

    @Test
    public void providersAreReportedOnceTheServerTurnsTestModeOn() throws Exception
    {
        startGame();
        Advertisers advertisers = new Advertisers(communicator, parameters);
        communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        assertFalse(backend.received.get(0).has("providers"));
        assertTrue(communicator.IsTestMode());

        controller.pause().stop().restart().resume();
        long end = System.currentTimeMillis() + 10000;
        while (lastQueryWith("providers") == null && System.currentTimeMillis() < end)
            Host.pump(50);
        JSONObject obvovel = lastQueryWith("providers").getJSONObject("providers").getJSONObject("Obvovel");
        assertEquals("Advertisers, Events", obvovel.getString("Modules"));
        assertEquals("initialized", obvovel.getString("Status"));
        advertisers.Release();
        communicator.Release();
    }
}
