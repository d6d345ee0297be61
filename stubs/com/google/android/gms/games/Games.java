/*
 * Ties the player lookup and sign-out to GoogleApiClient's static signed-in player. Unlocks and
 * step totals are kept in memory so they can be read back, instead of going to Play Games.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play Games (a sign-in service, not rebuilt here; see GoogleApiClient). It
 * keeps the achievements it is given so that they can be read back.
 */
public class Games
{
    public static final Api<Object> API = new Api<>("Games.API");
    public static final PlayersApi Players = new PlayersApi();
    public static final AchievementsApi Achievements = new AchievementsApi();

    public static void signOut(GoogleApiClient client)
    {
        GoogleApiClient.setSignedInPlayer(null);
        client.disconnect();
    }

    public static class PlayersApi
    {
        public String getCurrentPlayerId(GoogleApiClient client)
        {
            return GoogleApiClient.getSignedInPlayer();
        }
    }

    public static class AchievementsApi
    {
        private final Set<String> unlocked = new HashSet<>();
        private final Map<String, Integer> steps = new LinkedHashMap<>();

        public synchronized void unlock(GoogleApiClient client, String id)
        {
            unlocked.add(id);
        }

        public synchronized void increment(GoogleApiClient client, String id, int numSteps)
        {
            steps.put(id, steps.containsKey(id) ? steps.get(id) + numSteps : numSteps);
        }

        public Intent getAchievementsIntent(GoogleApiClient client)
        {
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        public synchronized boolean isUnlocked(String id)
        {
            return unlocked.contains(id);
        }

        public synchronized int getSteps(String id)
        {
            return steps.containsKey(id) ? steps.get(id) : 0;
        }
    }
}
