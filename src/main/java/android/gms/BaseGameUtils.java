package android.gms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helps a game that signs in to Google Play services past a failed connection.
 */
public class BaseGameUtils {
    /**
     * Starts the failure's resolution, if it has one, and returns true; the outcome comes back to
     * the activity with the request code. Otherwise shows the failure and returns false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        // Without a resolution there is nothing to start; the dialog below reports the failure
        // instead.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                // The resolution could not start, so the failure is shown as one without it.
            }
        }
        // A result with no message of its own shows the caller's fallback text.
        String message = result.getErrorMessage() != null ? result.getErrorMessage() : fallbackErrorMessage;
        // The OK button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
        return false;
    }
}
