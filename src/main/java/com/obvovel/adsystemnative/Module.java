/*
 * Native-backed module that overrides the base module's hooks (start, refresh, refresh failure,
 * cached refresh, language change and query building) and forwards each one to native code with
 * the stored handle. The constructor sets the handle before PostInit, and Release runs the base
 * release before zeroing it. With a zero handle every hook does nothing, and BuildRefreshQuery
 * returns its input untouched.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import org.json.JSONObject;

@SuppressWarnings("unused")
@Keep
public final class Module extends com.obvovel.adsystem.Module
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    public Module(long handle, com.obvovel.adsystem.Communicator communicator, String name)
    {
        // The base constructor runs before the handle is assigned, so nativeHandle is still zero
        // during it and any hook reached there returns early.
        super(communicator, name);

        nativeHandle = handle;
        // Registered last, once the handle is set, as every other module does.
        PostInit();
    }

    @Override
    @Keep
    public void Release()
    {
        // The base release runs while the handle is still set, so hooks reached during it can
        // still call native code.
        super.Release();

        nativeHandle = 0;
    }

    // *********************************************************************
    // MODULE
    //
    @Override
    protected void Start()
    {
        if (nativeHandle == 0)
            return;

        nativeStart(nativeHandle);
    }

    @Override
    protected void Refresh(int id, @NonNull JSONObject jsonData)
    {
        if (nativeHandle == 0)
            return;

        nativeRefresh(nativeHandle, id, jsonData);
    }

    @Override
    protected void RefreshFailed(int id)
    {
        if (nativeHandle == 0)
            return;

        nativeRefreshFailed(nativeHandle, id);
    }

    @Override
    protected void RefreshFromCache(@NonNull JSONObject jsonData, long savedOn, long savedUptime)
    {
        if (nativeHandle == 0)
            return;

        // Both saved times are passed as 64-bit values without conversion.
        nativeRefreshFromCache(nativeHandle, jsonData, savedOn, savedUptime);
    }

    @Override
    protected void OnLanguageChanged(@NonNull String language)
    {
        if (nativeHandle == 0)
            return;

        nativeOnLanguageChanged(nativeHandle, language);
    }

    @NonNull
    @Override
    protected JSONObject BuildRefreshQuery(int id, @NonNull JSONObject jsonData, boolean testMode)
    {
        // The native call returns nothing, so it can only act on the query through this same
        // object. The method returns that object in both branches, and when the handle is zero it
        // is returned untouched.
        if (nativeHandle == 0)
            return jsonData;

        nativeBuildRefreshQuery(nativeHandle, id, jsonData, testMode);

        return jsonData;
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle;

    // *********************************************************************
    // NATIVE METHODS
    //
    native void nativeStart(long handle);
    native void nativeRefresh(long handle, int id, JSONObject json);
    native void nativeRefreshFailed(long handle, int id);
    native void nativeRefreshFromCache(long handle, JSONObject json, long savedOn, long savedUptime);
    native void nativeOnLanguageChanged(long handle, String language);
    native void nativeBuildRefreshQuery(long handle, int id, JSONObject json, boolean testMode);
}
