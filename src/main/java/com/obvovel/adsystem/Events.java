/*
 * Holds the event-service providers built from the module parameters and routes events to them.
 * Named events go to the first provider whose id matches, while counted events and the store
 * locale go only to the Obvovel provider. For batching, BuildRefreshQuery takes pending events
 * from Obvovel, attaches them to the query and records the request id; a Refresh with that id
 * consumes the batch, and a RefreshFailed with that id drops the hold. The batch fields are
 * guarded by this. Each Refresh also hands the "adkeys" section of the response to the providers.
 */
package com.obvovel.adsystem;

import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Routes events to the configured event providers and batches Obvovel events into refresh
 * requests. Each batch is consumed only after the server confirms that request.
 */
@Keep public class Events extends Module
{
	public class Names
	{
		public static final String PURCHASE = "Purchase";
		public static final String AD_IMPRESSION = "AdImpression";
		public static final String AD_REWARD = "AdReward";
	}

	/**
	 * The AD_REWARD keys reuse the same strings as the matching AD_IMPRESSION keys.
	 */
	public class ParameterNames
	{
		public static final String PURCHASE_CURRENCY_CODE = "currency_code";
		public static final String PURCHASE_REVENUE = "revenue";
		public static final String PURCHASE_DATA = "purchase_data";

		public static final String AD_IMPRESSION_PROVIDER = "provider";
		public static final String AD_IMPRESSION_RESPONSE_ID = "responseId";
		public static final String AD_IMPRESSION_MEDIATED_PROVIDER = "mediatedProvider";
		public static final String AD_IMPRESSION_CREDENTIALS = "credentials";
		public static final String AD_IMPRESSION_AD_UNIT_ID = "adUnitId";
		public static final String AD_IMPRESSION_AD_FORMAT = "adFormat";

		public static final String AD_REWARD_PROVIDER = "provider";
		public static final String AD_REWARD_RESPONSE_ID = "responseId";
		public static final String AD_REWARD_MEDIATED_PROVIDER = "mediatedProvider";
		public static final String AD_REWARD_AD_UNIT_ID = "adUnitId";
		public static final String AD_REWARD_REWARD_TYPE = "rewardType";
		public static final String AD_REWARD_REWARD_AMOUNT = "rewardAmount";
	}

	private static final String TAG = "AdSystem: Events";

	/**
	 * Kept in the order Provider.BuildAll returned. Replaced by an empty array on Release, so
	 * later sends only log a failure.
	 */
	@NonNull private IEventsService[] EventServices = new IEventsService[0];
	@Nullable IObvovelEventsService Obvovel = null;
	/**
	 * The batch attached to the request in flight. Only one batch is held at a time, and a
	 * ConsumingEventsId of 0 means none is held.
	 */
	@Nullable private JSONObject ConsumingEvents = null;
	private int ConsumingEventsId = 0;

	@Keep
	public Events(@NonNull Communicator communicator, @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "Events");

		// Only the provider with the OBVOVEL id is kept in Obvovel. If more than one
		// matches, the first one wins. Without one, count events and store locale calls are only
		// logged.
		List<?> providers = Provider.BuildAll(Parameters.EModule.EVENTS, parameters, IEventsService.class);
		EventServices = providers.toArray(new IEventsService[providers.size()]);

		for (IEventsService eventService : EventServices)
		{
			Provider provider = (Provider)eventService;
			if (provider.GetId() == Parameters.EProviders.OBVOVEL.asInt())
			{
				Obvovel = (IObvovelEventsService)provider;
				break;
			}
		}

		// Called only after EventServices and Obvovel are set.
		PostInit();
	}

	@Override
	@Keep
	public void Release()
	{
		EventServices = new IEventsService[0];
		Obvovel = null;
		super.Release();
	}

	@Keep
	public void SendEvent(@NonNull String eventName, int providerId)
	{
		// Only the first provider with a matching id receives the event. Success is logged before
		// the provider is called, so a provider that throws still shows as passed.
		LogEventAttempt(Parameters.EProviders.fromInt(providerId), eventName, null);

		for (IEventsService eventService : EventServices)
		{
			Provider provider = (Provider)eventService;
			if (provider.GetId() == providerId)
			{
				LogEventSuccess(Parameters.EProviders.fromInt(providerId), eventName);
				eventService.SendEvent(eventName);
				return;
			}
		}

		LogEventFailure(Parameters.EProviders.fromInt(providerId), eventName);
	}

	@Keep
	public void SendEvent(int providerId, @NonNull String eventName, @NonNull Map<String, String> par, Map<String, Object> repl)
	{
		LogEventAttempt(Parameters.EProviders.fromInt(providerId), eventName, par);

		for (IEventsService eventService : EventServices)
		{
			Provider provider = (Provider)eventService;
			if (provider.GetId() == providerId)
			{
				LogEventSuccess(Parameters.EProviders.fromInt(providerId), eventName);
				eventService.SendEvent(eventName, par, repl);
				return;
			}
		}

		LogEventFailure(Parameters.EProviders.fromInt(providerId), eventName);
	}

	@Keep
	public void SendEvent(int eventId, @IntRange(from = 1) int count)
	{
		// The event id stands in for the event name in all three log lines.
		LogEventAttempt(Parameters.EProviders.OBVOVEL, Integer.toString(eventId), Collections.singletonMap("count", Integer.toString(count)));
		if (Obvovel != null)
		{
			LogEventSuccess(Parameters.EProviders.OBVOVEL, Integer.toString(eventId));
			((IEventsService)Obvovel).SendEvent(eventId, count);
		}
		else
		{
			LogEventFailure(Parameters.EProviders.OBVOVEL, Integer.toString(eventId));
		}
	}

	@Keep
	public void SetStoreLocale(@NonNull String storeLocale)
	{
		// Obvovel is read once into a local, so a Release that nulls the field between the check
		// and the call cannot break it.
		IObvovelEventsService obvovel = Obvovel;
		if (obvovel != null)
			obvovel.SetStoreLocale(storeLocale);
		else if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.e(TAG, "Could not set store locale for communicator, Obvovel provider does not exist.");
	}

//////////////////////////////////////////////////// REFRESH ///////////////////////////////////////////////////////////

	@Override
	protected void Refresh(int requestId, @NonNull JSONObject json)
	{
		synchronized (this)
		{
			// Zero is excluded because cache replays pass 0 and an idle state stores 0. For
			// example, a query built for request 7 with events holds id 7; Refresh(7) consumes the
			// batch, while Refresh(8) leaves it held.
			if ((requestId != 0) && (requestId == ConsumingEventsId))
			{
				if ((ConsumingEvents != null) && (Obvovel != null))
					Obvovel.ConsumeEvents(ConsumingEvents);
				ConsumingEvents = null;
				ConsumingEventsId = 0;
			}
		}

		// Runs outside the lock and on every refresh, cached ones included.
		ParseEventKeys(json);
	}

	@Override
	protected void RefreshFailed(int requestId)
	{
		synchronized (this)
		{
			// A failure of some other request leaves the held batch alone.
			if (requestId == ConsumingEventsId)
			{
				ConsumingEvents = null;
				ConsumingEventsId = 0;
			}
		}
	}

	@Override
	protected void RefreshFromCache(@NonNull JSONObject cachedResponse, long savedOn, long savedUptime)
	{
		Refresh(0, cachedResponse);
	}

	@NonNull
	@Override
	protected JSONObject BuildRefreshQuery(int currentRequestId, @NonNull JSONObject query, boolean testMode)
	{
		synchronized (this)
		{
			// While a batch is held, later queries carry neither "events" nor "sc".
			if (ConsumingEvents == null)
				if (Obvovel != null)
				{
					JSONObject events = Obvovel.GetEvents();
					if ((events != null) && (events.length() > 0))
					{
						ConsumingEvents = events;
						ConsumingEventsId = currentRequestId;
						Utils.JSONPut(query, "events", events);
						Utils.JSONPut(query, "sc", Obvovel.GetStoreLocale());
					}
				}
		}

		// Provider-specific parameters are added only in test mode.
		if (testMode)
			Utils.JSONExtendParams(query, EventServices);
		return query;
	}

///////////////////////////////////////////// EVENT KEYS LOGIC /////////////////////////////////////////////////////////

	private void ParseEventKeys(@NonNull JSONObject response)
	{
		// Parses "adkeys" JSONObject from response JSON to assign event keys to respective event providers
		JSONObject adkeysJson = response.optJSONObject("adkeys");
		// Without "adkeys", providers keep their previous keys. With it, every provider is
		// updated, either with its own keys or with an empty map, which clears keys missing from
		// the newer response.
		if (adkeysJson != null)
		{
			Iterator<String> keys = adkeysJson.keys();
			List<String> updatedEventTrackers = new ArrayList<>();

			// Searches for the event service responding to the current key name
			// and passes it its keys if found
			while (keys.hasNext())
			{
				String key = keys.next();

				for (IEventsService currentService : EventServices)
				{
					Provider provider = (Provider)currentService;

					// A key goes only to the first provider that responds to it, and a key no
					// provider responds to is ignored. Providers are tracked by GetName.
					if (provider.RespondsTo(key))
					{
						updatedEventTrackers.add(provider.GetName());
						currentService.UpdateEventKeys(ConvertEventKeysToMap(adkeysJson.optJSONObject(key)));
						break;
					}
				}
			}

			// Providers that were not updated get an empty event key map
			for (IEventsService currentService : EventServices)
			{
				if (!updatedEventTrackers.contains(((Provider)currentService).GetName()))
					currentService.UpdateEventKeys(ConvertEventKeysToMap(null));
			}
		}
	}

	/**
	 * Keeps entries whose optString value is non-empty, so {"a":"x","b":""} becomes {a=x}.
	 * Non-string values are stored in their string form. A null input gives an empty map.
	 */
	private Map<String, String> ConvertEventKeysToMap(@Nullable JSONObject eventKeys)
	{
		Map<String, String> map = new HashMap<>();
		if (eventKeys == null) return map;

		Iterator<String> keys = eventKeys.keys();

		while (keys.hasNext())
		{
			String key = keys.next();
			String val = eventKeys.optString(key);
			if (!val.isEmpty()) map.put(key, val);
		}

		return map;
	}
//////////////////////////////////////////////////// LOGGING ///////////////////////////////////////////////////////////

	private void LogEventAttempt(Parameters.EProviders provider, String eventName, Map<String, String> parameters)
	{
		// Logged at debug level on every attempt, with no test-mode or log-level check.
		String message = String.format("Trying to send event \"%s\" to %s.", eventName, provider.GetName());
		if (parameters != null)
			message += String.format(" Parameters: %s", new JSONObject(parameters).toString());
		Log.d(TAG, message);
	}

	private void LogEventSuccess(Parameters.EProviders provider, String eventName)
	{
		Log.d(TAG, String.format("Event \"%s\" passed to %s provider.", eventName, provider.GetName()));
	}

	private void LogEventFailure(Parameters.EProviders provider, String eventName)
	{
		Log.d(TAG, String.format("Couldn't send event \"%s\" to %s. No such event provider could be found.", eventName, provider.GetName()));
	}
}
