/*
 * Passes save-module and player events from the Java save system to a native listener by JNI:
 * module ready, player connect and disconnect, connection errors, save conflicts and state
 * changes. The native address in _this is the only state. Every handler returns early once Release
 * has set it to zero, so events after release are lost, not queued.
 */
package com.obvovel.adsystemnative;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class Saves implements com.obvovel.adsystem.Saves.ISaves {
  private long _this = 0;

  @Keep
  Saves(long _this) {
    this._this = _this;
  }

  @Keep
  void Release() {
    // Zeroing only detaches this object; no native call is made here.
    _this = 0;
  }

  @Override
  public void OnSavesModuleReady() {
    if (_this == 0)
      return;
    nativeOnSavesModuleReady(_this);
  }

  @Override
  public void OnPlayerConnect(String playerId) {
    if (_this == 0)
      return;
    // playerId is forwarded as given, with no null check.
    nativeOnPlayerConnect(_this, playerId);
  }

  @Override
  public void OnPlayerDisconnect() {
    if (_this == 0)
      return;
    nativeOnPlayerDisconnect(_this);
  }

  @Override
  public void OnPlayerConnectionError() {
    if (_this == 0)
      return;
    nativeOnPlayerConnectionError(_this);
  }

  @Override
  public void OnSavesConnectionError() {
    if (_this == 0)
      return;
    nativeOnSavesConnectionError(_this);
  }

  @Override
  public void OnSavesConflict(int sid, @NonNull byte[] save, int timestamp, @NonNull String did) {
    if (_this == 0) {
      return;
    }
    // The save and device id are passed as they are; the native side receives the save id and
    // timestamp unchanged.
    nativeOnSavesConflict(_this, sid, save, timestamp, did);
  }

  @Override
  public void OnSavesStateChanged(@NonNull com.obvovel.adsystem.Saves.ESaveState newState) {
    if (_this == 0) {
      return;
    }
    // The state enum crosses as its integer form, so the native side must decode the same
    // numbering that asInt produces.
    nativeOnSavesStateChanged(_this, newState.asInt());
  }

  private native void nativeOnSavesModuleReady(long _this);

  private native void nativeOnPlayerConnect(long _this, String playerId);

  private native void nativeOnPlayerDisconnect(long _this);

  private native void nativeOnPlayerConnectionError(long _this);

  private native void nativeOnSavesConflict(long _this, int sid, byte[] save, int timestamp, String did);

  private native void nativeOnSavesConnectionError(long _this);

  private native void nativeOnSavesStateChanged(long _this, int newState);
}
