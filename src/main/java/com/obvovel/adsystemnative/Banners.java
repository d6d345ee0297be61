/*
 * Forwards banner listener events into native code: each callback converts its provider enum to an
 * int and passes it with the stored native handle. Release sets the handle to zero, after which
 * every callback returns early without reaching native code.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@SuppressWarnings("unused")
@Keep
public class Banners implements com.obvovel.adsystem.Banners.IBanners
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    Banners(long pointer)
    {
        // The pointer is kept as an opaque 64-bit value, and zero is reserved to mean released.
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
        // Nothing native is freed here; the zero only disables later callbacks.
        nativeHandle = 0;
    }

    // *********************************************************************
    // IBANNERS
    //
    @Override
    public void OnBannersOpen(@NonNull Parameters.EProviders provider)
    {
        // Every callback uses this guard so that a released wrapper never passes a zero handle to
        // native code.
        if (nativeHandle == 0)
            return;

        nativeOnBannersOpen(nativeHandle, provider.asInt());
    }

    @Override
    public void OnBannersClose(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnBannersClose(nativeHandle, provider.asInt());
    }

    @Override
    public void OnBannersLoaded(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnBannersLoaded(nativeHandle, provider.asInt());
    }

    @Override
    public void OnBannersLoadFailed(@NonNull Parameters.EProviders provider)
    {
        if (nativeHandle == 0)
            return;

        nativeOnBannersLoadFailed(nativeHandle, provider.asInt());
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnBannersOpen(long nativeHandle, int provider);
    private native void nativeOnBannersClose(long nativeHandle, int provider);
    private native void nativeOnBannersLoaded(long nativeHandle, int provider);
    private native void nativeOnBannersLoadFailed(long nativeHandle, int provider);
}
