/*
 * Declares the ten calls a store's game service must answer: lifecycle events, player sign-in and
 * its access token check, achievement progress and screen, and activity results.
 */
package com.pelbelix;

import android.content.Intent;

/**
 * A store's game service that BGameService hands its calls to.
 */
public interface BGameServiceImplementation {
    void callOnStartEvent();
    void callOnStopEvent();
    void showPlayerLoginView();
    void playerLogin();
    void checkAuthentificatedAccessToken();
    void postAchievement(String identifier, float percentComplete, int deltaCount);
    void showAchievementsView();
    void onActivityResult(int requestCode, int responseCode, Intent intent);
    void onStart();
    void onResume();
}
