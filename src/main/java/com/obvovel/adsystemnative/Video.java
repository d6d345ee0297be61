/*
 * Relays rewarded-video events from the Java ad layer to a native listener, reducing each ad unit
 * to its category string. Load, open, close, their failures and rewards all pass the category, or
 * null for a null unit. The provider is forwarded only when a provider finishes initializing. All
 * handlers stop reaching native after Release zeroes _this.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

@Keep
public class Video implements com.obvovel.adsystem.Video.IVideo {
  /**
   * Address of the native listener; zero means released.
   */
  private long _this;

  @Keep
  Video(long _this) {
    this._this = _this;
  }

  @Keep
  void Release() {
    _this = 0;
  }

  @Override
  public void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId adUnitId) {
    if (_this == 0)
      return;
    // A null unit, from a video shown without a category, is passed on as a null category, as the
    // game asked for it.
    nativeOnVideoLoad(_this, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  @Override
  public void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId adUnitId) {
    if (_this == 0)
      return;
    nativeOnVideoLoadFailed(_this, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  @Override
  public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId adUnitId) {
    if (_this == 0)
      return;
    nativeOnVideoOpen(_this, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  @Override
  public void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId adUnitId) {
    if (_this == 0)
      return;
    nativeOnVideoOpenFailed(_this, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  @Override
  public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId adUnitId) {
    if (_this == 0)
      return;
    nativeOnVideoClose(_this, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  /**
   * Impressions are not forwarded: the body is empty, so the provider, unit and map are ignored
   * even before Release.
   */
  @Override
  public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId adUnitId, Map<String, String> map) {
  }

  /**
   * Only the reward type, value and category reach native; the extra map and the provider are
   * dropped. For example, a reward of type coins worth 50 on a unit with category bonus becomes
   * nativeOnVideoReward(_this, "coins", 50, "bonus").
   */
  @Override
  public void OnVideoReward(@NonNull Parameters.EProviders provider, String rewardType, int rewardValue, AdUnitId adUnitId, Map<String, String> map) {
    if (_this == 0)
      return;
    nativeOnVideoReward(_this, rewardType, rewardValue, adUnitId != null ? adUnitId.GetCategory() : null);
  }

  @Override
  public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider) {
    if (_this == 0)
      return;
    // Initialization is the one event keyed by provider rather than by category, and it is sent as
    // the provider's integer form.
    nativeOnVideoProviderInitialized(_this, provider.asInt());
  }

  private native void nativeOnVideoLoad(long _this, String category);

  private native void nativeOnVideoLoadFailed(long _this, String category);

  private native void nativeOnVideoOpen(long _this, String category);

  private native void nativeOnVideoOpenFailed(long _this, String category);

  private native void nativeOnVideoClose(long _this, String category);

  private native void nativeOnVideoReward(long _this, String rewardType, int rewardValue, String category);

  private native void nativeOnVideoProviderInitialized(long _this, int provider);

}
