/*
 * Bridges the ad system's lifecycle, identity, test-mode and event calls to the static Adjust SDK
 * API. The constructor, reached only through Factory.Build when an app token is configured, picks
 * the sandbox or production environment, replays the player ID and test flag as session callback
 * parameters, starts the SDK and forwards any push token already known. Named events are sent only
 * after UpdateEventKeys has supplied a name-to-token map; names without a token are logged and
 * dropped. The token map is shared between event sending, token updates and GetParameters, which
 * builds a diagnostic JSON snapshot of the configuration and SDK state.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@Keep
class Adjust extends Provider implements AdSystem.IAdSystemNotification, Communicator.IInternalCommunicatorEvents, IEventsService
{
    @NonNull
    private static final String TAG = "AdSystem: Adjust";

    /**
     * Set once in the constructor to the SDK's sandbox or production constant and only read back
     * for the diagnostic report.
     */
    private String environment = null;
    /**
     * Last player ID passed to OnPlayerIdSet; GetParameters shows "-" while it is still null.
     */
    private String playerId = null;
    /**
     * Maps event names to Adjust tokens; empty until UpdateEventKeys runs, so every named event is
     * dropped before then.
     */
    private Map<String, String> eventTokens = new HashMap<>();
    /**
     * Every access to eventTokens goes through this lock: the lookup, the wholesale replacement
     * and the report.
     */
    private final Object tokensLock = new Object();

    // Overrides

    @Override
    public void OnResume()
    {
        // Resume and pause drive the SDK's session tracking; the constructor also calls OnResume
        // once on the UI thread.
        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    public void OnPause()
    {
        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void OnCreate()
    {

    }

    @Override
    public void OnStart()
    {

    }

    @Override
    public void OnStop()
    {

    }

    @Override
    public void OnDestroy()
    {
    }

    @Override
    public void OnPlayerIdSet(String playerId)
    {
        this.playerId = playerId;

        // Stored as a session callback parameter, so the player ID travels with the SDK's session
        // data instead of being added to each event.
        com.adjust.sdk.Adjust.addSessionCallbackParameter("pid", playerId);
    }

    @Override
    public void OnAdvertisingIdReceived()
    {
    }

    @Override
    public void OnRemotePushNotificationsTokenSet(String token)
    {
        // The SDK call needs a context, taken from the ad system's activity.
        com.adjust.sdk.Adjust.setPushToken(token, GetAdSystem().GetActivity());
    }

    @Override
    public void OnTestModeChanged(boolean isInTestMode)
    {
        // The key marks sessions while test mode is on; removing it on false keeps later sessions
        // unmarked.
        if (isInTestMode)
            com.adjust.sdk.Adjust.addSessionCallbackParameter("adsystem_test", "1");
        else
            com.adjust.sdk.Adjust.removeSessionCallbackParameter("adsystem_test");
    }

    @Override
    protected void OnDeviceIdGenerated(@NonNull String deviceId)
    {

    }

    /**
     * Numeric events are ignored here; only named events with a known token reach Adjust.
     */
    @Override
    public void SendEvent(int eventId, int count)
    {
    }

    @Override
    public void SendEvent(@NonNull String name)
    {
        // A null token means the name is unmapped; getEventTokenFromName has already logged it.
        final String token = getEventTokenFromName(name);
        if (token == null)
            return;

        Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\"", name, token));
        final AdjustEvent adjustEvent = new AdjustEvent(token);
        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void SendEvent(@NonNull String name, @NonNull Map<String, String> parameters, Map<String, Object> extra)
    {
        final String token = getEventTokenFromName(name);
        if (token == null)
            return;

        final AdjustEvent adjustEvent = new AdjustEvent(token);

        // Purchases need revenue, currency and raw purchase data; a missing key drops the whole
        // event rather than sending it incomplete.
        if (name.equals("Purchase"))
        {
            if (!parameters.containsKey("revenue"))
            {
                Log.e(TAG, "Received purchase event without revenue. Not registering event.");
                return;
            }

            if (!parameters.containsKey("currency_code"))
            {
                Log.e(TAG, "Received purchase event without currency code. Not registering event.");
                return;
            }

            if (!parameters.containsKey("purchase_data"))
            {
                Log.e(TAG, "Received purchase event without purchase data. Not registering event.");
                return;
            }

            // Parse revenue

            double revenue;
            String revenueString = parameters.get("revenue");
            try
            {
                // For example "4.99" gives 4.99; a non-numeric or null value throws and lands in
                // the catch, which drops the event.
                revenue = Double.parseDouble(revenueString);
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Received purchase event with invalid revenue value: \"" + revenueString + "\". Not registering event.");
                return;
            }

            // Add revenue and currency to event

            final String currencyCode = parameters.get("currency_code");
            adjustEvent.setRevenue(revenue, currencyCode);

            // Parse purchase data to get transaction ID and SKU

            final JSONObject purchaseData = Utils.JSONParse(parameters.get("purchase_data"));
            // These stay null when purchase_data does not parse, so the event is still tracked
            // with revenue and currency only.
            String transactionId = null;
            String sku = null;

            if (purchaseData != null)
            {
                // optString returns an empty string for an absent key, which is what the fallback
                // checks below test for.
                transactionId = purchaseData.optString("orderId");
                sku = purchaseData.optString("productId");

                // Fall back to alternative key names
                if (transactionId.isEmpty()) transactionId = purchaseData.optString("receiptId");
                if (sku.isEmpty()) sku = purchaseData.optString("sku");

                // Add transaction ID to event
                adjustEvent.setOrderId(transactionId);

                // Add transaction ID and SKU to callback parameters
                adjustEvent.addCallbackParameter("transaction_id", transactionId);
                adjustEvent.addCallbackParameter("sku", sku);

                // Add SKU to partner parameters
                adjustEvent.addPartnerParameter("sku", sku);
            }

            Log.d(TAG, String.format("Registering purchase event. Token: \"%s\", revenue: %.2f, currency: \"%s\", sku: \"%s\", transaction ID: \"%s\"", token, revenue, currencyCode, sku, transactionId));
        }
        else
        {
            // Add event parameters as callback and partner parameters

            for (final Map.Entry<String, String> parameter : parameters.entrySet())
            {
                // Every plain event parameter is sent twice, as a callback and as a partner
                // parameter under the same key.
                adjustEvent.addCallbackParameter(parameter.getKey(), parameter.getValue());
                adjustEvent.addPartnerParameter(parameter.getKey(), parameter.getValue());
            }

            Log.d(TAG, String.format("Registering event \"%s\". Token: \"%s\", parameters: %s", name, token, new JSONObject(parameters).toString()));
        }

        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
    }

    /**
     * Reads under tokensLock and logs a miss, so callers only need to test for null.
     */
    private String getEventTokenFromName(@NonNull String name)
    {
        String token;
        synchronized (tokensLock) { token = eventTokens.get(name); }

        if (token == null)
            Log.e(TAG, String.format("Tried to send non-existent event \"%s\"!", name));

        return token;
    }

    @Override
    public void UpdateEventKeys(@NonNull Map<String, String> eventTokens)
    {
        synchronized (tokensLock)
        {
            // The caller's map is stored by reference, not copied, so later changes the caller
            // makes to it are seen by lookups.
            this.eventTokens = eventTokens;
        }
    }

    @NonNull
    @Override
    protected JSONObject GetParameters(@NonNull JSONObject info)
    {
        info = Utils.JSONEmptyIfNull(info);

        Utils.JSONPut(info, "App token", parameters.get(Parameters.EKey.ADJUST_APP_TOKEN));

        synchronized (tokensLock)
        {
            Utils.JSONPut(info, "Event tokens", eventTokens);
        }

        Utils.JSONPut(info, "Environment", environment);

        // A null Adjust ID is reported as "-" rather than leaving the key out.
        String adjustDeviceID = com.adjust.sdk.Adjust.getAdid();
        if (adjustDeviceID == null)
        {
            adjustDeviceID = "-";
        }

        Utils.JSONPut(info, "Adjust device ID", adjustDeviceID);

        String playerID = playerId;
        if (playerID == null)
        {
            playerID = "-";
        }

        Utils.JSONPut(info, "Player ID", playerID);
        
        Utils.JSONPut(info, "Version", com.adjust.sdk.Adjust.getSdkVersion());
        Utils.JSONPut(info, "Status", com.adjust.sdk.Adjust.isEnabled() ? "enabled" : "disabled");

        // Signature SDK, if present
        String AdjustSignerVersion = "-";
        try
        {
            // The signature library is looked up by reflection so it can be absent; if the class
            // or its getVersion method is missing, the exception is swallowed and "-" is reported.
            Class<?> signer = Class.forName("com.adjust.sdk.sig.Signer");
            if (signer != null)
            {
                Object version = signer.getMethod("getVersion").invoke(null);
                if (version != null)
                {
                    AdjustSignerVersion = (String)version;
                }
            }
        }
        catch (Exception x)
        {
        }
        Utils.JSONPut(info, "Signature SDK version", AdjustSignerVersion);

        WriteConnectedModulesToJson(info);

        return info;
    }

    private Adjust(@NonNull Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.ADJUST.GetName());

        this.parameters = parameters;
        GetAdSystem().GetCommunicator().AddInternalEventsListener(this);

        // Only the integer 1 selects sandbox; an absent key or any other number selects
        // production.
        final boolean useSandboxEnvironment = parameters.containsKey(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) && (int)parameters.get(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT) == 1;
        final String appToken = (String)parameters.get(Parameters.EKey.ADJUST_APP_TOKEN);

        environment = useSandboxEnvironment ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        final AdjustConfig config = new AdjustConfig(GetAdSystem().GetActivity(), appToken, environment);

        // Debug-level SDK logging is set for both environments.
        config.setLogLevel(LogLevel.DEBUG);

        // Such things as the player ID or push token might be initialized some time before the provider and have to be passed in this way

        String playerId = GetAdSystem().GetPlayerId();
        if (playerId != null)
        {
            OnPlayerIdSet(playerId);
        }

        // Applied unconditionally, so a false value runs the removal branch as well.
        OnTestModeChanged(GetAdSystem().IsTestMode());

        com.adjust.sdk.Adjust.onCreate(config);
        // onResume is posted to the UI thread right after onCreate so a session starts without
        // waiting for the next OnResume callback.
        GetAdSystem().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                OnResume();
            }
        });

        // The push token is forwarded after onCreate, once the SDK has been started.
        String rpnsToken = GetAdSystem().GetRemotePushNotificationsToken();
        if (rpnsToken != null)
        {
            OnRemotePushNotificationsTokenSet(rpnsToken);
        }
    }

    // Factory class

    @Keep
    public static class Factory implements Provider.Factory
    {
        @Override
        @Keep
        public Provider Build(@NonNull Map<Integer, Object> parameters, int paramsKeyBase)
        {
            // Without an app token no provider is built and Build returns null.
            if (parameters.get(Parameters.EKey.ADJUST_APP_TOKEN) == null)
                return null;

            return new Adjust(parameters);
        }
    }
}
