/*
 * Banner ad contract: add or remove listeners, check availability, refresh, show or hide the
 * banner, and get its View.
 */
package com.obvovel.adsystem.modulesservices;

import android.view.View;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Banners;

public interface IBannersService
{
    void BannersAddListener(@NonNull Banners.IBanners listener);
    void BannersRemoveListener(@NonNull Banners.IBanners listener);

    boolean BannersAvailable();
    void BannersRefresh();
    void BannersShow();
    void BannersHide();
    View BannersGetView();
}
