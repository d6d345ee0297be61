/*
 * Keeps a list of downloadable files and downloads them into a local "dlc" folder. Each file has a
 * name, an expected MD5 hash, a server sub-folder and a size. At construction the list is loaded
 * from SharedPreferences, or first copied there from a DLCs.json asset. Refresh later takes server
 * URLs from module data and, when the reported version differs, UpdateDLC fetches and swaps in a
 * new list. UpdateDlcFile and DlcFileUpToDate return an id at once and do their work in a task
 * pushed to the Communicator. Results reach the IDLC listener through callbacks added to the ad
 * system.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class DLC extends Module {
	@NonNull
	private static final String TAG = "AdSystem: DLC";

	/**
	 * One list entry, parsed from the JSON keys "h" (hash), "p" (sub-folder) and "s" (size).
	 */
	static private class DlcObject {
		/**
		 * Shared counter across all entries and never reset, so every list load gives its entries
		 * new ids.
		 */
		private static int nextId = 1;
		public int id;
		@NonNull
		public String crc;
		@NonNull
		public String subFolder;
		public int size;
		/**
		 * Set by the download loop and read by the failure callback after the loop ends.
		 */
		public EDlcError error;
		/**
		 * Written by CancelDlcUpdate on the caller's thread and read by the download task, hence
		 * volatile.
		 */
		public volatile boolean cancel;

		public DlcObject(@NonNull JSONObject obj) {
			id = nextId++;
			crc = obj.optString("h", "");
			// Always ends in "/", so server + subFolder + name forms the download URL; an empty
			// "p" gives just "/".
			subFolder = obj.optString("p", "") + "/";
			// Callers multiply this by 1000 wherever a byte count is needed.
			size	  = Utils.OptIntFormJson(obj, "s", 0);
			cancel	  = false;
		}
	}

	@Keep
	public enum EDlcError {
		/**
		 * Error cause is unknown.
		 */
		UNKNOWN(0),

		/**
		 * to download DLC file it is required to have the connection to Internet.
		 */
		NO_INTERNET_CONNECTION(1),

		/**
		 * not enough storage to download the DLC file.
		 */
		INSUFFICIENT_STORAGE_AVAILABLE(2);

		/**
		 * Stable code returned by asInt, independent of the declaration order.
		 */
		private final int value;

		private EDlcError(int value) {
			this.value = value;
		}

		public int asInt() {
			return value;
		}
	}

	// -----------------------------------------------------------
	// Interface
	// -----------------------------------------------------------
	@Keep
	public interface IDLC {
		void OnDlcFileUpdateStart(int id, @IntRange(from = 0) long totalBytes);
		void OnDlcFileUpdateProgress(int id, @IntRange(from = 0) long totalDownloaded, @IntRange(from = 0) long totalBytes);
		void OnDlcFileUpdateFailed(int id, @NonNull EDlcError errorCode);
        void OnDlcFileUpdateComplete(int id, @NonNull String fileName);
        void OnDlcFileUpdateCanceled(int id);
        void OnDlcFileUpdateUpToDate(int id);
		void OnDlcIsFileUpToDate(int id, boolean upToDate);
		void OnDlcListUpdated();
		void OnDlcListLoadedFromCache();
	}

	// -----------------------------------------------------------
	// Fields
	// -----------------------------------------------------------
	@Nullable
	final IDLC listener;
	/**
	 * Base URLs, each prefixed to an entry's sub-folder and name; set from the cache or by
	 * Refresh.
	 */
	@Nullable
	String[] servers = null;
	/**
	 * Version string of the current list; null when no usable cached list exists, and compared
	 * with the server's "DLCV" in Refresh.
	 */
	@Nullable
	String vCode = null;
	@NonNull
	volatile ConcurrentHashMap<String, DlcObject> dlcs = new ConcurrentHashMap<>();
	@NonNull
	ConcurrentHashMap<Integer, DlcObject> dlcsDownloading = new ConcurrentHashMap<>();

	@NonNull
	final Map<Integer, Object> parameters;

	// -----------------------------------------------------------
	// Construction/Destruction
	// -----------------------------------------------------------
	@Keep
	public DLC(@NonNull Communicator communicator, @Nullable IDLC listener, @NonNull Map<Integer, Object> parameters) {
		super(communicator, "DLC");
		this.listener = listener;
		this.parameters = parameters;

		// The asset fallback is accepted only if its DLCV is above the cached version: cached "5"
		// needs asset DLCV of at least 6, and with no cache any version passes. The reload adds
		// into the same map, replacing same-named entries.
		boolean success = LoadDlcListFromCache();
		if (SaveDlcListFallbackToCache(vCode == null ? 0 : Integer.parseInt(vCode) + 1) && LoadDlcListFromCache() || success) 
			success = true;

		PostInit();

		// The listener is told through an ad-system callback rather than called directly from the
		// constructor.
		if (success) {
			GetAdSystem().AddCallback(new Runnable() {
				@Override
				public void run() {
					if (listener != null)
						listener.OnDlcListLoadedFromCache();
				}
			});
		}
	}

	@Keep
	public int UpdateDlcFile(@NonNull final String dlcName, boolean force) {
		return UpdateDlcFile(dlcName, dlcName, force);
	}

	@Keep
	public int UpdateDlcFile(@NonNull final String dlcName, @NonNull final String dlcNewName, final boolean forceUpdate) {
		final DlcObject dlc = dlcs.get(dlcName);
		if (dlc == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.w(TAG, "No dlc with name " + dlcName);
			return -1;
		}
		dlcsDownloading.put(dlc.id, dlc);
		dlc.cancel = false;
		Communicator().PushTask(new Runnable() {
			@WorkerThread
			@Override
			public void run() {
				final String local = GetPathToDlcFolder() + dlcNewName;
				// Downloads when forced, when the local file is missing, or when its hash differs
				// from the listed one; otherwise only the up-to-date callback fires.
				if (forceUpdate || !FileExists(local) || GetFileHash(local).compareTo(dlc.crc) != 0) {
					Assert.assertNotNull(servers);
					String[] sources = new String[servers.length];
					for (int i = 0; i < servers.length; ++i) {
						// Server S, sub-folder "p/" and name N give the URL S + "p/" + N.
						sources[i] = servers[i] + dlc.subFolder + dlcName;
					}
					boolean success = false;
					File localFile = null;
					boolean fileExists = false;
					long offset = 0;
					try {
						// A ".tmp" left by an earlier attempt is resumed rather than restarted.
						localFile = new File(local + ".tmp");
						fileExists = localFile.exists();
					} catch (Exception ignored) {}
					if (fileExists)
						offset = localFile.length();

					boolean listenerNotified = false;

					// Only the bytes still missing must fit: size 500 with 200000 bytes already in
					// ".tmp" needs more than 300000 bytes free.
					if (EnoughSpaceForFile(dlc.size * 1000 - offset)) {

						for (String source : sources) {
							// Reset for each source, so the error reported on failure comes from
							// the last source tried.
							dlc.error = EDlcError.UNKNOWN;
							if (dlc.cancel)
								break;
							// Each source resumes from what the .tmp file holds now: an earlier
							// source may have added to it, or had it deleted for a bad hash.
							fileExists = localFile.exists();
							offset = localFile.length();
							try {
								URLConnection urlConnection = new URL(source).openConnection();
								urlConnection.setUseCaches(false);

								if (fileExists) {
									// Asks the server to continue from the bytes already on disk;
									// the output stream below opens in append mode in the same
									// case.
									urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
								}
								urlConnection.connect();

								// The start callback fires once per download, after the first
								// connection that succeeds.
								if (!listenerNotified) {
									listenerNotified = true;
									GetAdSystem().AddCallback(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.OnDlcFileUpdateStart(dlc.id, dlc.size * 1000);
										}
									});
								}

								// download the file
								InputStream input = new BufferedInputStream(urlConnection.getInputStream());
								OutputStream output = new FileOutputStream(local + ".tmp", fileExists);

								byte data[] = new byte[1024];
								long total = offset;
								int count;
								while (true) {
									// Cancel is checked after each read, so the chunk just read is
									// dropped without being written.
									if ((count = input.read(data)) == -1 || dlc.cancel)
										break;
									total += count;
									final long finalTotal = total;
									// One progress callback per chunk of up to 1024 bytes; the
									// total includes the resumed offset, so offset 200000 plus a
									// first 1024-byte read reports 201024.
									GetAdSystem().AddCallback(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.OnDlcFileUpdateProgress(dlc.id, finalTotal, dlc.size * 1000);
										}
									});
									// writing data to file
									try {
										output.write(data, 0, count);
									} catch (IOException e) {
										// A failed write is reported as lack of storage and ends
										// the attempt without trying other sources.
										dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
										if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
											Log.e(TAG, "Device does not have enough space to download dlc with id: " + dlc.id);
										}
										break;
									}
								}
								if (dlc.error == EDlcError.INSUFFICIENT_STORAGE_AVAILABLE) {
									// clean after yourself
									output.close();
									input.close();
									break;
								}
								// flushing output
								output.flush();
								// closing streams
								output.close();
								input.close();

								if (dlc.cancel)
									break;

								// The whole ".tmp" is hashed; on a match it replaces the old file,
								// otherwise it is deleted so the next source starts from zero.
								if (FileExists(local + ".tmp") && GetFileHash(local + ".tmp").compareTo(dlc.crc) == 0) {
									success = true;
									new File(local).delete();
									//noinspection ResultOfMethodCallIgnored
									new File(local + ".tmp").renameTo(new File(local));
									dlcsDownloading.remove(dlc.id);
									GetAdSystem().AddCallback(new Runnable() {
										@Override
										public void run() {
											if (listener != null)
												listener.OnDlcFileUpdateComplete(dlc.id, local);
										}
									});
									break;
								} else {
									new File(local + ".tmp").delete();
								}
							} catch (Exception e) {
								// Any failure while connecting or reading is recorded as no
								// connection and the next source is tried, with the partial ".tmp"
								// kept for resuming.
								dlc.error = EDlcError.NO_INTERNET_CONNECTION;
								if (Communicator().LogLevelEnabled(Parameters.ELogLevels.DETAILED))
									Log.e(TAG, "Download(" + dlcName + ") failed form source: " + source);
							}
						}
					} else {
						// No source is tried when space is short; the failure callback reports
						// this error.
						dlc.error = EDlcError.INSUFFICIENT_STORAGE_AVAILABLE;
					}
					// Cancel takes precedence over failure; a successful download already sent its
					// complete callback inside the loop.
					dlcsDownloading.remove(dlc.id);
					if (dlc.cancel) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.OnDlcFileUpdateCanceled(dlc.id);
							}
						});
					} else if (!success) {
						GetAdSystem().AddCallback(new Runnable() {
							@Override
							public void run() {
								if (listener != null)
									listener.OnDlcFileUpdateFailed(dlc.id, dlc.error);
							}
						});
					}
				} else {
					// The up-to-date path never checks the cancel flag.
					dlcsDownloading.remove(dlc.id);
					GetAdSystem().AddCallback(new Runnable() {
						@Override
						public void run() {
							if (listener != null)
								listener.OnDlcFileUpdateUpToDate(dlc.id);
						}
					});
				}
			}
		}, 0);

		// Returned before the task runs, so callbacks may arrive at any later time.
		return dlc.id;
	}

	@Keep
	public void CancelDlcUpdate(int dlcId) {
		// Only sets a flag: unknown or finished ids are ignored, and the task sends the canceled
		// callback when it next checks.
		DlcObject dlc = dlcsDownloading.get(dlcId);
		if (dlc != null)
			dlc.cancel = true;
	}

	@CheckResult
	@Keep
	public boolean DlcFileExists(@NonNull String dlcName) {
		// Checks the list only, not whether the file is on disk.
		return dlcs.containsKey(dlcName);
	}

	@Keep
	public int DlcFileUpToDate(@NonNull String dlcName) {
		return DlcFileUpToDate(dlcName, dlcName);
	}

	@Keep
	public int DlcFileUpToDate(@NonNull String dlcName, @NonNull final String customName) {
		final DlcObject dlc = dlcs.get(dlcName);
		if (dlc == null) {
			if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
				Log.w(TAG, "No dlc with name " + dlcName);
			return -1;
		}

		Communicator().PushTask(new Runnable() {
			@Override
			public void run() {
				final String local = GetPathToDlcFolder() + customName;
				final boolean upToDate = (FileExists(local) && GetFileHash(local).compareTo(dlc.crc) == 0);
				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.OnDlcIsFileUpToDate(dlc.id, upToDate);
					}
				});
			}
		}, 0);

		return dlc.id;
	}

	@CheckResult
	@Keep
	public int DlcFileSize(@NonNull String dlcName) {
		DlcObject dlc = dlcs.get(dlcName);
		// Returns the listed size, which callers scale by 1000 for bytes, or -1 for an unknown
		// name.
		return dlc != null ? dlc.size : -1;
	}

	@CheckResult
	@Keep
	@NonNull
	public String GetPathToDlcFolder() {
		// Uses the app's external "dlc" directory, falling back to internal storage when external
		// storage is unavailable; the path always ends in "/".
		File f = GetAdSystem().GetActivity().getExternalFilesDir("dlc");
		if (f == null) {
			f = new File(GetAdSystem().GetActivity().getFilesDir(), "dlc");
			f.mkdirs();
		}
		Assert.assertNotNull(f);
		return f.getAbsolutePath() + "/";
	}

	// -----------------------------------------------------------
	// Implementation
	// -----------------------------------------------------------
	void UpdateDLC() {
		// Asks the server for the list up to version DLC_MAX_VERSION in format "2"; a response is
		// used only when "dataResponce" is 1.
		JSONObject data = new JSONObject();
		Utils.JSONPut(data, "cm", "DLC");
		Integer vcode = (Integer) parameters.get(Parameters.EKey.DLC_MAX_VERSION);
		Utils.JSONPut(data, "vcode", Integer.toString(vcode));
		Utils.JSONPut(data, "format", "2");

		Connection().RequestStartWithListener(new Request.Data(data), new Request.Listener() {
			@Override
			protected void OnResponseValidated(@NonNull String response_data) {
				JSONObject result = Utils.JSONParse(response_data);
				if (result == null)
					return;

				if (Utils.OptIntFormJson(result, "dataResponce", 0) != 1)
					return;

				// Keeps the previous version when "DLCV" is absent; this happens even if no
				// "Files" object follows.
				vCode = result.optString("DLCV", vCode);

				JSONObject jsonObject = result.optJSONObject("Files");
				if (jsonObject == null)
					return;


				ConcurrentHashMap<String, DlcObject> newDlcs = new ConcurrentHashMap<>();
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					JSONObject item = jsonObject.optJSONObject(key);
					DlcObject dlcObject = new DlcObject(item);
					newDlcs.put(key, dlcObject);
				}
				// Replaced, not merged: downloads already running keep their own entry objects,
				// but new entries get new ids.
				dlcs = newDlcs;
				// Cached with DLC_MIN_VERSION as its minimum and the servers currently held.
				SaveDlcListToCache(jsonObject, vCode, Integer.toString((Integer)parameters.get(Parameters.EKey.DLC_MIN_VERSION)), servers);

				GetAdSystem().AddCallback(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.OnDlcListUpdated();
					}
				});
			}
		});
	}

	@CheckResult
	@Nullable
	private String GetDlcFromJson(@NonNull JSONObject data, @IntRange(from = 0) long index) {
		try {
			String httpData = data.getString("DLC" + index);
			return new String(Base64.decode(httpData));
		} catch (Base64DecoderException | JSONException e) {
			return null;
		}
	}

	/**
	 * Copies a list bundled as the DLCs.json asset into the cache. Its lines are joined without
	 * separators. It needs DLCV of at least minVersion, plus "min", "Files" and a "DLC" server
	 * array. Returns false when any is missing or the asset cannot be read. The servers it reads
	 * go only to the cache, not to the field.
	 */
	private boolean SaveDlcListFallbackToCache(int minVersion) {
		try {
			InputStream stream = GetAdSystem().GetActivity().getAssets().open("DLCs.json");
			if (stream == null) 
				return false;
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			reader.close();

			JSONObject result = new JSONObject(builder.toString());

			String vCode = result.optString("DLCV", null);

			if (vCode == null || minVersion > Integer.parseInt(vCode)) 
				return false;

			String vMin = result.optString("min", null);
			
			JSONObject objFiles = result.optJSONObject("Files");
			
			JSONArray objDLC = result.optJSONArray("DLC");

			String[] servers = null;

			if (objDLC != null) 
				servers = new String[objDLC.length()];
			
			if (objDLC != null) {
				for (int i = 0; i < objDLC.length(); i++) {
					servers[i] = objDLC.optString(i);
				}
			}
			if (objFiles != null && servers != null && vMin != null) {
				SaveDlcListToCache(objFiles, vCode, vMin, servers);
				return true;
			}
		} catch (IOException | JSONException ignored) {}
		return false;
	}
	/**
	 * With only servers given, as Refresh does, the list and versions in the cache are left
	 * unchanged. Servers are stored comma-joined, so a URL containing a comma would split on
	 * reload.
	 */
	void SaveDlcListToCache(@Nullable JSONObject files, @Nullable String vCode, @Nullable String vMin, @Nullable String[] servers) {
		StringBuilder sb = new StringBuilder();
		if (servers != null) {
			for (String server : servers) {
				sb.append(server).append(",");
			}
			if (sb.length() != 0)
				sb.setLength(sb.length() - 1);
		}

		// Serializes editor use between the constructor, network and Refresh threads; apply writes
		// in the background.
		synchronized (this) {
			SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			if (servers != null)
				editor.putString("DLCServersCache", sb.toString());
			if (files != null && vCode != null && vMin != null) {
				editor.putString("DLCVMinCache", vMin);
				editor.putString("DLCVCache", vCode);
				editor.putString("DLCCache", files.toString());
				// Stamping the app version with the list makes LoadDlcListFromCache discard a
				// list cached by another app version.
				editor.putString("DLCAppVersion", Device.APP_VERSION);
			}
			editor.apply();
		}
	}

	/**
	 * Rejects a cache stamped by another app version or one below DLC_MIN_VERSION; a missing
	 * minimum reads as -1. It also rejects one lacking the version, file list or servers. Entries
	 * are added into the current map, not a fresh one.
	 */
	boolean LoadDlcListFromCache() {
		try {
			SharedPreferences preferences = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
			String appVersion = preferences.getString("DLCAppVersion", "-1");
			if (!appVersion.equals(Device.APP_VERSION)) {
				vCode = null;
				return false;
			}
			int vMin = Integer.valueOf(preferences.getString("DLCVMinCache", "-1"));
			Integer min = (Integer) parameters.get(Parameters.EKey.DLC_MIN_VERSION);
			// A cached list older than the minimum version in parameter DLC_MIN_VERSION is not used.
			if (vMin < min)
				return false;
			// Set before the null checks, so a partly missing cache still leaves a version here.
			vCode = preferences.getString("DLCVCache", null);
			String files = preferences.getString("DLCCache", null);
			String servers_str = preferences.getString("DLCServersCache", null);
			if (vCode == null || files == null || servers_str == null)
				return false;
			servers = servers_str.split(",");

			JSONObject object = new JSONObject(files);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject item = object.optJSONObject(key);

				DlcObject dlcObject = new DlcObject(item);
				dlcs.put(key, dlcObject);
			}
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	// -----------------------------------------------------------
	// Static Implementation
	// -----------------------------------------------------------
	@CheckResult
	private static boolean FileExists(@NonNull String pathToFile) {
		try {
			File localFile = new File(pathToFile);
			return localFile.exists();
		} catch (Exception e) {
			return false;
		}
	}

	@CheckResult
	@NonNull
	private static String GetFileHash(@NonNull String pathToFile) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(pathToFile);
			try {
				is = new DigestInputStream(is, md);

                /* Read through file */
				byte[] bytes = new byte[2048];
				while (is.read(bytes) != -1);
			} finally {
				is.close();
			}
			byte[] digest = md.digest();
			return Utils.AsHex(digest);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	protected void Refresh(int id, @NonNull JSONObject data) {
		long index = 0;
		List<String> stringServers = new LinkedList<>();
		while (true) {
			String server = GetDlcFromJson(data, ++index);
			if (server == null)
				break;
			stringServers.add(server);
		}
		if (stringServers.size() != 0) {
			servers = stringServers.toArray(new String[stringServers.size()]);
			SaveDlcListToCache(null, null, null, servers);
		}

		// Compared as strings, so "5" and "05" count as different and trigger a fetch; an absent
		// "DLCV" reads as "0".
		String vCodeServer = data.optString("DLCV", "0");
		if (vCode != null && vCodeServer.compareTo(vCode) == 0)
			return;
		Communicator().PushTask(new Runnable() {
			@Override
			public void run() {
				UpdateDLC();
			}
		}, 0);
	}

	/**
	 * Measures free space on the volume holding the dlc folder; the check is strict, so exactly
	 * enough space fails.
	 */
	private boolean EnoughSpaceForFile(long bytesNecessary) {
		StatFs stat = new StatFs(GetPathToDlcFolder());

		long totalBytesAvailable;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			totalBytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
		} else {
			// Casting before the multiplication keeps the product from overflowing int on older
			// API levels.
			totalBytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		}
		return totalBytesAvailable > bytesNecessary;
	}
}
