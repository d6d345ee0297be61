/*
 * Turns offer data, either from the server or from a saved copy, into listener callbacks posted to
 * the UI thread. Refresh reports the current offer, reports expiry when a previously active offer
 * is gone, and announces the next offer. RefreshFromCache does the same but first subtracts the
 * minutes elapsed since the data was saved and drops offers whose time has run out. lastOfferType
 * carries the current offer ID between calls, so an expiry is reported only once per active offer.
 */
package com.obvovel.adsystem;

import androidx.annotation.AnyThread;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import org.json.JSONObject;

@Keep
public class Offers extends Module {
    @Nullable final IOffers listener;
    /**
     * ID of the offer last reported as active, or 0 when there is none; a nonzero value lets a
     * later refresh without an offer send OnOffersExpired.
     */
    private int lastOfferType   = 0;

    @Keep
    @UiThread
    public Offers(final @NonNull Communicator pCommunicator, @Nullable final IOffers pListener)
    {
        super(pCommunicator, "Offers");
        listener = pListener;
        PostInit();
    }

    @AnyThread
    @Override
    protected void Refresh(final int requestID, final @NonNull JSONObject data)
    {
        final int offerUID  = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerID   = Utils.OptIntFormJson(data, "OfferID", 0);
        final int offerTime = Utils.OptIntFormJson(data, "OfferTime", 0);

        final int nextOfferID   = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);

        // Each field defaults to 0 when absent, and an ID of 0 means there is no offer.
        if ((0 != offerID))
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnOffersUpdate(offerUID, offerID, offerTime, data.optString("OfferData"));
                }
            });
        else if ((0 != lastOfferType))
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnOffersExpired();
                }
            });

        if (0 != nextOfferID)
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnOffersUpdateNext(nextOfferID, nextOfferTime);
                }
            });

        // Updated after the callbacks are queued, so an active offer followed by two empty
        // refreshes yields a single OnOffersExpired.
        lastOfferType = offerID;
    }

    @WorkerThread
    @Override
    protected void RefreshFromCache(final @NonNull JSONObject data, final long savedOn, final long savedUptime)
    {
        final int offerUID  = Utils.OptIntFormJson(data, "OfferUID", 0);
        final int offerID   = Utils.OptIntFormJson(data, "OfferID", 0);
        final int offerTime = Utils.OptIntFormJson(data, "OfferTime", 0);

        final int nextOfferID   = Utils.OptIntFormJson(data, "NextOfferID", 0);
        final int nextOfferTime = Utils.OptIntFormJson(data, "NextOfferTime", 0);

        // Counts whole minutes since the data was saved; integer division drops partial minutes,
        // so 119 seconds counts as 1.
        final int passedMinutes = (int)((System.currentTimeMillis() - savedOn) / (60 * 1000));

        if ((0 != offerID))
        {
            // Example: OfferTime 120 saved 45 minutes ago reports 75; saved 130 minutes ago it
            // gives -10, so nothing is reported and lastOfferType is cleared.
            final int finalOfferTime        = offerTime - passedMinutes;

            if (finalOfferTime > 0)
            {
                lastOfferType   = offerID;

                GetAdSystem().AddCallback(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (null != listener)
                            listener.OnOffersUpdate(offerUID, offerID, finalOfferTime, data.optString("OfferData"));
                    }
                });
            }
            else lastOfferType  = 0;
        }

        // The next offer is reported only while its remaining time is still positive, whether or
        // not a current offer exists.
        final int finalNextOfferTime = nextOfferTime - passedMinutes;

        if ((0 != nextOfferID) && (finalNextOfferTime > 0))
            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnOffersUpdateNext(nextOfferID, finalNextOfferTime);
                }
            });
    }

    /**
     * Every call is posted through GetAdSystem().AddCallback; times are in minutes, as
     * RefreshFromCache subtracts elapsed minutes from them.
     */
    @Keep
    public interface IOffers
    {
        @UiThread
        void OnOffersUpdate (int offerUID, int offerID, int offerTime, @NonNull String offerData);

        @UiThread
        void OnOffersExpired();

        @UiThread
        void OnOffersUpdateNext(int offerID, int nextOfferTime);
    }

    public final static int OFFER_RESERVED          = 2;
    public final static int OFFER_SPECIAL_GAME      = 4;

    public final static int OFFER_AMAZON_FULL_GAME_SALE     = 5;
    public final static int OFFER_AMAZON_POINTS_FOR_FREE    = 6;
    public final static int OFFER_AMAZON_CE_UPGRADE_FOR_FREE= 7;

    public final static int OFFER_BUY_FOR_HALF_PRICE                        = 3;
    public final static int OFFER_COLLECTORS_EDITION_SALE                   = 8;
    public final static int OFFER_COLLECTORS_EDITION_UPGRADE_SALE           = 9;
    public final static int OFFER_FULL_GAME_SALE                            = 10;
    public final static int OFFER_AMAZON_COLLECTORS_EDITION_UPGRADE_SALE    = 11;
    public final static int OFFER_AMAZON_COLLECTORS_EDITION_SALE            = 12;

    public final static int OFFER_HALF_OF_GAME_COST = 1;
    /**
     * Alias with the same value, 1, as OFFER_HALF_OF_GAME_COST; it is marked deprecated.
     */
    @Deprecated
    public final static int OFFER_HALf_OF_GAME_COST = 1;
}
