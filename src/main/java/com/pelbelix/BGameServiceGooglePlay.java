/*
 * Handles Google Play Games sign-in and achievements behind the BGameService forwarding calls.
 * playerLogin enables sign-in and connects the Games client, and onConnected then reports the
 * player id through BGameService.authRespond. When a connection fails, onConnectionFailed may
 * start a resolution screen under RC_SIGN_IN, and its result returns through onActivityResult,
 * which connects again. Three fields carry state between these callbacks: mSignInEnabled allows
 * reconnects on start and suspension, mResolvingConnectionFailure marks a resolution in progress,
 * and mResolvingErrorCode stops the same error from being resolved twice. showPlayerLoginView
 * opens the plain sign-in screen through a second client that is built on first use.
 */
package com.pelbelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.gms.BaseGameUtils;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

public class BGameServiceGooglePlay
    implements  BGameServiceImplementation,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {



    // Tag for debug
    static final String TAG = "BGameServiceGooglePlay";

    /**
     * Logs at error level and also shows the message in a dialog, prefixed with "Error: ".
     */
    void complain(String message) {
        Log.e(TAG, message);
        alert("Error: " + message);
    }

    /**
     * Builds a dialog on the game activity with a single OK button that only dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(BGameService.getInstance().getGameActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // client used to sign in with Google APIs
    private GoogleApiClient googleApiClient;

    /**
     * Carries the sign-in API rather than the Games API. All connect, disconnect, sign-out and
     * achievement calls go through googleApiClient instead.
     */
    private GoogleApiClient googleApiLogin;
    private GoogleSignInOptions gso;

    /**
     * The sign-in screen and the resolution screens share this request code, and onActivityResult
     * ignores every other code.
     */
    private static int RC_SIGN_IN = 9001;

    /**
     * Error code from the last onConnectionFailed, cleared by playerLogin. A repeat of the same
     * code is treated as part of a resolution already under way and is not resolved again.
     */
    private int mResolvingErrorCode = 0;
    private static int REQUEST_CODE_RESOLVE_ERR = 1000;
    /**
     * True from the start of a resolution until its result arrives, and while it is set, further
     * failures are not resolved again.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * Set by playerLogin, and cleared on logout or when a failure starts a resolution. It controls
     * whether callOnStartEvent and onConnectionSuspended reconnect.
     */
    private boolean mSignInEnabled = false;

    public BGameServiceGooglePlay() {
        googleApiClient = new GoogleApiClient.Builder( BGameService.getInstance().getGameActivity() )
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Games.API)
                .build();
    }

    /**
     * Left empty, so the matching BGameService call has no effect with this implementation.
     */
    public void checkAuthentificatedAccessToken() {
    }

    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        if (requestCode == RC_SIGN_IN) {
            Log.d(TAG, "BGameServiceGooglePlay onConnect onActivityResult requestCode"+requestCode+" resultCode="+
             responseCode+" data="+intent);
            // The sign-in result is parsed from the intent. The status extra is read separately,
            // for logging and as a fallback when no result can be parsed.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            Status status = null;
            if (intent != null ) {
                Bundle extras =  intent.getExtras();
                if (extras != null ) {
                    status = (Status) extras.get("status");
                    if (status != null)
                        Log.d(TAG, "BGameServiceGooglePlay onConnect onActivityResult status = "+ status.toString() +" " + status.getStatusCode() );
                }
            }
            if (result != null) {
                    // If the result failed but has a resolution, that resolution starts under the
                    // same request code, so its outcome comes back here. If the intent cannot be
                    // sent, a plain connect is made instead.
                    if ( !result.isSuccess()) {
                        if (result.getStatus().hasResolution()) {
                            try {
                                result.getStatus().startResolutionForResult( BGameService.getInstance().getGameActivity(), requestCode);
                            } catch (IntentSender.SendIntentException e) {
                                mResolvingConnectionFailure = false;
                                googleApiClient.connect();
                                Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 1");
                            }
                        } else {
                            // Without a resolution, such as when the player cancels the screen, a
                            // plain connect reports the failure through onConnectionFailed too.
                            mResolvingConnectionFailure = false;
                            googleApiClient.connect();
                        }
                    } else {
                        // On success the Games client connects, and onConnected then reports the
                        // player.
                        mResolvingConnectionFailure = false;
                        googleApiClient.connect();
                        Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 2");
                    }
            } else {
                // When no result was parsed, a reconnect follows a canceled or interrupted status,
                // status code 10 or 8, or no status at all. Any other status is left alone.
                if (status != null ) {
                    if ( !status.isCanceled() && !status.isInterrupted() && status.getStatusCode() != 10 && status.getStatusCode() != 8) {
                        // swallow it
                    } else {
                        mResolvingConnectionFailure = false;
                        googleApiClient.connect();
                        Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 3");
                    }
                } else {
                    mResolvingConnectionFailure = false;
                    googleApiClient.connect();
                    Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 3");
                }
            }
        }
    }

    public void onStart(){
    }

    public void onResume(){
    }

    /**
     * Connects on start only after a login has enabled sign-in, so a fresh launch does not connect
     * on its own.
     */
    public void callOnStartEvent() {
        Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent googleApiClient.connect mSignInEnabled="
                +mSignInEnabled);
        if (googleApiClient != null && mSignInEnabled) {
            Log.d(TAG, "BGameServiceGooglePlay callOnStartEvent googleApiClient.connect CALL");
            googleApiClient.connect();
            Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 17");
        }
    }

    public void callOnStopEvent() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only the player id is reported; the access token and reason are sent as empty strings.
        String currentPlayerId =Games.Players.getCurrentPlayerId(googleApiClient);
        Log.d(TAG, "onConnected "+currentPlayerId );
        BGameService.authRespond(true, currentPlayerId, "", "");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "BGameServiceGooglePlay onConnectionSuspended googleApiClient.connect mSignInEnabled="
                +mSignInEnabled);
        // Reconnects only while sign-in is enabled; otherwise the client stays disconnected until
        // the next login.
        if ( mSignInEnabled) {
            googleApiClient.connect();
            Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 74");
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log.d(TAG, "onConnectionFailed mResolvingConnectionFailure=" +
             mResolvingConnectionFailure + " connectionResult="+connectionResult);
            String errorMessage = connectionResult.getErrorMessage();
            // A failure during a resolution, or one that repeats the last error code, is not
            // resolved again. For example, the first SIGN_IN_REQUIRED after playerLogin (which
            // reset the code to 0) takes the else branch, starts a resolution and records the
            // code. If the player cancels, onActivityResult reconnects, the same code arrives
            // again, and the message becomes "canceled".
            if ((mResolvingConnectionFailure || connectionResult.getErrorCode() == mResolvingErrorCode) ) {
                if (connectionResult.getErrorCode() == mResolvingErrorCode) {
                    if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                            connectionResult.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                        errorMessage = "canceled";
                    }
                }
            } else {
                // A resolution is tried only for SIGN_IN_REQUIRED or while sign-in is enabled.
                // Clearing mSignInEnabled here stops start and suspension events from reconnecting
                // until the next playerLogin.
                if (connectionResult.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED
                || mSignInEnabled
                ) {
                    mSignInEnabled = false;
                    mResolvingConnectionFailure = true;
                if ( !BaseGameUtils.resolveConnectionFailure( BGameService.getInstance().getGameActivity(), googleApiClient,
                        connectionResult, RC_SIGN_IN, "Sign-in error") )
                {
                    Log.d(TAG, "onConnectionFailed mResolvingConnectionFailure inside");
                    // The helper returned false, so the flag is cleared at once and the next
                    // failure can still be resolved.
                    mResolvingConnectionFailure = false;
                } else {
                    if (errorMessage == null) {
                        errorMessage = "try resolve";
                    }
                }
                Log.d(TAG, "onConnectionFailed " + connectionResult);
            }
            // Recorded for every failure, repeats included, and compared when the next failure
            // arrives.
            mResolvingErrorCode = connectionResult.getErrorCode();
        }

        BGameService.authRespond(false, "", "", errorMessage);

    }

    // Opens the Google sign-in screen
    public void showPlayerLoginView() {
        Activity activity = BGameService.getInstance().getGameActivity();
        // The login client and its options are created once, and later calls reuse them.
        if ( googleApiLogin == null ) {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            googleApiLogin = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent( googleApiLogin );
        signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The result arrives in onActivityResult with RC_SIGN_IN, as long as the activity forwards
        // it through BGameService.onActivityResult.
        activity.startActivityForResult(signInIntent,
                RC_SIGN_IN);
    }

    public void playerLogin() {
        Log.d(TAG, "BGameServiceGooglePlay playerLogin googleApiClient.connect");
        // Enables automatic reconnects on later start and suspension events. A new login may
        // resolve again whatever error the last one ended with.
        mSignInEnabled = true;
        mResolvingErrorCode = 0;
        googleApiClient.connect();
        Log.d(TAG, "BGameServiceGooglePlay googleApiClient.connect() 7");
    }

    public void playerLogout() {
        mSignInEnabled = false;
        // mSignInEnabled was cleared first, so start and suspension events do not reconnect after
        // sign-out.
        Games.signOut( googleApiClient );
    }

    public void postAchievement(String identifier, float percentComplete, int deltaCount)
    {
        // Calls made while the client is not connected are dropped without a retry.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Update the achievement
            if (percentComplete > 99.99f) {
                // Above 99.99, as with 100, the achievement unlocks and deltaCount is ignored.
                Games.Achievements.unlock(googleApiClient, identifier);
            } else {
                // Otherwise the percentage is unused and deltaCount steps are added, so 50 with
                // deltaCount 2 adds 2 steps.
                Games.Achievements.increment(googleApiClient, identifier,
                        deltaCount);
            }
        }
    }

    public void showAchievementsView()
    {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            // Uses request code 0, which onActivityResult does not handle.
            BGameService.getInstance().getGameActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), 0);
        }
    }


}
