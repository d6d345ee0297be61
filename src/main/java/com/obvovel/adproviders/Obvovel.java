/*
 * Keeps per-event-id counters in the activity's private preferences as one JSON text under
 * "AdSystem_Events", and stores a store locale string next to them. SendEvent and ConsumeEvents
 * each re-read the counters through GetEvents, change them and write the whole object back, and
 * both are synchronized so their read-modify-write steps do not interleave on one instance.
 * GetEvents returns null when the stored text cannot be read, and both writers then log and leave
 * storage untouched. The string-name event overloads and UpdateEventKeys do nothing here.
 */
package com.obvovel.adproviders;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.obvovel.adsystem.Base64;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
class Obvovel extends Provider implements
  IEventsService,
  IObvovelEventsService
{
  @Override
  protected void OnDeviceIdGenerated(
    @NonNull final String deviceId)
  {
  }

  @Override
  public synchronized void SendEvent(
    final int eventId,
    final int count)
  {
    final JSONObject events = GetEvents();

    // A null here means the stored text failed both JSON and serialized-map parsing; the event is
    // dropped rather than overwriting the unreadable data.
    if (events == null)
    {
      Log.d("AdSystem: Events", "Couldn't log event!");
      return;
    }

    final String eventIdKey =
      String.valueOf(eventId);
    // Missing ids count as zero, so with stored {"3":2} a call SendEvent(3, 5) writes {"3":7}, and
    // SendEvent(4, 1) adds "4":1.
    Utils.JSONPut(events,
      eventIdKey,
      events.optInt(eventIdKey, 0) + count);

    final SharedPreferences.Editor writableState =
      GetAdSystem().GetActivity().
        getPreferences(Context.MODE_PRIVATE).
        edit();
    writableState.putString(
      "AdSystem_Events",
      events.toString());
    // apply() updates the in-memory preferences at once and writes to disk in the background, so a
    // following GetEvents already sees the new count.
    writableState.apply();
  }

  @Override
  public void SendEvent(
    @NonNull final String name)
  {
  }

  @Override
  public void SendEvent(
    @NonNull final String name,
    @NonNull final Map<String, String> keys,
    final Map<String, Object> data)
  {
  }

  @Override
  public void UpdateEventKeys(@NonNull final Map<String, String> keys)
  {
  }

  @Override
  public synchronized void SetStoreLocale(final String locale) {
    // The locale shares the activity's private preferences with the event counters, under its own
    // key.
    SharedPreferences.Editor writableState =
        GetAdSystem().GetActivity().
            getPreferences(Context.MODE_PRIVATE).
            edit();
    writableState.putString("AdSystem_Locale", locale);
    writableState.apply();
  }

  @Override
  public String GetStoreLocale()
  {
    final SharedPreferences readableState =
        GetAdSystem().GetActivity().
            getPreferences(Context.MODE_PRIVATE);
    // Returns null until SetStoreLocale has stored a value.
    return readableState.getString("AdSystem_Locale", null);
  }

  @Override
  public JSONObject GetEvents()
  {
    final SharedPreferences readableState =
      GetAdSystem().GetActivity().
        getPreferences(Context.MODE_PRIVATE);

    String jsonDataString =
      readableState.getString("AdSystem_Events", null);

    JSONObject resultJSON;

    // No stored counters yet yields an empty object, so the first SendEvent starts from zero.
    if (jsonDataString == null)
      resultJSON = new JSONObject();
    else
      try
      {
        resultJSON = new JSONObject(jsonDataString);
      }
      catch (final JSONException firstException)
      {
      /*
       * Fall back to the Base64-encoded serialized map format:
       */
        try
        {
          final ObjectInputStream inputStream =
            new ObjectInputStream(
              new ByteArrayInputStream(
                Base64.decode(jsonDataString)));
          @SuppressWarnings("unchecked")
          final HashMap<String, Integer> events = (HashMap<String, Integer>)inputStream.readObject();

          // The map is turned into the same JSON shape as the normal path; the next SendEvent or
          // ConsumeEvents then saves it back as JSON text.
          resultJSON = new JSONObject(events);
        }
        catch (final Exception secondException)
        {
          Log.d("AdSystem: Events", "Couldn't get logged events!");
          return null;
        }
      }

    return resultJSON;
  }

  @Override
  public synchronized void ConsumeEvents(
    @NonNull final JSONObject logged)
  {
    final JSONObject events = GetEvents();

    if (events == null)
    {
      Log.d("AdSystem: Events", "Couldn't consume events!");
      return;
    }

    // Each logged count is subtracted from the stored one; with stored {"3":7}, logging {"3":4}
    // leaves 3, while {"3":9} gives -2 and a key absent from storage gives 0 minus the value, and
    // any result of zero or below is written as null instead of a number.
    for (final Iterator<String> i = logged.keys(); i.hasNext(); )
    {
      final String key = i.next();
      final int value = logged.optInt(key);
      final int remainder = events.optInt(key) - value;
      Utils.JSONPut(events, key, remainder <= 0 ? null : remainder);
    }

    final SharedPreferences.Editor writableState =
      GetAdSystem().GetActivity().
        getPreferences(Context.MODE_PRIVATE).
        edit();
    writableState.putString(
      "AdSystem_Events",
      events.toString());
    writableState.apply();
  }

  @NonNull
  @Override
  public JSONObject GetParameters(
    @NonNull final JSONObject existing)
  {
    // Fixed "Exists" and "Status" entries are added to the caller's object, so this provider
    // always reports itself as initialized.
    final JSONObject results = Utils.JSONEmptyIfNull(existing);
    Utils.JSONPut(results, "Exists", "Yes");
    Utils.JSONPut(results, "Status", "initialized");
    WriteConnectedModulesToJson(results);
    return results;
  }

  /**
   * Private, so instances come only from Factory; the map is stored in the inherited parameters
   * field.
   */
  private Obvovel(
    @NonNull final Map<Integer, Object> parameters)
  {
    super(Parameters.EProviders.OBVOVEL.GetName());
    this.parameters = parameters;
  }

  @Keep
  public static class Factory implements Provider.Factory
  {
    @Keep
    @Override
    public Provider Build(
      @NonNull final Map<Integer, Object> parameters,
      final int paramsKeyBase)
    {
      // paramsKeyBase is not used by this provider.
      return new Obvovel(parameters);
    }
  }
}
