/*
 * Forwards offerwall load results into native code: a successful load passes the app count, and a
 * failed one passes only the handle. Release zeroes the handle, after which both callbacks return
 * early.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@SuppressWarnings("unused")
@Keep
public class ObvovelOfferwall implements com.obvovel.adsystem.ObvovelOfferwall.IObvovelOfferwall
{
    @Keep
    ObvovelOfferwall(long pointer)
    {
        // Zero is the released state that both callbacks test for.
        nativeHandle = pointer;
    }

    @Keep
    public void Release()
    {
        nativeHandle = 0;
    }

    // *********************************************************************
    // INORDCURRENTOFFERWALL
    //
    @Override
    public void OnObvovelOfferwallLoaded(int appsCount)
    {
        if (nativeHandle == 0)
            return;

        // The count arrives here as a plain int and is passed on unchanged.
        nativeOnObvovelOfferwallLoaded(nativeHandle, appsCount);
    }

    @Override
    public void OnObvovelOfferwallLoadFailed()
    {
        if (nativeHandle == 0)
            return;

        // A failure carries no reason or count; native code learns only that it happened.
        nativeOnObvovelOfferwallLoadFailed(nativeHandle);
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnObvovelOfferwallLoaded(long nativeHandle, int appsCount);
    private native void nativeOnObvovelOfferwallLoadFailed(long nativeHandle);
}
