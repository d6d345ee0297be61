/*
 * Maintains the SDK's link to its ad server. The constructor gathers device and app details into
 * default request data and opens one Session on a Connection. It then settles on a device id from
 * the IMEI, Android id or advertising id as each is reported. Start, once an id is settled,
 * replays the cached last response to the registered modules and queues the first refresh. Each
 * refresh asks every module to add its query and sends it. On success it hands the parsed JSON
 * back to each module, stores it in the activity's preferences and queues the next cycle after the
 * server's Refresh seconds. The moduleStatus set, guarded by lock, holds the shared state, and
 * AdSystem lifecycle callbacks pause, resume and rewire it.
 */
package com.obvovel.adsystem;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
@Keep
public class Communicator
{
	@NonNull
	private static final String TAG = "AdSystem: Communicator";

	// Flags kept together in one EnumSet. INITIALISED means a device id has been chosen, and
	// INITIATED records a Start call made before that. PAUSED blocks refreshes until OnStart.
	// CANCELED_REFRESH marks a cycle dropped for lack of connection, so that OnConnect can queue
	// it again.
	private enum ModuleStatus
	{
		STOPPED,
		INITIALISED,
		INITIATED,
		STARTED,
		PAUSED,
		TEST_MODE,
		CANCELED_REFRESH,
		HAS_INTERNET_CONNECTION,
		REGISTERED_TO_NETWORK_LISTENER
	}

	// Bit values, so several reported sources can be recorded in deviceIdStatus at once; the same
	// value is stored as the chosen id type, where 0 means none chosen yet.
	private enum DeviceIdFlag
	{
		DEVICE_ID_NONE(0),
		DEVICE_ID_IMEI(1),
		DEVICE_ID_AID(2),
		DEVICE_ID_IDFA(4);

		private final long value;

		DeviceIdFlag(long value)
		{
			this.value = value;
		}

		public long value() { return value; }

		/**
		 * True only when every bit of the flag is set in status. For example, status 3 (IMEI and
		 * AID) has DEVICE_ID_AID since 3 & 2 == 2, but not DEVICE_ID_IDFA since 3 & 4 == 0.
		 * DEVICE_ID_NONE is true for any status, because its value is 0.
		 */
		public static boolean hasFlag(long status, @NonNull DeviceIdFlag flag)
		{
			long value = flag.value();
			return ((status & value) == value);
		}
	}

	// Lets other SDK parts, added through AddInternalEventsListener, hear when a server response
	// switches test mode on or off.
	public interface IInternalCommunicatorEvents
	{
		void OnTestModeChanged(boolean testMode);
	}

	// Module slot numbers 0x00 to 0x0B, with MODULES_COUNT one past the last.
	protected final static Integer MODULE_DLC                        = 0x00;
	protected final static Integer MODULE_OFFERS                     = 0x01;
	protected final static Integer MODULE_POINTS                     = 0x02;

	protected final static Integer MODULE_BANNERS                    = 0x03;
	protected final static Integer MODULE_OFFERWALLS                 = 0x04;
	protected final static Integer MODULE_INTERSTITIALS              = 0x05;
	protected final static Integer MODULE_NORDCURRENTINTERSTITIALS   = 0x06;
	protected final static Integer MODULE_NORDCURRENTOFFERWALL       = 0x07;

	protected final static Integer MODULE_ADVERTISERS                = 0x08;

	protected final static Integer MODULE_EVENTS                     = 0x09;
	protected final static Integer MODULE_SAVES                      = 0x0A;

	protected final static Integer MODULE_FRIENDS                    = 0x0B;

	protected final static Integer MODULES_COUNT                     = 0x0C;

	// Host callbacks, each posted through AdSystem.AddCallback and dropped when the AdSystem has
	// already been collected.
	@Keep
	public interface ICommunicator
	{
		void OnCommunicatorResponseReceived();
		void OnCommunicatorResponseReceiveFailed();
		void OnCommunicatorDeviceIdLoaded();
	}

	@Nullable
	final ICommunicator listener;

	// Held weakly, so every use re-reads it and skips its work when the AdSystem is gone.
	@NonNull
	private final WeakReference<AdSystem> adSystem;
	// Configuration keyed by Parameters.EKey constants; SetLanguage writes the new language back
	// into this same map.
	@NonNull
	final Map<Integer, Object> parameters;
	// Starts from the stashed value and is replaced in NewDeviceIdGenerated; it becomes empty when
	// the chosen source reported no id.
	@NonNull
	private String deviceId;

	@NonNull
	private final Connection connection;
	@NonNull
	private final Session session;
	// Lifecycle hooks added to AdSystem at the end of the constructor and removed again in
	// Release.
	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification()
	{
		@Override
		public void OnStart()
		{
			synchronized (lock)
			{
				// notifyAll wakes a refresh thread waiting in RefreshSession while PAUSED. A
				// forced refresh is queued only when the session was started and really was
				// paused, so a first start or a repeated OnStart adds no extra cycle.
				lock.notifyAll();
				boolean pause = moduleStatus.remove(ModuleStatus.PAUSED);
				if (!moduleStatus.contains(ModuleStatus.STARTED) || !pause)
					return;
			}
			// Forced, so it is queued even while another refresh task is still counted as pending.
			AddRefreshTask(0, true, false);
		}

		@Override
		public void OnStop()
		{
			synchronized (lock)
			{
				// RefreshSession waits on lock for as long as this flag is set.
				moduleStatus.add(ModuleStatus.PAUSED);
			}
		}

		@Override
		public void OnDestroy()
		{

		}

		@Override
		public void OnPause()
		{
			// The network receiver lives only while the activity is resumed.
			UnregisterNetworkStatusListener();
		}

		@Override
		public void OnResume()
		{
			RegisterNetworkStatusListener();
			// Catches any connectivity change missed while the receiver was unregistered.
			UpdateNetworkStatus();
		}

		@Override
		public void OnCreate()
		{

		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String pushNotificationsToken)
		{

		}

		@Override
		public void OnPlayerIdSet(String playerId)
		{

		}

		@Override
		public void OnActivityResult(int requestCode, int resultCode, Intent data)
		{

		}

		@Override
		public void OnAdvertisingIdReceived()
		{
			// The advertising id arrives later than the other ids, through this notification, and
			// is read from Device at that point.
			NewDeviceIdGenerated(Device.ADVERTISING_ID, DeviceIdFlag.DEVICE_ID_IDFA);
		}
	};
	@NonNull
	private final BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			UpdateNetworkStatus();
		}
	};
	// Shared by PushTask and AddRefreshTask; after Release shuts it down, both drop new work
	// without running it.
	@NonNull
	private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
	// Weak references; GetModule and RemoveModule compare against whatever each reference still
	// holds.
	@NonNull
	private final List<WeakReference<Module>> modules = new ArrayList<>();
	// Guards moduleStatus and the preference writes, and is the monitor RefreshSession waits on
	// while paused.
	@NonNull
	private final Object lock = new Object();

	@NonNull
	private final Delegates<IInternalCommunicatorEvents> internalEventsListeners = new Delegates<>();

	private EnumSet<ModuleStatus> moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
	// Bitwise OR of every DeviceIdFlag reported so far, set whether or not that report carried an
	// id.
	private long deviceIdStatus = DeviceIdFlag.DEVICE_ID_NONE.value();

	// Server Stamp from the last accepted response. A response with a smaller Stamp counts as
	// failed, so for example 999 after 1000 is rejected.
	private long currentStamp = 0;
	// elapsedRealtime in milliseconds when currentStamp was taken; GetServerTime counts from it.
	private long stampUpdate = 0;
	private int refreshTaskCount = 0;
	// Raised before each request, so the first refresh uses index 1; index 0 is left for failures
	// that have no request behind them.
	private int nextRefreshIndex = 0;
	// DeviceIdFlag value of the source chosen for deviceId. It stays 0 until one is chosen, and is
	// loaded from the stash so a later launch keeps the same source.
	private long deviceIdType = 0;

	// Replaced as a whole from each response's DeviceApps array and never changed in place.
	@NonNull
	private List<String> triedObvovelGames = new ArrayList<>();
	@NonNull
	private final Object triedObvovelGamesLock = new Object();

	@Keep
	public Communicator(@Nullable final ICommunicator listener, @NonNull final Map<Integer, Object> parameters)
	{
		this.listener = listener;
		this.parameters = parameters;

		// Precondition: an AdSystem instance must already exist, since system is used below for
		// permission requests and registration.
		AdSystem system = AdSystem.GetInstance();
		adSystem = new WeakReference<>(system);
		// Both stashed values are loaded first, so NewDeviceIdGenerated can compare each reported
		// id with the source chosen on an earlier run.
		deviceId = GetDeviceIdFromStash();
		deviceIdType = GetDeviceIdTypeFromStash();
		// Base fields for every request, installed through ResetDefaultData; later code passes
		// single keys such as did, aid, idfa, lang and coordinates to ApplyDefaultData.
		JSONObject data = new JSONObject();
		Utils.JSONPut(data, "cm", "ss");
		Utils.JSONPut(data, "cc", Device.NETWORK_COUNTRY_ISO);
		Utils.JSONPut(data, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(data, "version", Device.APP_VERSION);
		Utils.JSONPut(data, "vcode", String.valueOf(Device.APP_CODE));
		Utils.JSONPut(data, "operatorName", Device.OPERATOR_NAME);
		Utils.JSONPut(data, "lc", Device.LOCALE_COUNTRY);
		Utils.JSONPut(data, "ll", Device.LOCALE_LANG);
		Utils.JSONPut(data, "br", Build.BRAND);
		Utils.JSONPut(data, "av", Build.VERSION.RELEASE);
		Utils.JSONPut(data, "pm", Build.MODEL);
		Utils.JSONPut(data, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(data, "rt", Device.ROOTED ? "1" : "0");
		Utils.JSONPut(data, "v", "2");
		Utils.JSONPut(data, "lang", parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
		Utils.JSONPut(data, "clientVersion", Version.GetVersion());
		String ac;
		// ac prefers the network country and falls back to the locale country when the network
		// value is "-". For example, with network "-" and locale "DE", ac becomes "DE". It is left
		// out when the result is empty or "-".
		if (Device.NETWORK_COUNTRY_ISO.equals("-"))
			ac = Device.LOCALE_COUNTRY;
		else
			ac = Device.NETWORK_COUNTRY_ISO;
		if (!ac.equals("") && !ac.equals("-"))
			Utils.JSONPut(data, "ac", ac);

		if (Device.MARKET == AdSystem.EMarket.AMAZON)
			Utils.JSONPut(data, "market", "amazon");

		Request.Data.ResetDefaultData(data);

		try
		{
			// Connection._urls and _key are static, so they are set before the Connection is
			// built. A malformed configured URL leaves _urls unchanged; an absent one selects the
			// built-in address.
			final String serverUrl = (String) parameters.get(Parameters.EKey.COMMUNICATOR_SERVER_URL);
			Connection._urls =
				new URL[]{
					new URL(serverUrl != null ? serverUrl : "https://adserver.example/UDS/update_hd.php")
				};
		}
		catch (MalformedURLException ignored)
		{

		}
		Connection._key = (String) parameters.get(Parameters.EKey.COMMUNICATOR_SECRET_KEY);

		connection = new Connection();

		// One Session carries every refresh; the refresh index goes out as the request's object
		// and comes back to this listener.
		session = connection.OpenSession();

		session.SetListener(new Session.Listener()
		{
			@Override
			protected void OnSessionUpdated(@NonNull String result, @Nullable Object object)
			{
				// A null object maps to index 0, which RefreshFail treats as having no modules to
				// tell.
				final int refreshIndex = object == null ? 0 : (Integer) object;
				final JSONObject json = Utils.JSONParse(result);
				if (json == null)
				{
					RefreshFail(refreshIndex, true);
					return;
				}
				// A missing Stamp reads as 0, so once any stamp has been accepted a response
				// without one fails; an equal stamp passes.
				long stamp = json.optLong("Stamp");
				if (currentStamp > stamp)
				{
					RefreshFail(refreshIndex, true);
					return;
				}
				currentStamp = stamp;
				stampUpdate = SystemClock.elapsedRealtime();
				// Test mode and the tried list are updated before the modules refresh, so modules
				// that read them see this response's values.
				UpdateTestModeStatus(json);
				UpdateTriedObvovelGames(json);
				Utils.ForEach(modules, new Utils.SimpleAction<Module>(){
					@Override
					public void simplePerform(Module module)
					{
						module.Refresh(refreshIndex, json);
					}
				});
				AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.OnCommunicatorResponseReceived();
						}
					}
				});
				// The next cycle follows after the server's Refresh value in seconds, or 60 when
				// it is absent. ignoreFirst lets it be queued while one other refresh task is
				// still counted.
				AddRefreshTask(Utils.OptLongFormJson(json, "Refresh", 60), false, true);
				synchronized (lock)
				{
					AdSystem system = adSystem.get();
					if (system != null)
					{
						// The response is cached with both the uptime and the wall-clock time it
						// was received; Start reads these three keys back for RefreshFromCache.
						SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("AdSystemResponse", json.toString());
						editor.putLong("AdSystemResponseUpTime", stampUpdate);
						editor.putLong("AdSystemResponseSavedOn", System.currentTimeMillis());
						editor.apply();
					}
				}
			}

			@Override
			protected void OnSessionFailed(@NonNull Error error, @Nullable Object object)
			{
				int refreshIndex = object == null ? 0 : (Integer) object;
				// Any session failure retries after 60 seconds through RefreshFail.
				RefreshFail(refreshIndex, true);
			}
		});

		Integer retry = (Integer) parameters.get(Parameters.EKey.COMMUNICATOR_RETRY_COUNT);
		// A missing retry count is passed on to the Session as -1.
		session.SetRetryCount(retry == null ? -1 : retry);

		// The Android id is reported right away; the IMEI and advertising id come later through
		// callbacks.
		NewDeviceIdGenerated(Device.ANDROID_ID, DeviceIdFlag.DEVICE_ID_AID);

		// When permitted, latitude and longitude are added to the default data as xx and yy. A
		// null provider or location throws inside the try and is only logged.
		system.RequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdSystem system = adSystem.get();
					if (system == null)
						return;
					Activity activity = system.GetActivity();
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

					if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						String bestProvider = locationManager.getBestProvider(new Criteria(), false);
						Location location = locationManager.getLastKnownLocation(bestProvider);
						JSONObject jsonObject = new JSONObject();
						Utils.JSONPut(jsonObject, "xx", String.valueOf(location.getLatitude()));
						Utils.JSONPut(jsonObject, "yy", String.valueOf(location.getLongitude()));
						Request.Data.ApplyDefaultData(jsonObject);
					}
				}
				catch (Exception e)
				{
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
						Log.e("AdSystem: Device", "Error getting coordinates (" + e.getMessage() + ")");
				}
			}
		}, null);

		// Both the grant and the denial paths report the IMEI slot, null when unavailable. The AID
		// and IDFA steps wait for that report before an id can be chosen.
		system.RequestPermission(Manifest.permission.READ_PHONE_STATE, new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AdSystem system = adSystem.get();
					// Thrown so that the catch path reports a null IMEI.
					if (system == null)
						throw new NullPointerException();
					TelephonyManager telephonyManager = (TelephonyManager) system.GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
					Device.IMEI = telephonyManager.getDeviceId();
					NewDeviceIdGenerated(Device.IMEI, DeviceIdFlag.DEVICE_ID_IMEI);
				}
				catch (Exception e)
				{
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
						Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
					NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				NewDeviceIdGenerated(null, DeviceIdFlag.DEVICE_ID_IMEI);
			}
		});

		system.SetCommunicator(this);
		system.AddListener(adsystemService);
		SetLanguage((String) parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));

		// Registered here and again on every OnResume; the REGISTERED_TO_NETWORK_LISTENER flag
		// turns repeat calls into no-ops.
		RegisterNetworkStatusListener();
		UpdateNetworkStatus();
	}

	@Keep
	public void Release()
	{
		// Listening stops and the session is cancelled before the status resets to STOPPED. The
		// pool is shut last, so pending refresh tasks are interrupted and later scheduling is
		// ignored.
		UnregisterNetworkStatusListener();

		session.Cancel();

		synchronized (lock)
		{
			moduleStatus = EnumSet.of(ModuleStatus.STOPPED);
		}

		executor.shutdownNow();
		AdSystem system = adSystem.get();
		if (system != null)
			system.RemoveListener(adsystemService);

		modules.clear();
	}

	@Keep
	public void Start()
	{
		// A Start made before a device id is settled only records INITIATED, and
		// NewDeviceIdGenerated calls Start again once it is. Any Start after STARTED does nothing.
		synchronized (lock)
		{
			if (moduleStatus.contains(ModuleStatus.STARTED))
				return;
			if (!moduleStatus.contains(ModuleStatus.INITIALISED))
			{
				moduleStatus.add(ModuleStatus.INITIATED);
				return;
			}
			moduleStatus.add(ModuleStatus.STARTED);
		}
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Starting session!");
		// Module startup and cache replay run on the pool, followed by the first refresh with no
		// delay.
		PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				AdSystem system = adSystem.get();
				if (system != null)
				{
					SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
					// Zero defaults mean nothing was cached; cacheJson is then null and the
					// modules only get Start.
					final long savedOn = preferences.getLong("AdSystemResponseSavedOn", 0);
					final long savedUptime = preferences.getLong("AdSystemResponseUpTime", 0);
					String cache = GetLastResponse();
					final JSONObject cacheJson = cache == null ? null : Utils.JSONParse(cache);
					UpdateTriedObvovelGames(cacheJson);
					Utils.ForEach(modules, new Utils.SimpleAction<Module>() {
						@Override
						protected void simplePerform(Module module)
						{
							module.Start();
							if (cacheJson != null)
								module.RefreshFromCache(cacheJson, savedOn, savedUptime);
						}
					});
				}

				AddRefreshTask(0, false, false);
			}
		}, 0);
	}

	@CheckResult
	@Keep
	public boolean IsTestMode()
	{
		synchronized (lock)
		{
			return moduleStatus.contains(ModuleStatus.TEST_MODE);
		}
	}

	@CheckResult
	@Keep
	public boolean IsConnected()
	{
		synchronized (lock)
		{
			return moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
	}

	@CheckResult
	@Keep
	public long GetTimeStamp()
	{
		return currentStamp;
	}

	@CheckResult
	@Keep
	public long GetServerTime()
	{
		// Extrapolates from the last Stamp, taken as seconds, by the whole seconds elapsed since
		// it arrived. For example, stamp 1000 received 2500 ms ago gives 1000 + 2 = 1002. It
		// returns 0 before any response.
		long stamp = currentStamp;
		if (stamp != 0)
			stamp += (SystemClock.elapsedRealtime() - stampUpdate) / 1000;
		return stamp;
	}

	@CheckResult
	@Keep
	@NonNull
	public String GetDeviceID()
	{
		return deviceId;
	}

	@CheckResult
	@Keep
	@Nullable
	public String GetLastResponse()
	{
		// Returns the raw JSON text cached by the last successful refresh, or null when there is
		// no AdSystem or no cache.
		AdSystem system = adSystem.get();
		if (system != null)
		{
			SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
			return preferences.getString("AdSystemResponse", null);
		}
		return null;
	}

	@CheckResult
	@Keep
	@NonNull
	public List<String> GetObvovelGamesTriedOnDevice()
	{
		// Returns the current list object itself; the next response swaps in a new list rather
		// than changing this one.
		synchronized (triedObvovelGamesLock)
		{
			return triedObvovelGames;
		}
	}

	@CheckResult
	@Keep
	public boolean WasObvovelGameTriedOnDevice(String packageName)
	{
		if (packageName == null)
			return false;
		synchronized (triedObvovelGamesLock)
		{
			return triedObvovelGames.contains(packageName);
		}
	}

	@Keep
	public void SetLanguage(@NonNull final String lang)
	{
		// Repeating the stored language does nothing. Otherwise the language is stored, added to
		// the default request data and passed to every module on the pool.
		final String _lang = (String) parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE);
		if (_lang != null && (lang.compareTo(_lang) == 0))
			return;
		parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, lang);

		JSONObject jsonObject = new JSONObject();
		Utils.JSONPut(jsonObject, "lang", lang);
		Request.Data.ApplyDefaultData(jsonObject);
		PushTask(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.ForEach(modules, new Utils.SimpleAction<Module>()
				{
					@Override
					protected void simplePerform(Module entry)
					{
						entry.OnLanguageChanged(lang);
					}
				});
			}
		}, 0);
	}

	@Keep
	public void ReportError(@NonNull String message, boolean synchronous)
	{
		// Sent as a standalone err command on the Connection, outside the refresh Session. The
		// message is Base64-encoded, and synchronous chooses Sync over Start.
		JSONObject data = new JSONObject();
		Utils.JSONPut(data, "cm", "err");
		Utils.JSONPut(data, "app", parameters.get(Parameters.EKey.COMMUNICATOR_APP_ID));
		Utils.JSONPut(data, "version", Device.APP_VERSION);
		Utils.JSONPut(data, "os", Build.VERSION.RELEASE);
		Utils.JSONPut(data, "device", Build.BRAND + " " + Build.MODEL);
		Utils.JSONPut(data, "msg", Base64.encode(message.getBytes()));
		Utils.JSONPut(data, "did", Device.DEVICE_ID);
		Utils.JSONPut(data, "aid", Device.ANDROID_ID);
		Utils.JSONPut(data, "idfa", Device.ADVERTISING_ID);
		Request request = connection.Request(new Request.Data(data, false));
		if (synchronous)
			request.Sync();
		else
			request.Start();
	}

	@Keep
	public Module GetModule(@NonNull String name)
	{
		// Linear search by GetName that skips cleared references; it returns null when no live
		// module matches.
		for (int i = 0; i < modules.size(); ++i)
		{
			Module module = modules.get(i).get();
			if (module != null && module.GetName().equals(name))
				return module;
		}
		return null;
	}

	public void AddInternalEventsListener(@NonNull IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Add(listener);
	}

	public void RemoveInternalEventsListener(IInternalCommunicatorEvents listener)
	{
		internalEventsListeners.Remove(listener);
	}

	// device id

	private void NewDeviceIdGenerated(@Nullable String newId, @NonNull DeviceIdFlag type)
	{
		// Called once per source: AID from the constructor, IMEI from the permission callbacks,
		// IDFA from AdSystem. On a first run, AID comes in first but waits, since IMEI is missing.
		// The IMEI report, even null, then completes the set: the first non-null of IMEI, AID and
		// IDFA becomes the id and is stashed. Once a type is stashed, only a report from that same
		// source settles the id.
		boolean gotId = false;
		boolean currentIdCorrect = false;
		boolean gotAllIds = false;
		boolean isStashedDeviceIdCorrect = false;
		// The stash is re-read on every call, because StashDeviceId may have changed it since the
		// constructor ran.
		String stashedId = GetDeviceIdFromStash();
		long stashedType = GetDeviceIdTypeFromStash();
		if (type.value() == stashedType)
			isStashedDeviceIdCorrect = true;

		boolean previousIdPresent = (stashedType != DeviceIdFlag.DEVICE_ID_NONE.value() && !stashedId.isEmpty());
		// A null report falls back to the stashed id only when the stash came from this same
		// source.
		if (previousIdPresent && newId == null && isStashedDeviceIdCorrect)
			newId = stashedId;

		// currentIdCorrect says whether every source ranked before this one has already reported:
		// IMEI needs none, AID needs IMEI, and IDFA needs both.
		switch (type)
		{
			case DEVICE_ID_IMEI:
				currentIdCorrect = true;
				if (newId != null)
				{
					Device.IMEI = newId;
					Device.DEVICE_ID = Device.IMEI;
					JSONObject data = new JSONObject();
					Utils.JSONPut(data, "did", Device.DEVICE_ID);
					Request.Data.ApplyDefaultData(data);
				}
				break;
			case DEVICE_ID_AID:
				if (newId != null)
				{
					Device.ANDROID_ID = newId;
					Device.DEVICE_ID = Device.DEVICE_ID == null ? Device.ANDROID_ID : Device.DEVICE_ID;
					JSONObject data = new JSONObject();
					Utils.JSONPut(data, "did", Device.DEVICE_ID);
					Utils.JSONPut(data, "aid", Device.ANDROID_ID);
					Request.Data.ApplyDefaultData(data);
				}
				currentIdCorrect = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI);
				break;
			case DEVICE_ID_IDFA:
				if (newId != null)
				{
					Device.ADVERTISING_ID = newId;
					JSONObject data = new JSONObject();
					Utils.JSONPut(data, "idfa", Device.ADVERTISING_ID);
					Request.Data.ApplyDefaultData(data);
				}
				currentIdCorrect = DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_IMEI) && DeviceIdFlag.hasFlag(deviceIdStatus, DeviceIdFlag.DEVICE_ID_AID);
				break;
		}

		// The source chosen earlier reported, so its value becomes deviceId without re-choosing.
		if (deviceIdType == type.value())
		{
			gotId = true;
			if (!deviceId.equals(newId))
				StashDeviceId(newId, type.value());
			deviceId = newId == null ? "" : newId;
			synchronized (lock)
			{
				moduleStatus.add(ModuleStatus.INITIALISED);
			}
		}

		// Set after the switch, so the readiness checks above see only earlier reports.
		deviceIdStatus |= type.value();

		boolean refreshOnDeviceIdLoaded;
		synchronized (lock)
		{
			// A Start made before the id was ready is replayed below.
			refreshOnDeviceIdLoaded = moduleStatus.contains(ModuleStatus.INITIATED);
			if (currentIdCorrect && deviceIdType == DeviceIdFlag.DEVICE_ID_NONE.value())
				gotAllIds = moduleStatus.add(ModuleStatus.INITIALISED);
		}

		if (gotAllIds)
		{
			String IMEI = Device.IMEI;
			String AID = Device.ANDROID_ID;
			String IDFA = Device.ADVERTISING_ID;

			// Priority is IMEI, then Android id, then advertising id; if all are null, deviceId
			// and deviceIdType keep their previous values.
			if (IMEI != null)
			{
				deviceId = IMEI;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IMEI.value();
			}
			else if (AID != null)
			{
				deviceId = AID;
				deviceIdType = DeviceIdFlag.DEVICE_ID_AID.value();
			}
			else if (IDFA != null)
			{
				deviceId = IDFA;
				deviceIdType = DeviceIdFlag.DEVICE_ID_IDFA.value();
			}

			StashDeviceId(deviceId, deviceIdType);
			gotId = true;
		}

		if (gotId)
		{
			// The settled id is published before the host is told, so the listener can read it
			// through GetDeviceID.
			Device.GENERATED_DEVICE_ID = deviceId;
			Provider.AnnounceGeneratedDeviceId(deviceId);

			AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.OnCommunicatorDeviceIdLoaded();
					}
				}
			});

			if (refreshOnDeviceIdLoaded)
			{
				Start();
			}
		}
	}

	@NonNull
	private String GetDeviceIdFromStash()
	{
		// Returns an empty string, or type 0, when nothing was stored or the AdSystem is gone.
		AdSystem system = adSystem.get();
		if (system == null)
			return "";
		SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
		return preferences.getString("AdSystemDeviceId", "");
	}

	private long GetDeviceIdTypeFromStash()
	{
		AdSystem system = adSystem.get();
		if (system == null)
			return DeviceIdFlag.DEVICE_ID_NONE.value();
		SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
		return preferences.getLong("AdSystemDeviceIdType", DeviceIdFlag.DEVICE_ID_NONE.value());
	}

	private void StashDeviceId(@Nullable String deviceId, long type)
	{
		AdSystem system = adSystem.get();
		if (system == null)
			return;
		// apply() updates the in-memory preferences at once and writes them to disk
		// asynchronously.
		synchronized (lock)
		{
			SharedPreferences preferences = system.GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			preferencesEditor.putString("AdSystemDeviceId", deviceId);
			preferencesEditor.putLong("AdSystemDeviceIdType", type);
			preferencesEditor.apply();
		}
	}

	// refresh system

	@SuppressLint("UseSparseArrays")
	private void RefreshSession()
	{
		// Runs on a pool thread queued by AddRefreshTask.
		boolean isTestMode;
		boolean cancelRefresh = false;
		synchronized (lock)
		{
			// Without a connection the cycle is dropped. CANCELED_REFRESH lets OnConnect queue it
			// again, and RefreshFail with index 0 only tells the listener and schedules no retry.
			if (!moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION))
			{
				if (LogLevelEnabled(Parameters.ELogLevels.ALL))
					Log.d(TAG, "Cancel session: No internet connection!");
				cancelRefresh = true;
				moduleStatus.add(ModuleStatus.CANCELED_REFRESH);
			}
		}
		if (cancelRefresh)
		{
			RefreshFail(0, false);
			return;
		}
		synchronized (lock)
		{
			// Blocks this pool thread until OnStart clears PAUSED and calls notifyAll; an
			// interrupt is swallowed and the flag is checked again.
			while (moduleStatus.contains(ModuleStatus.PAUSED))
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException ignored)
				{

				}
			}
		}
		final int refreshIndex = ++nextRefreshIndex;
		isTestMode = IsTestMode();
		final JSONObject json = new JSONObject();
		// Each module adds its own fields to the one shared request object for this index.
		Utils.ForEach(modules, new Utils.SimpleAction<Module>()
		{
			@Override
			protected void simplePerform(Module entry)
			{
				entry.BuildRefreshQuery(refreshIndex, json, isTestMode);
			}
		});
		AddTestModeParametersToRequest(json);
		Utils.JSONPut(json, "cm", "ss");
		session.Request(new Request.Data(json), refreshIndex);
	}

	private void RefreshFail(final int refreshIndex, boolean failRecovery)
	{
		AddCallback(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.OnCommunicatorResponseReceiveFailed();
				}
			}
		});
		// Index 0 means no request reached the modules, so only the host listener is told.
		if (refreshIndex != 0)
		{
			Utils.ForEach(modules, new Utils.SimpleAction<Module>()
			{
				@Override
				protected void simplePerform(Module entry)
				{
					entry.RefreshFailed(refreshIndex);
				}
			});
		}
		// A recovery retry after 60 seconds is allowed even while one other refresh is counted.
		if (failRecovery)
			AddRefreshTask(60, false, true);
	}

	@CheckResult
	protected boolean HasFocus()
	{
		synchronized (lock)
		{
			// False between OnStop and the next OnStart.
			return !moduleStatus.contains(ModuleStatus.PAUSED);
		}
	}

	protected void PushTask(@NonNull final Runnable task, @IntRange(from = 0) long after)
	{
		// The delay is in milliseconds, unlike AddRefreshTask's seconds. Exceptions from the task
		// are caught and logged only at DETAILED level.
		if (executor.isShutdown())
			return;
		executor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch (Throwable e)
				{
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
			}
		}, after, TimeUnit.MILLISECONDS);
	}

	protected void SetModule(@NonNull Module module)
	{
		// The module gets the current language right away, so it need not wait for a SetLanguage
		// call.
		modules.add(new WeakReference<>(module));
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, module.GetName() + " module now connected to AdSystem");
		module.OnLanguageChanged((String) parameters.get(Parameters.EKey.COMMUNICATOR_LANGUAGE));
	}

	protected void RemoveModule(@NonNull Module module)
	{
		// Matches by identity and removes only the first matching entry.
		for (int i = 0; i < modules.size(); ++i)
		{
			if (modules.get(i).get() == module)
			{
				modules.remove(i);
				if (LogLevelEnabled(Parameters.ELogLevels.ALL))
					Log.w(TAG, module.GetName() + " module now disconnected from AdSystem");
				return;
			}
		}
	}

	private synchronized void AddRefreshTask(@IntRange(from = 0) long delay, boolean force, boolean ignoreFirst)
	{
		// refreshTaskCount counts refresh tasks that are scheduled or running, under this object's
		// lock, since tasks end on the pool's threads. A call that isn't forced is dropped when one
		// is already pending. ignoreFirst allows one more pending task, for the response and
		// failure paths that queue the next cycle. force skips the check entirely, as OnStart does
		// after a pause.
		if (!force && (refreshTaskCount > (ignoreFirst ? 1 : 0)))
			return;
		// For example, with one task pending, AddRefreshTask(0, false, false) returns because 1 >
		// 0, while AddRefreshTask(60, false, true) goes ahead because 1 > 1 is false.
		++refreshTaskCount;
		if (executor.isShutdown())
			return;
		// The delay is in seconds; the count drops when the task ends, whether RefreshSession
		// returned or threw.
		executor.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					RefreshSession();
				}
				catch (Throwable e)
				{
					if (LogLevelEnabled(Parameters.ELogLevels.DETAILED))
					{
						Log.e(TAG, "Exception while performing task");
						e.printStackTrace();
					}
				}
				synchronized (Communicator.this)
				{
					--refreshTaskCount;
				}
			}
		}, delay, TimeUnit.SECONDS);
	}

	private void UpdateNetworkStatus()
	{
		AdSystem system = adSystem.get();
		if (system == null)
			return;

		ConnectivityManager connectivityManager = (ConnectivityManager) system.GetActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		boolean connected = ni != null && ni.isConnected();
		boolean changed;
		synchronized (lock)
		{
			// EnumSet add and remove report whether the set changed, so OnConnect or OnDisconnect
			// fires only on a transition, not on repeated broadcasts.
			changed = connected ? moduleStatus.add(ModuleStatus.HAS_INTERNET_CONNECTION) : moduleStatus.remove(ModuleStatus.HAS_INTERNET_CONNECTION);
		}
		if (changed)
		{
			boolean nowConnected;
			synchronized (lock)
			{
				nowConnected = moduleStatus.contains(ModuleStatus.HAS_INTERNET_CONNECTION);
			}
			if (nowConnected)
				OnConnect();
			else
				OnDisconnect();
		}
	}

	private void RegisterNetworkStatusListener()
	{
		synchronized (lock)
		{
			// add returns false when the flag is already set, making repeat calls no-ops.
			if (!moduleStatus.add(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
				return;
		}
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Registering network status listener!");
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		AdSystem system = adSystem.get();
		if (system == null)
			return;
		system.GetActivity().registerReceiver(networkStateReceiver, filter);
	}

	private void UnregisterNetworkStatusListener()
	{
		synchronized (lock)
		{
			if (!moduleStatus.remove(ModuleStatus.REGISTERED_TO_NETWORK_LISTENER))
				return;
		}
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Unregistering network status listener!");
		AdSystem system = adSystem.get();
		if (system == null)
			return;
		// unregisterReceiver throws IllegalArgumentException for a receiver this activity does not
		// have registered.
		try
		{
			system.GetActivity().unregisterReceiver(networkStateReceiver);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(TAG, "Exception while unregistering network status listener: Listener wasn't registered before!");
		}
	}

	private void OnConnect()
	{
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Connected to internet!");
		boolean cancelRefresh;
		synchronized (lock)
		{
			// Only a cycle dropped for lack of connection is queued again; otherwise the regular
			// cycle continues on its own.
			cancelRefresh = moduleStatus.remove(ModuleStatus.CANCELED_REFRESH);
		}
		if (cancelRefresh)
		{
			if (LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.d(TAG, "Restarting session: Internet connection restored!");
			AddRefreshTask(0, false, false);
		}
	}

	private void OnDisconnect()
	{
		if (LogLevelEnabled(Parameters.ELogLevels.ALL))
			Log.d(TAG, "Lost connection!");
	}

	@CheckResult
	boolean LogLevelEnabled(@NonNull Parameters.ELogLevels level)
	{
		// A level is on when its asInt is at or below the configured integer. When the value is
		// missing or not an Integer, only levels at or below NONE pass.
		Object logLevel = parameters.get(Parameters.EKey.ADSYSTEM_LOG_LEVEL);
		if (logLevel == null || !(logLevel instanceof Integer))
			return level.asInt() <= Parameters.ELogLevels.NONE.asInt();
		else
			return level.asInt() <= (Integer) logLevel;
	}

	@CheckResult
	@NonNull
	protected Connection DefaultConnection()
	{
		return connection;
	}

	private void AddCallback(Runnable runnable)
	{
		// The callback is dropped when the AdSystem has been collected.
		AdSystem system = adSystem.get();
		if (system == null)
			return;
		system.AddCallback(runnable);
	}

	private void UpdateTriedObvovelGames(@Nullable JSONObject responseJson)
	{
		// A null response or a missing DeviceApps array clears the list. optString turns each
		// entry into text, with "" for null entries.
		List<String> newTriedObvovelGames = new ArrayList<>();
		if (responseJson != null)
		{
			JSONArray triedObvovelGamesJson = responseJson.optJSONArray("DeviceApps");
			if (triedObvovelGamesJson != null)
			{
				for (int i = 0; i < triedObvovelGamesJson.length(); i++)
					newTriedObvovelGames.add(triedObvovelGamesJson.optString(i, ""));
			}
		}
		synchronized (triedObvovelGamesLock)
		{
			triedObvovelGames = newTriedObvovelGames;
		}
	}

	private void UpdateTestModeStatus(@NonNull JSONObject response)
	{
		final boolean testMode;
		final boolean testModeChanged;
		synchronized (lock)
		{
			// IsTestMode takes lock again, which is allowed because Java monitors are reentrant.
			boolean prevTestMode = IsTestMode();
			// Test mode is on whenever the response has a TestMode key, whatever its value.
			if (response.has("TestMode"))
				moduleStatus.add(ModuleStatus.TEST_MODE);
			else
				moduleStatus.remove(ModuleStatus.TEST_MODE);
			testMode = IsTestMode();
			testModeChanged = (testMode != prevTestMode);
		}
		// Listeners hear only of changes, and are called outside lock.
		if (testModeChanged)
		{
			internalEventsListeners.ForEach(new Delegates.Action<IInternalCommunicatorEvents>()
			{
				@Override
				public void perform(@NonNull IInternalCommunicatorEvents delegate)
				{
					delegate.OnTestModeChanged(testMode);
				}
			});
		}
	}

	private void AddTestModeParametersToRequest(@NonNull JSONObject request)
	{
		// In test mode only, each refresh also carries external SDK versions and the player id.
		if (IsTestMode())
		{
			AddExternalSdkVersionsToRequest(request);
			AddPlayerIdToRequest(request);
		}
	}

	private void AddExternalSdkVersionsToRequest(@NonNull JSONObject request)
	{
		JSONObject versions = new JSONObject();
		// The properties-file version is read once and kept in firebaseAnalyticsVersion, with "-"
		// when it has no version entry.
		if (firebaseAnalyticsVersion == null)
			firebaseAnalyticsVersion = Utils.ReadPropertiesFile("firebase-analytics.properties").getProperty("version", "-");
		Utils.JSONPut(versions, "Firebase Analytics", firebaseAnalyticsVersion);
		String facebookVersion = "-";
		Class<?> facebookSdk = null;
		try
		{
			// The other SDK is looked up by reflection on every call. It reports "-" when its
			// class is absent, and "Unknown" when the class exists but its version getter fails or
			// returns null.
			facebookSdk = Class.forName("com.facebook.FacebookSdk");
		}
		catch (Exception ignored){ }
		if (facebookSdk != null)
		{
			facebookVersion = "Unknown";
			try
			{
				Method getSdkVersion = facebookSdk.getMethod("getSdkVersion");
				String result = (String) getSdkVersion.invoke(null);
				if (result != null)
					facebookVersion = result;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		Utils.JSONPut(versions, "Facebook", facebookVersion);
		Utils.JSONPut(request, "External SDK versions", versions);
	}

	private void AddPlayerIdToRequest(@NonNull JSONObject request)
	{
		String playerId = AdSystem.GetInstance().GetPlayerId();
		// A missing player id is sent as the text "null".
		Utils.JSONPut(request, "Player ID", playerId == null ? "null" : playerId);
	}

	// Filled on first use by AddExternalSdkVersionsToRequest.
	private String firebaseAnalyticsVersion = null;
}
