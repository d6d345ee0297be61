package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Forwards DLC list and per-file update callbacks to a native object; a handle of 0 means released
 * and every callback is dropped.
 */
@SuppressWarnings("unused")
@Keep
public class DLC implements com.obvovel.adsystem.DLC.IDLC
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    DLC(long pointer)
    {
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
        // Once zeroed, late download callbacks return without touching native code.
        nativeHandle = 0;
    }

    // *********************************************************************
    // IDLC
    //
    @Override
    public void OnDlcListUpdated()
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcListUpdated(nativeHandle);
    }

    @Override
    public void OnDlcListLoadedFromCache()
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcListLoadedFromCache(nativeHandle);
    }

    @Override
    public void OnDlcFileUpdateStart(int dlcIndex, long totalSize)
    {
        if (nativeHandle == 0)
            return;

        // Sizes stay 64-bit across the boundary so files over 2 GB are not truncated.
        nativeOnDlcFileUpdateStart(nativeHandle, dlcIndex, totalSize);
    }

    @Override
    public void OnDlcFileUpdateProgress(int dlcIndex, long totalSize, long totalLoaded)
    {
        if (nativeHandle == 0)
            return;

        // Both totals are passed raw; the native side works out any progress fraction, e.g. 512 of
        // 2048 bytes is 25%.
        nativeOnDlcFileUpdateProgress(nativeHandle, dlcIndex, totalSize, totalLoaded);
    }

    @Override
    public void OnDlcFileUpdateComplete(int dlcIndex, @NonNull String localPath)
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateComplete(nativeHandle, dlcIndex, localPath);
    }

    @Override
    public void OnDlcFileUpdateCanceled(int dlcIndex)
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateCanceled(nativeHandle, dlcIndex);
    }

    @Override
    public void OnDlcFileUpdateFailed(int dlcIndex, @NonNull com.obvovel.adsystem.DLC.EDlcError error)
    {
        if (nativeHandle == 0)
            return;

        // The error enum crosses as its integer value, which the native side must map back.
        nativeOnDlcFileUpdateFailed(nativeHandle, dlcIndex, error.asInt());
    }

    @Override
    public void OnDlcFileUpdateUpToDate(int dlcIndex)
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateUpToDate(nativeHandle, dlcIndex);
    }

    @Override
    public void OnDlcIsFileUpToDate(int dlcIndex, boolean upToDate)
    {
        if (nativeHandle == 0)
            return;

        // Unlike the update callbacks, this reports the result of a check and carries the flag
        // itself.
        nativeOnDlcIsFileUpToDate(nativeHandle, dlcIndex, upToDate);
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    private native void nativeOnDlcListUpdated(long pointer);
    private native void nativeOnDlcListLoadedFromCache(long pointer);
    private native void nativeOnDlcFileUpdateStart(long pointer, int dlcIndex, long totalSize);
    private native void nativeOnDlcFileUpdateProgress(long pointer, int dlcIndex, long totalSize, long totalLoaded);
    private native void nativeOnDlcFileUpdateComplete(long pointer, int dlcIndex, String localPath);
    private native void nativeOnDlcFileUpdateCanceled(long pointer, int dlcIndex);
    private native void nativeOnDlcFileUpdateFailed(long pointer, int dlcIndex, int error);
    private native void nativeOnDlcFileUpdateUpToDate(long pointer, int dlcIndex);
    private native void nativeOnDlcIsFileUpToDate(long pointer, int dlcIndex, boolean upToDate);
}
