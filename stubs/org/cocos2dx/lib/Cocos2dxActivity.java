package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this project). It keeps
 * the running activity for the static getters, loads the game's native library named by the
 * activity's meta-data "android.app.lib_name" as the engine does, and logs the local push
 * requests it is given under the tag "cocos2d-x".
 */
public class Cocos2dxActivity extends Activity
{
    private static Cocos2dxActivity sActivity;

    public static Context getContext()
    {
        return sActivity;
    }

    public static Cocos2dxActivity getActivity()
    {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sActivity = this;
        // Unlike the engine, this stub sets up no GL view or renderer; it only loads the library.
        try
        {
            ActivityInfo info = getPackageManager().getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException("The activity is not in the manifest", e);
        }
    }

    public void notifySendLocalPush(String id, float timeout)
    {
        Log.i("cocos2d-x", "notifySendLocalPush(" + id + ", " + timeout + ")");
    }

    public void notifyCancelAllLocalPushes()
    {
        Log.i("cocos2d-x", "notifyCancelAllLocalPushes()");
    }
}
