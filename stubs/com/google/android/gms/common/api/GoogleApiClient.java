/*
 * Unless already connected, a connect answers on the main looper through the builder's listeners.
 * It succeeds when a static signed-in player is set and otherwise fails with SIGN_IN_REQUIRED;
 * unlike Play services, no service is reached.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' client (a sign-in service, not rebuilt here). A connect
 * answers through the client's callbacks, posted to the main looper: connected when a player is
 * signed in, which only a test's own call to setSignedInPlayer() does; otherwise it fails with
 * SIGN_IN_REQUIRED.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    private static volatile String signedInPlayer;

    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected = false;

    private GoogleApiClient(Builder builder)
    {
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public static void setSignedInPlayer(String playerId)
    {
        signedInPlayer = playerId;
    }

    public static String getSignedInPlayer()
    {
        return signedInPlayer;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (connected)
                    return;
                if (signedInPlayer != null)
                {
                    connected = true;
                    for (ConnectionCallbacks callback : callbacks)
                        callback.onConnected(null);
                }
                else
                    for (OnConnectionFailedListener listener : failedListeners)
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, "The player is not signed in"));
            }
        });
    }

    public void disconnect()
    {
        connected = false;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public static class Builder
    {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context)
        {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback)
        {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The API is ignored here, whereas Play services would enable it for the client.
         */
        public Builder addApi(Api<?> api)
        {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(this);
        }
    }
}
