/*
 * Video ad contract keyed by optional ad unit ids: callers check initialization, register
 * listeners, then check, load and show per unit and read that unit's reward amount and currency.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

public interface IVideoService
{
    boolean IsInitializedForVideos();

    @NonNull
    String GetServiceName();

    void VideoOnPlayerIdChanged(@Nullable String playerId);

    void VideoAddListener(@NonNull Video.IVideo listener);
    void VideoRemoveListener(@NonNull Video.IVideo listener);

    /**
     * Every per-unit call here accepts a null unit id, and the reward currency may also be null.
     */
    boolean VideoAvailable(@Nullable AdUnitId unitId);
    void VideoLoad(@Nullable AdUnitId unitId);
    boolean VideoShow(@Nullable AdUnitId unitId);

    void SetVideoUnitIds(@NonNull List<AdUnitId> videoUnitIds);

    float GetRewardAmount(@Nullable AdUnitId unitId);
    @Nullable String GetRewardCurrency(@Nullable AdUnitId unitId);
}
