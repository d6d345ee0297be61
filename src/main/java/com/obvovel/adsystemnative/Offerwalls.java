/*
 * Forwards offerwall show, hide and points-received events to native code through JNI, tagging
 * each with the provider's integer form. The native object's address is kept as a long and passed
 * back on every call. Once Release sets it to zero, every later event is dropped silently and
 * never reaches native.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Parameters;

@Keep
public class Offerwalls implements com.obvovel.adsystem.Offerwalls.IOfferwalls {
  private long _this;

  @Keep
  Offerwalls(long _this) {
    this._this = _this;
  }

  @Keep
  void Release() {
    _this = 0;
  }

  @Override
  public void OnOfferwallsShow(@NonNull Parameters.EProviders provider) {
    if (_this == 0)
      return;
    nativeOnOfferwallsShow(_this, provider.asInt());
  }

  @Override
  public void OnOfferwallsHide(@NonNull Parameters.EProviders provider) {
    if (_this == 0)
      return;
    nativeOnOfferwallsHide(_this, provider.asInt());
  }

  @Override
  public void OnOfferwallsPointsReceived(@NonNull Parameters.EProviders provider, int points) {
    if (_this == 0)
      return;
    nativeOnOfferwallsPointsReceived(_this, provider.asInt(), points);
  }

  private native void nativeOnOfferwallsShow(long _this, int provider);

  private native void nativeOnOfferwallsHide(long _this, int provider);

  private native void nativeOnOfferwallsPointsReceived(long _this, int provider, int points);
}
