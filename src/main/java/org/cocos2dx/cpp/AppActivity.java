/*
 * Adds no state of its own: each lifecycle callback forwards to static helpers, after the
 * framework's call in onCreate, onStart, onResume, onNewIntent and onActivityResult, and before it
 * in onPause, onStop and onDestroy.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cydenix.pmt;
import com.elsavik.BFacebook;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.gcs.Utils;
import com.pelbelix.BGameService;
import com.welrivex.BIAP;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it creates the AdSystem with its root view and banners layout, sets up the
 * GCS utilities, and hands the lifecycle on to the classes that ask for it.
 */
public class AppActivity extends Cocos2dxActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance exists before any view; it is given the root and banners layouts only after
        // setContentView, and AdSystem.OnCreate runs once both are set.
        AdSystem adSystem = AdSystem.CreateAdSystemInstance(this, AdSystem.EMarket.GOOGLE, AdSystem.EXECUTE_CALLBACK_ALL);
        RelativeLayout rootView = new RelativeLayout(this);
        LinearLayout bannersLayout = new LinearLayout(this);
        // The banners layout is the root's only child here, added before the root becomes the
        // content view.
        rootView.addView(bannersLayout);
        setContentView(rootView);
        adSystem.SetRootView(rootView);
        adSystem.SetBannersLayout(bannersLayout);
        AdSystem.OnCreate(this, savedInstanceState);
        Utils.OnCreate(this);
        pmt.Start(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AdSystem.OnStart(this);
        // BGameService gets both onStart and callOnStartEvent here, and in onStop only
        // callOnStopEvent.
        BGameService.onStart();
        BGameService.callOnStartEvent();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AdSystem.OnResume(this);
        BGameService.onResume();
    }

    @Override
    protected void onPause()
    {
        AdSystem.OnPause(this);
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        AdSystem.OnStop(this);
        BGameService.callOnStopEvent();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        AdSystem.OnDestroy(this);
        Utils.OnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        AdSystem.OnNewIntent(this, intent);
        Utils.OnNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AdSystem.OnActivityResult(this, requestCode, resultCode, data);
        // Every result reaches all four receivers in turn, whatever its request code, so each sees
        // results meant for the others.
        BIAP.onActivityResult(requestCode, resultCode, data);
        BGameService.onActivityResult(requestCode, resultCode, data);
        BFacebook.onActivityResult(requestCode, resultCode, data);
    }
}
