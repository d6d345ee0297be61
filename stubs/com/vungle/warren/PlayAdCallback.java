/*
 * The callbacks through which a Vungle ad play reports its progress.
 */
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

/** Stand-in for the Vungle SDK's play callback (see Vungle). */
public interface PlayAdCallback
{
    void onAdStart(String placementId);

    void onAdEnd(String placementId, boolean completed, boolean clicked);

    void onAdEnd(String placementId);

    void onAdRewarded(String placementId);

    void onAdClick(String placementId);

    void onAdLeftApplication(String placementId);

    void onError(String placementId, VungleException exception);

    void onAdViewed(String placementId);
}
