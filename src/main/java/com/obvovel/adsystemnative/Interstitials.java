package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

/**
 * Forwards interstitial load and visibility callbacks to a native object; a handle of 0 means
 * released and callbacks are dropped.
 */
@SuppressWarnings("unused")
@Keep
public class Interstitials implements com.obvovel.adsystem.Interstitials.IInterstitials
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    Interstitials(long pointer)
    {
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
        // Released objects may still be registered as listeners, so each callback checks the
        // handle first.
        nativeHandle = 0;
    }

    // *********************************************************************
    // IINTERSTITIALS
    //
    @Override
    public void OnInterstitialsLoadStarted(@NonNull Parameters.EProviders providerId)
    {
        if (nativeHandle == 0)
            return;

        // Every callback passes the provider enum as its integer value.
        nativeOnInterstitialsLoadStarted(nativeHandle, providerId.asInt());
    }

    @Override
    public void OnInterstitialsLoadCompleted(@NonNull Parameters.EProviders providerId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsLoadCompleted(nativeHandle, providerId.asInt());
    }

    @Override
    public void OnInterstitialsLoadFailed(@NonNull Parameters.EProviders providerId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsLoadFailed(nativeHandle, providerId.asInt());
    }

    @Override
    public void OnInterstitialsShow(@NonNull Parameters.EProviders providerId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsShow(nativeHandle, providerId.asInt());
    }

    @Override
    public void OnInterstitialsHide(@NonNull Parameters.EProviders providerId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsHide(nativeHandle, providerId.asInt());
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnInterstitialsLoadStarted(long arg0, int arg1);
    private native void nativeOnInterstitialsLoadCompleted(long arg0, int arg1);
    private native void nativeOnInterstitialsLoadFailed(long arg0, int arg1);
    private native void nativeOnInterstitialsShow(long arg0, int arg1);
    private native void nativeOnInterstitialsHide(long arg0, int arg1);
}
