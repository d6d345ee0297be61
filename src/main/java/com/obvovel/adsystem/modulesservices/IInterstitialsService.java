/*
 * Interstitial ad contract: listeners are added and removed, and loading and showing are separate
 * calls that take no ad unit argument.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Interstitials;

public interface IInterstitialsService
{
    void InterstitialAddListener(@NonNull Interstitials.IInterstitials listener);
    void InterstitialRemoveListener(@NonNull Interstitials.IInterstitials listener);

    void InterstitialLoad( );
    void InterstitialShow( );
}
