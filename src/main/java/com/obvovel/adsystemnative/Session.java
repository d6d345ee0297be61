/*
 * Relays session results (updated, failed, canceled) to a native listener, along with an optional
 * user-data value. After Release zeroes the native address, all three callbacks return without
 * calling native.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public class Session extends com.obvovel.adsystem.Session.Listener {
  private long _this = 0;

  @Keep
  public Session(long _this) {
    this._this = _this;
  }

  @Keep
  public void Release() {
    _this = 0;
  }

  @Override
  protected void OnSessionUpdated(@NonNull String response, @Nullable Object userData) {
    if (_this == 0)
      return;
    // userData must be null or a Long, because the cast unboxes it. Null becomes 0, and any other
    // type throws ClassCastException here.
    nativeOnSessionUpdatedWithUserData(_this, response, userData == null ? 0 : (long)userData);
  }

  @Override
  protected void OnSessionFailed(@NonNull Error error, @Nullable Object userData) {
    if (_this == 0) {
      return;
    }
    // Only the error message crosses to native; the error object and its cause are dropped.
    nativeOnSessionFailedWithUserData(_this, error.getMessage(), userData == null ? 0 : (long)userData);
  }

  @Override
  protected void OnSessionCanceled(@Nullable Object userData) {
    if (_this == 0) {
      return;
    }
    nativeOnSessionCanceledWithUserData(_this, userData == null ? 0 : (long)userData);
  }


  private native void nativeOnSessionUpdatedWithUserData(long _this, String response, long userData);

  private native void nativeOnSessionFailedWithUserData(long _this, String message, long userData);

  private native void nativeOnSessionCanceledWithUserData(long _this, long userData);
}
