package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Service contract for exchanging event JSON with the SDK and holding the store locale.
 */
public interface IObvovelEventsService
{
    /**
     * Retrieve events JSON object from SDK.
     *
     * @return Events JSON object key/value pairs, or null.
     */
    @Nullable
    JSONObject GetEvents();

    /**
     * Consume events by passing a JSON object.
     *
     * @param json Events JSON object key/value pairs.
     */
    void ConsumeEvents(@NonNull JSONObject json);

    /**
     * Set the store locale to use.
     *
     * @param locale Store locale, may be null.
     */
    void SetStoreLocale(@Nullable String locale);

    /**
     * Retrieve the currently configured store locale.
     *
     * @return The configured locale, or null.
     */
    @Nullable
    String GetStoreLocale();
}
