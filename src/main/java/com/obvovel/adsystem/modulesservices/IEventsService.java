package com.obvovel.adsystem.modulesservices;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Service contract for sending analytics events by name, with parameters, or by numeric id and
 * count.
 */
public interface IEventsService
{
    void SendEvent(@NonNull String name);
    void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> options);
    /**
     * The count is annotated to start at 1, so zero and negative counts are outside the
     * contract.
     */
    void SendEvent(int eventId, @IntRange(from = 1) int count);

    void UpdateEventKeys(@NonNull Map<String, String> eventKeys);
}
