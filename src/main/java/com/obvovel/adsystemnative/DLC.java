/*
 * Relays content download events into native code. The list events, updated and loaded from cache,
 * carry only the handle. The per-file events carry the dlc id plus a size, byte counts, a local
 * path, an error code or an up-to-date flag. Every callback first checks the handle and does
 * nothing once Release has set it to zero.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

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
        // Zero, here or after Release, means there is no native object, and every callback tests
        // for it.
        nativeHandle = pointer;
    }

    @Keep
    void Release()
    {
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
    public void OnDlcFileUpdateStart(int dlcId, long totalSize)
    {
        // With a zero handle the start event is dropped, so native code never receives a total
        // size for this id.
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateStart(nativeHandle, dlcId, totalSize);
    }

    @Override
    public void OnDlcFileUpdateProgress(int dlcId, long totalDownloaded, long totalBytes)
    {
        if (nativeHandle == 0)
            return;

        // Both byte counts cross as 64-bit values, so sizes above 2 GiB are not truncated; for
        // example, 3,000,000,000 downloaded of 4,000,000,000 total arrives unchanged.
        nativeOnDlcFileUpdateProgress(nativeHandle, dlcId, totalDownloaded, totalBytes);
    }

    @Override
    public void OnDlcFileUpdateComplete(int dlcId, @NonNull String localPath)
    {
        if (nativeHandle == 0)
            return;

        // The path crosses as a Java String for the native side to read.
        nativeOnDlcFileUpdateComplete(nativeHandle, dlcId, localPath);
    }

    @Override
    public void OnDlcFileUpdateCanceled(int dlcId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateCanceled(nativeHandle, dlcId);
    }

    @Override
    public void OnDlcFileUpdateFailed(int dlcId, @NonNull com.obvovel.adsystem.DLC.EDlcError error)
    {
        if (nativeHandle == 0)
            return;

        // The error enum crosses the boundary as its asInt() code, so both sides rely on the same
        // integer coding.
        nativeOnDlcFileUpdateFailed(nativeHandle, dlcId, error.asInt());
    }

    @Override
    public void OnDlcFileUpdateUpToDate(int dlcId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnDlcFileUpdateUpToDate(nativeHandle, dlcId);
    }

    @Override
    public void OnDlcIsFileUpToDate(int dlcId, boolean upToDate)
    {
        if (nativeHandle == 0)
            return;

        // Unlike OnDlcFileUpdateUpToDate, this carries an explicit flag, so a false result is also
        // reported.
        nativeOnDlcIsFileUpToDate(nativeHandle, dlcId, upToDate);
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
    private native void nativeOnDlcFileUpdateStart(long pointer, int dlcId, long totalSize);
    private native void nativeOnDlcFileUpdateProgress(long pointer, int dlcId, long totalDownloaded, long totalBytes);
    private native void nativeOnDlcFileUpdateComplete(long pointer, int dlcId, String localPath);
    private native void nativeOnDlcFileUpdateCanceled(long pointer, int dlcId);
    private native void nativeOnDlcFileUpdateFailed(long pointer, int dlcId, int error);
    private native void nativeOnDlcFileUpdateUpToDate(long pointer, int dlcId);
    private native void nativeOnDlcIsFileUpToDate(long pointer, int dlcId, boolean upToDate);
}
