/*
 * Relays points-received events to native code and returns its verdict. After Release zeroes the
 * stored native address, it answers false without calling native.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;

@Keep
public class Points implements com.obvovel.adsystem.Points.IPoints {
  private long _this = 0;

  @Keep
  Points(long _this) {
    this._this = _this;
  }

  @Keep
  void Release() {
    _this = 0;
  }

  @Override
  public boolean OnPointsReceived(String name, int count, int type) {
    return _this != 0 && nativeOnPointsReceived(_this, name, count, type);
  }

  native boolean nativeOnPointsReceived(long _this, String name, int count, int type);
}
