/*
 * Bridges five request callbacks (canceled, failed, response received, validation failed,
 * validated) to a native object whose address is kept in _this. Each callback does nothing once
 * Release has zeroed that address, and OnResponseReceived then returns false. Failures are reduced
 * to an integer error code plus the message before they cross to native.
 */
package com.obvovel.adsystemnative;

import android.util.Pair;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

@Keep
public class Request extends com.obvovel.adsystem.Request.Listener {
  private long _this = 0;

  @Keep
  public Request(long _this) {
    this._this = _this;
  }

  @Keep
  public void Release() {
    _this = 0;
  }

  @Override
  protected void OnRequestCanceled() {
    if (_this == 0)
      return;
    nativeOnRequestCanceled(_this);
  }

  @Override
  protected void OnRequestFailed(@NonNull Error error) {
    if (_this == 0)
      return;
    final Throwable cause = error.getCause();
    // Starts as UNKNOWN, which stays for a null cause or any cause outside the IOException family.
    com.obvovel.adsystem.Request.ECode errCode = com.obvovel.adsystem.Request.ECode.UNKNOWN;
    // The two specific subclasses are tested before plain IOException because both are
    // IOExceptions; with the order reversed, every timeout or DNS failure would report
    // CANNOT_CONNECT. A SocketTimeoutException cause, for example, yields TIMEOUT.
    if (cause instanceof UnknownHostException) {
      errCode = com.obvovel.adsystem.Request.ECode.UNRESOLVED_HOST;
    } else if (cause instanceof SocketTimeoutException) {
      errCode = com.obvovel.adsystem.Request.ECode.TIMEOUT;
    } else if (cause instanceof IOException) {
      errCode = com.obvovel.adsystem.Request.ECode.CANNOT_CONNECT;
    }
    nativeOnRequestFailed(_this, errCode.asInt(), error.getMessage());
  }

  @Override
  protected boolean OnResponseReceived(@NonNull Pair<String, String> response) {
    // The pair's first element goes to native as the data and its second as the hash.
    return _this != 0 && nativeOnResponseReceived(_this, response.first, response.second);
  }

  @Override
  protected void OnResponseValidationFailed(@NonNull Pair<String, String> response) {
    if (_this == 0)
      return;
    nativeOnResponseValidationFailed(_this, response.first, response.second);
  }

  @Override
  protected void OnResponseValidated(@NonNull String response) {
    if (_this == 0)
      return;
    nativeOnResponseValidated(_this, response);
  }

  private native void nativeOnRequestCanceled(long _this);

  private native void nativeOnRequestFailed(long _this, int errorCode, String message);

  private native boolean nativeOnResponseReceived(long _this, String data, String hash);

  private native void nativeOnResponseValidationFailed(long _this, String data, String hash);

  private native void nativeOnResponseValidated(long _this, String data);
}
