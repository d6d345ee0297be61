/*
 * Holds the GDPR consent status, stores it by enum name in the activity's private preferences, and
 * tells registered listeners when it changes. The constructor loads the stored value, so
 * AdSystem's instance and its activity must already be available when Privacy is created. Each
 * change is saved before listeners are notified.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

public class Privacy {

    public enum EGDPRConsentStatus {
        NOT_GRANTED(1),
        GRANTED(2),
        UNKNOWN(3);

        private int code;

        EGDPRConsentStatus(int code) {
            this.code = code;
        }

        public int GetCode() {
            return code;
        }

        @NonNull
        public String GetName() {
            String returnValue = "";
            switch (this) {
                case GRANTED:
                    returnValue = "YES";
                    break;
                case NOT_GRANTED:
                    returnValue = "NO";
                    break;
                case UNKNOWN:
                    returnValue = "UNKNOWN";
                    break;
                default:
                    returnValue = "UNEXPECTED";
                    break;
            }
            return returnValue;
        }

        /**
         * Maps codes 1 to 3 to their statuses; any other code gives null.
         */
        public static EGDPRConsentStatus FromCode(int code) {
            EGDPRConsentStatus returnValue = null;
            switch (code) {
                case 1:
                    returnValue = NOT_GRANTED;
                    break;
                case 2:
                    returnValue = GRANTED;
                    break;
                case 3:
                    returnValue = UNKNOWN;
                    break;
            }
            return returnValue;
        }
    }

    @Keep
    public interface IPrivacyListener {
        void OnGDPRConsentStatusUpdated(EGDPRConsentStatus consentStatus);
    }

    private static final String GDPR_CONSENT_CACHE_KEY = "AdSystemGDPRConsent";

    /**
     * Volatile, so a status set on one thread is seen by readers on other threads. It stays
     * UNKNOWN until a stored or newly set value replaces it.
     */
    private volatile EGDPRConsentStatus gdprConsentStatus = EGDPRConsentStatus.UNKNOWN;
    private Delegates<IPrivacyListener> delegateHandler = new Delegates<IPrivacyListener>();

    public Privacy() {
        super();
        ReadGDPRConsentStatusFromCache();
    }

    @Keep
    public void SetGDPRConsentStatus(final EGDPRConsentStatus newConsentStatus) {
        // Setting the same status again does nothing: no write and no notification.
        if (gdprConsentStatus != newConsentStatus)
        {
            gdprConsentStatus = newConsentStatus;
            WriteGDPRConsentStatusToCache();
            delegateHandler.ForEach(new Delegates.Action<IPrivacyListener>() {
                @Override
                public void perform(@NonNull IPrivacyListener item) {
                    item.OnGDPRConsentStatusUpdated(newConsentStatus);
                }
            });

        }
    }

    @Keep
    public EGDPRConsentStatus GetGDPRConsentStatus() {
        return gdprConsentStatus;
    }

    @Keep
    public void AddListener(IPrivacyListener listener) {
        delegateHandler.Add(listener);
    }

    private void ReadGDPRConsentStatusFromCache() {
        SharedPreferences sharedPreferences = AdSystem.GetInstance().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try {
            // The current value's name is the default, so a missing key leaves UNKNOWN. A name
            // that is not a constant, or a non-string stored under the key, is swallowed by the
            // catches below and also leaves the status unchanged.
            String statusName = sharedPreferences.getString(GDPR_CONSENT_CACHE_KEY, this.gdprConsentStatus.toString());
            this.gdprConsentStatus = EGDPRConsentStatus.valueOf(statusName);
        }
        catch (IllegalArgumentException cause) { }
        catch(ClassCastException cause) {}
    }

    private void WriteGDPRConsentStatusToCache() {
        final Activity activity = AdSystem.GetInstance().GetActivity();
        final SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(GDPR_CONSENT_CACHE_KEY, gdprConsentStatus.toString());
        // Unlike commit, apply writes the change in the background and does not report a failure.
        editor.apply();
    }

}
