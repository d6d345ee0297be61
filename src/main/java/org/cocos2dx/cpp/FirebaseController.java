/*
 * Sends named events to Firebase Analytics through one shared instance. That instance is built
 * when the class loads, from the running Cocos2dxActivity, so that activity's context must exist
 * before sendEvent is first called.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FirebaseController {
    final String LOG_TAG = "FAS_FirebaseController";
    public static final FirebaseController mInstance = new FirebaseController();
    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseController() {
        Cocos2dxActivity  mainActivity  = (Cocos2dxActivity) Cocos2dxActivity.getContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);
    }

    public static void sendEvent(String eventName,String bundleKey, String bundleValue){
        Log.d(mInstance.LOG_TAG, "sendEvent JAVA");

        Bundle bundle = new Bundle();
        // An empty key sends the event with no parameters, and a null key throws here.
        if (!bundleKey.isEmpty()) {
            bundle.putString(bundleKey, bundleValue);
        }
        mInstance.mFirebaseAnalytics.logEvent(eventName, bundle);
    }
}
