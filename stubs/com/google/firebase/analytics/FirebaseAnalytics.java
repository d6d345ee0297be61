package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Firebase Analytics (an analytics service, not rebuilt here): it keeps the events it is given. */
public class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;
    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle parameters)
    {
        events.add(Pair.create(name, parameters));
    }

    public synchronized List<Pair<String, Bundle>> getEvents()
    {
        return new ArrayList<>(events);
    }
}
