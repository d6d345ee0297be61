package com.obvovel.adsystem.modulesservices;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Service contract for sending analytics events by name, with parameters, or by numeric category
 * and action.
 */
public interface IEventsService
{
    void SendEvent(@NonNull String name);
    void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> options);
    /**
     * The action is annotated to start at 1, so zero and negative actions are outside the
     * contract.
     */
    void SendEvent(int category, @IntRange(from = 1) int action);

    void UpdateEventKeys(@NonNull Map<String, String> jsonSigKey);
}
