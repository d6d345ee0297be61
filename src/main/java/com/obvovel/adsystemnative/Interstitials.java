/*
 * Passes interstitial lifecycle events into native code: load started, completed or failed, show
 * and hide, each with the provider enum converted to an int. Each callback checks the stored
 * handle first. Release sets the handle to zero, so later events are ignored instead of being sent
 * with a zero handle.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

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
        // Kept as a raw long; the value is only ever passed back to native methods.
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
        // Only the handle is cleared; the object stays a valid listener that does nothing.
        nativeHandle = 0;
    }

    // *********************************************************************
    // IINTERSTITIALS
    //
    @Override
    public void OnInterstitialsLoadStarted(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        // provider.asInt() is the integer code native code receives, so the enum and the native
        // mapping must stay in step when providers are added.
        nativeOnInterstitialsLoadStarted(nativeHandle, provider.asInt());
    }

    @Override
    public void OnInterstitialsLoadCompleted(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsLoadCompleted(nativeHandle, provider.asInt());
    }

    @Override
    public void OnInterstitialsLoadFailed(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        // A failed load reports the provider the same way as a successful one, so native code
        // tells them apart only by which method is called.
        nativeOnInterstitialsLoadFailed(nativeHandle, provider.asInt());
    }

    @Override
    public void OnInterstitialsShow(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsShow(nativeHandle, provider.asInt());
    }

    @Override
    public void OnInterstitialsHide(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnInterstitialsHide(nativeHandle, provider.asInt());
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnInterstitialsLoadStarted(long nativeHandle, int provider);
    private native void nativeOnInterstitialsLoadCompleted(long nativeHandle, int provider);
    private native void nativeOnInterstitialsLoadFailed(long nativeHandle, int provider);
    private native void nativeOnInterstitialsShow(long nativeHandle, int provider);
    private native void nativeOnInterstitialsHide(long nativeHandle, int provider);
}
