/*
 * Offerwall contract with a refresh, listener registration, and a show call that returns a
 * boolean.
 */
package com.obvovel.adsystem.modulesservices;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Offerwalls;

public interface IOfferwallsService
{
    void Refresh();

    void OfferwallsAddListener(@NonNull Offerwalls.IOfferwalls listener);
    void OfferwallsRemoveListener(@NonNull Offerwalls.IOfferwalls listener);

    boolean OfferwallsShow();
}
