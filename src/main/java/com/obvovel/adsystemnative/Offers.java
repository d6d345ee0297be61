/*
 * Relays offer list events into native code: a full update with count, page position, total pages
 * and list id; a next-page update with count and current page; and an expiry with no data. Each
 * callback returns early once Release has zeroed the handle.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@SuppressWarnings("unused")
@Keep
public class Offers implements com.obvovel.adsystem.Offers.IOffers
{
    // *********************************************************************
    // CONSTRUCTOR
    //
    @Keep
    Offers(long handle)
    {
        // Overwrites the zero initializer; passing zero makes the wrapper inert.
        nativeHandle = handle;
    }

    @Keep
    public void Release()
    {
        nativeHandle = 0;
    }

    // *********************************************************************
    // IOFFERS
    //
    @Override
    public void OnOffersUpdate(int count, int currentPage, int totalPages, @NonNull String listId)
    {
        if (nativeHandle == 0)
            return;

        nativeOnOffersUpdate(nativeHandle, count, currentPage, totalPages, listId);
    }

    @Override
    public void OnOffersUpdateNext(int count, int currentPage)
    {
        if (nativeHandle == 0)
            return;

        // The next-page update omits total pages and list id, so those are only available from the
        // preceding full update.
        nativeOnOffersUpdateNext(nativeHandle, count, currentPage);
    }

    @Override
    public void OnOffersExpired()
    {
        if (nativeHandle == 0)
            return;

        nativeOnOffersExpired(nativeHandle);
    }

    // *********************************************************************
    // ATTRIBUTES
    //
    private long nativeHandle = 0;

    // *********************************************************************
    // NATIVE METHODS
    //
    native void nativeOnOffersUpdate(long pointer, int count, int currentPage, int totalPages, String listId);
    native void nativeOnOffersUpdateNext(long pointer, int count, int currentPage);
    native void nativeOnOffersExpired(long pointer);
}
