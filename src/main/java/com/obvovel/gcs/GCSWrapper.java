/*
 * Holds a single eagerly created instance that gives access to the running Cocos2d-x activity and
 * starts native initialization through init.
 */
package com.obvovel.gcs;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GCSWrapper {
  private static final GCSWrapper mInstance = new GCSWrapper();

  public static GCSWrapper getInstance() {
    return mInstance;
  }

  public Cocos2dxActivity getGameActivity() {
    return (Cocos2dxActivity) Cocos2dxActivity.getContext();
  }

  public void init() {
    nativeInit();
  }

  native void nativeInit();
}
