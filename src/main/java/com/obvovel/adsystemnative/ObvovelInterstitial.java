/*
 * Bridges two sets of in-house interstitial events, standard and custom, into native code. Button
 * types, errors and removal reasons are converted with asInt() before crossing, and the image
 * callback turns a Bitmap into a raw pixel byte array. Release zeroes the handle, and every
 * callback then returns without calling native code.
 */
package com.obvovel.adsystemnative;

import android.graphics.Bitmap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
@Keep
public class ObvovelInterstitial implements com.obvovel.adsystem.ObvovelInterstitial.IObvovelInterstitial
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    ObvovelInterstitial(long pointer)
    {
        // A zero pointer would leave every callback inert from the start.
        nativeHandle = pointer;
    }

    @Keep
    public void Release()
    {
        // Nothing is freed here; clearing the handle stops all eleven callbacks from forwarding.
        nativeHandle = 0;
    }

    // *********************************************************************
    // INORDCURRENTINTERSTITIAL
    //
    @Override
    public void OnObvovelInterstitialShow()
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialShow(nativeHandle);
    }

    @Override
    public void OnObvovelInterstitialClose(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton buttonType)
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialClose(nativeHandle, buttonType.asInt());
    }

    @Override
    public void OnObvovelInterstitialButtonWithError(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton buttonType, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
    {
        if (nativeHandle == 0)
            return;

        // The button and the error both cross as integer codes, in the order the native signature
        // expects: button first, then error.
        nativeOnObvovelInterstitialButtonWithError(nativeHandle, buttonType.asInt(), error.asInt());
    }

    @Override
    public void OnObvovelInterstitialReloaded()
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialReloaded(nativeHandle);
    }

    @Override
    public void OnObvovelInterstitialRemoved(@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialRemoved(nativeHandle, reason.asInt());
    }

    @Override
    public void OnObvovelInterstitialImageBitmapReady(Bitmap bitmap, int width, int height)
    {
        if (nativeHandle == 0)
            return;

        // A null bitmap is still reported, with a null pixel array and the given width and height,
        // so native code hears of the callback either way.
        if (bitmap == null)
            nativeOnObvovelInterstitialImageBitmapReady(nativeHandle, null, width, height);
        else
        {
            // getByteCount() sizes the heap buffer exactly, so copyPixelsToBuffer has room for
            // every pixel; for example, an ARGB_8888 bitmap of 100 by 50 needs 100 * 50 * 4 =
            // 20,000 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
            // Pixels are copied in the bitmap's own config and byte layout, with no conversion to
            // another format.
            bitmap.copyPixelsToBuffer(buffer);

            // array() returns the buffer's backing array, which allocate() always provides. Width
            // and height come from the parameters rather than from the bitmap, so they must
            // describe it.
            nativeOnObvovelInterstitialImageBitmapReady(nativeHandle, buffer.array(), width, height);
        }
    }

    @Override
    public void OnObvovelInterstitialCustomShow()
    {
        if (nativeHandle == 0)
            return;

        // The custom callbacks mirror the standard ones but call separate native methods, so the
        // two sets stay distinct on the native side.
        nativeOnObvovelInterstitialCustomShow(nativeHandle);
    }

    @Override
    public void OnObvovelInterstitialCustomClose(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton buttonType)
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialCustomClose(nativeHandle, buttonType.asInt());
    }

    @Override
    public void OnObvovelInterstitialCustomButtonWithError(@NonNull com.obvovel.adsystem.ObvovelInterstitial.EButton buttonType, @NonNull com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError error)
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialCustomButtonWithError(nativeHandle, buttonType.asInt(), error.asInt());
    }

    @Override
    public void OnObvovelInterstitialCustomReloaded()
    {
        if (nativeHandle == 0)
            return;

        nativeOnObvovelInterstitialCustomReloaded(nativeHandle);
    }

    @Override
    public void OnObvovelInterstitialCustomRemoved(@NonNull com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason reason)
    {
        if (nativeHandle == 0)
            return;

        // The removal reason crosses as its integer code, as in the standard
        // OnObvovelInterstitialRemoved.
        nativeOnObvovelInterstitialCustomRemoved(nativeHandle, reason.asInt());
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnObvovelInterstitialShow(long nativeHandle);
    private native void nativeOnObvovelInterstitialClose(long nativeHandle, int button);
    private native void nativeOnObvovelInterstitialButtonWithError(long nativeHandle, int button, int error);
    private native void nativeOnObvovelInterstitialReloaded(long nativeHandle);
    private native void nativeOnObvovelInterstitialRemoved(long nativeHandle, int reason);
    private native void nativeOnObvovelInterstitialImageBitmapReady(long nativeHandle, byte[] pixels, int width, int height);
    private native void nativeOnObvovelInterstitialCustomShow(long nativeHandle);
    private native void nativeOnObvovelInterstitialCustomClose(long nativeHandle, int button);
    private native void nativeOnObvovelInterstitialCustomButtonWithError(long nativeHandle, int button, int error);
    private native void nativeOnObvovelInterstitialCustomReloaded(long nativeHandle);
    private native void nativeOnObvovelInterstitialCustomRemoved(long nativeHandle, int reason);
}
