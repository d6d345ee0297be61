/*
 * Connects an Android activity to native code through the native methods declared here, and
 * supplies device details, a preferences cache, file and text hashes, resumable downloads, JSON
 * POST requests, connectivity checks, a queue of push-notification actions and a delayed callback.
 * OnCreate has to run first: it stores the activity, registers the connectivity receiver and calls
 * the native Init, and most other methods log a warning and return a default until then.
 * Background work runs on a shared four-thread pool, and each result goes back through
 * RunOnMainThread, which uses the caller's RunnableHandler if one was given and the activity's UI
 * thread otherwise. OnDestroy clears the activity, and any callback that arrives after that is
 * dropped.
 */
package com.obvovel.gcs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Implemented on the native side. Init is called directly from OnCreate, and OnRunnable
     * directly from the PostRunnable callback. Every other callback is delivered through
     * RunOnMainThread.
     */
    public static native void Init();
    public static native void OnPushNotificationAction(byte[] message, String action, boolean local);
    public static native void OnRunnable();
    /**
     * The listener is the opaque value given to DownloadFile and is passed back unchanged. The id
     * is the index that DownloadFile returned.
     */
    public static native void OnFinish(long listener, int id);
    public static native void OnFail(long listener, int id, int error);
    public static native void OnRegisterProgress(long listener, int id, long progress, long size);
    /**
     * The request is the value given to PostRequest. The data is the response body as UTF-8 bytes,
     * and the hash is the response's Content-Hash header.
     */
    public static native void OnRequestSuccess(long request, byte[] data, String hash);
    public static native void OnRequestFail(long request, String data, int error);
    public static native void OnInternetConnectionCheck(boolean connected);
    /**
     * The id matches the value returned by GetFileHashAsync. The hash is empty when the file could
     * not be read.
     */
    public static native void OnCalculatedHash(int id, String hash);
    public static native void OnInternetDisconnected();
    public static native void OnInternetConnected();
    /**
     * When one is supplied, RunOnMainThread passes every callback to it instead of to the
     * activity's runOnUiThread, so the host chooses which thread runs them.
     */
    public interface RunnableHandler { void handle(Runnable runnable); }

    /**
     * The no-argument Handler binds to the Looper of the thread that first loads this class, and
     * it throws if that thread has none. The first use of Utils therefore has to happen on a
     * Looper thread, which is normally the main thread.
     */
    private static Handler handler = new Handler();
    /**
     * Holds the pending PostRunnable callback so that RemoveRunnable can cancel it. It is set back
     * to null when the callback runs or is removed.
     */
    private static Runnable runnable = null;

    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    private static RunnableHandler runnableHandler = null;

    /**
     * Gives the ids returned by GetFileHashAsync. It counts up 1, 2, 3 and never wraps.
     */
    private static int dlcCheckIndex = 0;
    /**
     * Gives the ids returned by DownloadFile. It cycles 1 through 999 and then 0, because of the
     * modulo in DownloadFile.
     */
    private static int downloadIndex = 0;
    /**
     * The download codes are passed to OnFail as the error, and the REQUEST_ codes are passed to
     * OnRequestFail. The two sets overlap at 0, which is told apart only by which callback carries
     * it.
     */
    private static int DLC_ERROR_NOT_ENOUGH_SPACE     = 0;
    private static int DLC_ERROR_NO_INTERNET_CONNECTION          = 1;
    private static int DLC_ERROR_TIMEOUT                         = 2;
    private static int DLC_ERROR_CANNOT_CONNECT                  = 3;
    private static int DLC_ERROR_UNRESOLVED_HOST                 = 4;
    private static int DLC_ERROR_UNKNOWN                         = 5;
    private static int REQUEST_ERROR_TIMEOUT                      = 8;
    private static int REQUEST_ERROR_NO_INTERNET_CONNECTION       = 9;
    private static int REQUEST_ERROR_CANNOT_CONNECT               = 10;
    private static int REQUEST_ERROR_UNRESOLVED_HOST              = 11;
    private static int REQUEST_ERROR_UNKNOWN                      = 0;

    /**
     * These timeouts are in milliseconds, 10 s to connect and 20 s between reads. DownloadFile and
     * PostRequest use them. CheckInternetConnection sets its own 5 s connect timeout instead.
     */
    private static int CONNECTION_CONNECT_TIMEOUT = 10000;
    private static int CONNECTION_READ_TIMEOUT = 20000;
    private static NetworkChangeReceiver networkChangeReceiver = null;
    /**
     * Holds the newest POST connection. Each PostRequest disconnects the previous one before
     * opening its own, and failure branches compare against this field to decide whether a failure
     * is still worth reporting.
     */
    private static HttpURLConnection prevConnection = null;

    /**
     * Used as the monitor of the synchronized blocks that read and replace prevConnection.
     */
    private static final ReentrantLock connectionLock = new ReentrantLock();

    /**
     * Hashing, downloads, POSTs and connectivity checks all share these four threads. A fifth task
     * waits in the queue until one of the four finishes.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(4);

    private static String TAG = "GCSUtils";

    /**
     * A repeat call is ignored while an activity is held, and after OnDestroy the method can run
     * again. The activity has to be stored before OnNewIntent, because OnNewIntent returns early
     * without it.
     */
    public static void OnCreate(@NonNull final Activity activity)
    {
        if (Utils.activity != null)
        {
            Log.w(TAG, "OnCreate already called.");
            return;
        }

        Utils.activity = activity;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkChangeReceiver = new NetworkChangeReceiver();
        activity.registerReceiver(networkChangeReceiver, intentFilter);

        Utils.Init();
        // The launch intent gets the same handling as a later one, so a notification that started
        // the app is queued too.
        OnNewIntent(Utils.activity.getIntent());
        NotificationManager _notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (_notificationManager != null)
        {
            // Notification channels exist only from API 26. The id, name and description come from
            // the application meta-data in the manifest. Any exception, such as a null meta-data
            // bundle, is only printed, and cancelAll still runs afterwards.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                try
                {
                    ApplicationInfo _app = Utils.activity.getPackageManager().getApplicationInfo
                            (Utils.activity.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle _metaData = _app.metaData;
                    String _notificationId = _metaData.getString("com.obvovel.gcs.notification_channel_id");
                    String _notificationName = _metaData.getString("com.obvovel.gcs.notification_channel_name");
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel _channel = new NotificationChannel(_notificationId, _notificationName, importance);
                    String _notificationDescription = _metaData.getString("com.obvovel.gcs.notification_channel_description");
                    _channel.setDescription(_notificationDescription);
                    _notificationManager.createNotificationChannel(_channel);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Removes every notification this app is showing whenever OnCreate gets past its
            // repeat-call check.
            _notificationManager.cancelAll();
        }
    }

    public static void OnCreate(@NonNull final Activity activity, @NonNull RunnableHandler runnableHandler)
    {
        // The handler is stored even when OnCreate then returns early as a repeat call, so this
        // overload can replace the handler on its own.
        Utils.runnableHandler = runnableHandler;
        OnCreate(activity);
    }

    /**
     * Reads the "notification" bundle extra. When both the intent action and the bundle's
     * "message" are present, it appends a {message, action} object to the JSON array saved under
     * NOTIFICATIONS, which CheckPushNotificationActions later replays to native code. Queued
     * entries carry no "local" key, so they replay with local set to false.
     */
    public static void OnNewIntent(@NonNull final Intent intent)
    {
        if (Utils.activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        Bundle _notification = intent.getBundleExtra("notification");
        if (_notification != null)
        {
            String _action = intent.getAction();
            String _message = _notification.getString("message");
            if (null != _action && null != _message)
            {
                // This is a named file taken from the application context. It is separate from the
                // activity preferences that SaveCache and LoadCache use.
                SharedPreferences _sp = Utils.activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
                String _data = _sp.getString("NOTIFICATIONS", "[]");
                JSONArray _notifications = null;
                try
                {
                    _notifications = new JSONArray(_data);
                }
                catch (Exception e)
                {
                    // When the stored text is not a valid array, the queue starts again from
                    // empty, and the older entries are lost once the new array is saved.
                    _notifications = new JSONArray();
                }

                try
                {
                    JSONObject _object = new JSONObject();
                    _object.put("message", _message);
                    _object.put("action", _action);
                    _notifications.put(_object);
                    SharedPreferences.Editor _editor = _sp.edit();
                    _editor.putString("NOTIFICATIONS", _notifications.toString());
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a following CheckPushNotificationActions call already sees the new entry.
                    _editor.apply();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // A missing "id" yields -1, and only ids of 0 or more are cancelled.
            int _id = _notification.getInt("id", -1);
            if (_id >= 0)
            {
                NotificationManager _notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                if (_notificationManager != null)
                {
                    _notificationManager.cancel(_id);
                }
            }
        }
    }

    /**
     * After this runs, methods that check the activity warn and return defaults, and
     * RunOnMainThread drops results from tasks that are still running. The pool and
     * runnableHandler are left as they are.
     */
    public static void OnDestroy()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That exception is printed here, and the cleanup below still runs.
            activity.unregisterReceiver(networkChangeReceiver);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        networkChangeReceiver = null;
        Utils.activity = null;
    }

    public static void SaveCache(@NonNull final String key, @NonNull final String value)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        // getPreferences uses a file named after the activity's class, so cached values belong to
        // that activity class.
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns an empty string for a missing key, or when there is no activity. A stored empty
     * value looks the same.
     */
    @NonNull
    public static String LoadCache(@NonNull final String key)
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    /**
     * Reads versionName from the package manager. A lookup failure or a missing activity both give
     * an empty string.
     */
    @NonNull
    public static String GetVersion()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns versionCode, or -1 when there is no activity or the lookup fails, so -1 marks a
     * build number that could not be read.
     */
    public static int GetBuild()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return -1;
        }

        try
        {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return pInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the device model name from Build.MODEL.
     */
    @NonNull
    public static String GetDeviceModel()
    {
        return Build.MODEL;
    }

    /**
     * Returns the user-visible release string, not the API level.
     */
    @NonNull
    public static String GetDeviceOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Prefers the country of the registered mobile network and upper-cases it, so "us" becomes
     * "US". With no network country, or on any exception such as a null activity, it falls back to
     * the default locale's country, which can itself be empty.
     */
    @NonNull
    public static String GetDeviceRegion()
    {
        try
        {
            TelephonyManager _telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (_telephonyManager != null)
            {
                String _networkCountryIso = _telephonyManager.getNetworkCountryIso();
                if (_networkCountryIso.length() > 0)
                {
                    return _networkCountryIso.toUpperCase();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return Locale.getDefault().getCountry().toUpperCase();
    }

    /**
     * Returns Settings.Secure.ANDROID_ID. Any exception, including the one a null activity causes,
     * gives an empty string.
     */
    @SuppressLint("HardwareIds")
    @NonNull
    public static String GetDeviceIdentifier()
    {
        try
        {
            return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }
    }

    @NonNull
    public static String GetDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The path is relative to GetPathToRootFolder, which ends with "/", so "dlc/a.pak" opens
     * "<root>/dlc/a.pak". The result is the MD5 of the file as 32 lowercase hex characters, or an
     * empty string if the file cannot be opened or read.
     */
    @NonNull
    public static String GetFileHash(@NonNull final String path)
    {
        String pathToRoot = GetPathToRootFolder();
        pathToRoot += path;
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(pathToRoot);
            final byte[] buffer = new byte[1024];
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // read returns -1 at end of stream, and that ends the loop. Only positive counts are
            // fed to the digest.
            while (numRead != -1)
            {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                {
                    digest.update(buffer, 0, numRead);
                }
            }
            byte[] hash = digest.digest();
            return ConvertHashToString(hash);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on both the success return and the failure path, so the stream is closed either
            // way.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Returns the id at once, counting 1, 2, 3 across calls. The same id comes back later with the
     * hash through OnCalculatedHash. The counter is bumped on the calling thread before the task
     * is queued, so the caller knows the id before any callback can arrive.
     */
    public static int GetFileHashAsync(@NonNull final String path)
    {
        ++dlcCheckIndex;
        final int index = dlcCheckIndex;
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                final String hash = GetFileHash(path);
                Utils.RunOnMainThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Utils.OnCalculatedHash(index, hash);
                    }
                });
            }
        });
        return index;
    }

    /**
     * Hashes the string's bytes in the platform default charset with SHA-1 and formats them as 40
     * lowercase hex characters through AsHex. If the algorithm is unavailable, it returns an empty
     * string.
     */
    @NonNull
    public static String GetDataHash(@NonNull final String data)
    {
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA1");
        }
        catch (NoSuchAlgorithmException e)
        {
            return "";
        }
        digest.update(data.getBytes());
        byte[] hash = digest.digest();
        return AsHex(hash);
    }

    /**
     * Returns the id at once and downloads on the pool. Data goes into "<root><_path>.tmp", which
     * is moved over the final path when complete. An existing .tmp is resumed. Progress reports
     * the running byte count against _totalSize exactly as the caller passed it. Success ends with
     * OnFinish and failure with OnFail.
     */
    public static int DownloadFile(final long _listener, @NonNull final String _url, @NonNull final String _path, @NonNull final String _player, final int _totalSize)
    {
        downloadIndex = (downloadIndex + 1) % 1000;
        final int index = downloadIndex;
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int attempt;
                // Counts down 3, 2, 1. Every branch returns except the SocketException catch, so
                // only socket errors lead to another attempt.
                for (attempt = 3; attempt > 0; --attempt)
                {
                    try
                    {
                        final String localPath = Utils.GetPathToRootFolder() + _path;

                        File outputFile = new File(localPath);
                        File parent = outputFile.getParentFile();
                        // Creates any missing directories above the target file. Directories that
                        // already exist do no harm.
                        parent.mkdirs();

                        long bytesDownloaded = 0L;
                        boolean resumeFile = false;
                        File tmpFile = null;
                        try
                        {
                            tmpFile = new File(localPath + ".tmp");
                            // The size of a leftover .tmp file becomes the resume offset. A
                            // 4096-byte .tmp, for example, sends "Range: bytes=4096-".
                            resumeFile = tmpFile.exists();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (resumeFile)
                        {
                            bytesDownloaded = tmpFile.length();
                        }

                        HttpURLConnection urlConnection = (HttpURLConnection) (new URL(_url).openConnection());
                        urlConnection.setUseCaches(false);
                        urlConnection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                        urlConnection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                        if (resumeFile)
                        {
                            // Ask the server for the rest of the file only; if it replies 200
                            // instead of 206, the whole body replaces the partial ".tmp" file.
                            urlConnection.setRequestProperty("Range", "bytes=" + bytesDownloaded + "-");
                        }
                        // Sends the caller's _player value as a custom Player header on every
                        // attempt.
                        urlConnection.setRequestProperty("Player", _player);
                        urlConnection.connect();
                        int responseCode = urlConnection.getResponseCode();
                        // Only 200 and 206 go on to the transfer. A 408 or 504 is reported as a
                        // timeout and any other status as unknown, and neither is retried.
                        if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL)
                        {
                            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                            {
                                Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                            }
                            else
                            {
                                Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            }
                            return;
                        }
                        if (responseCode == HttpURLConnection.HTTP_OK)
                        {
                            // Restarts the byte count so that progress reported after a full 200
                            // response begins at zero.
                            resumeFile = false;
                            bytesDownloaded = 0L;
                        }

                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        // Opens in append mode only for a 206 resume, so new bytes land after the
                        // ones already saved. Otherwise the file is truncated.
                        OutputStream outputStream = new FileOutputStream(localPath + ".tmp", resumeFile);

                        int count;
                        byte[] buffer = new byte[1024];
                        while ((count = inputStream.read(buffer)) != -1)
                        {
                            // The count is cumulative. Resuming from 4096 bytes, a first read of
                            // 1024 reports 5120. One callback is posted for every read, before
                            // that chunk is written.
                            bytesDownloaded += count;
                            final long finalBytesDownloaded = bytesDownloaded;
                            Utils.RunOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Utils.OnRegisterProgress(_listener, index, finalBytesDownloaded, _totalSize);
                                }
                            });
                            try
                            {
                                // Any write error is reported as not enough space, and then both
                                // streams are closed.
                                outputStream.write(buffer, 0, count);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_NOT_ENOUGH_SPACE);
                                outputStream.close();
                                inputStream.close();
                                return;
                            }
                        }
                        outputStream.flush();
                        outputStream.close();
                        inputStream.close();

                        // Removes any earlier copy at the final path and then moves the finished
                        // .tmp into place. With no .tmp left, the next download of the same path
                        // starts from byte zero.
                        new File(localPath).delete();
                        new File(localPath + ".tmp").renameTo(new File(localPath));

                        // Posted after the rename, so the file is at its final path by the time
                        // native code is told.
                        Utils.RunOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Utils.OnFinish(_listener, index);
                            }
                        });

                        return;
                    }
                    catch (UnknownHostException e0)
                    {
                        Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNRESOLVED_HOST);
                        return;
                    }
                    catch (SocketException e1)
                    {
                        // Connection dropped: wait a moment and try again
                        try
                        {
                            Thread.sleep(500);
                        }
                        catch (InterruptedException e2)
                        {
                            Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                            return;
                        }
                    }
                    catch (SocketTimeoutException e2)
                    {
                        Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_TIMEOUT);
                        return;
                    }
                    catch (IOException e3)
                    {
                        Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_CANNOT_CONNECT);
                        return;
                    }
                    catch (Exception e4)
                    {
                        Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                        return;
                    }
                }
                // The loop ends only after three socket errors have brought attempt down to zero.
                // Every other path has already returned.
                if (attempt <= 0)
                {
                    Utils.OnDLCDownloadFailed(_listener, index, DLC_ERROR_UNKNOWN);
                }
            }
        });

        return index;
    }

    /**
     * Chooses the code on the main thread at delivery time. If the receiver last saw no network,
     * every error becomes NO_INTERNET_CONNECTION. The flag starts true, so before any broadcast
     * the given code goes through unchanged.
     */
    private static void OnDLCDownloadFailed(final long _listener, final int _id, final int _errorCode)
    {
        RunOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                final int _error = NetworkChangeReceiver.connected ? _errorCode
                        : DLC_ERROR_NO_INTERNET_CONNECTION;
                OnFail(_listener, _id, _error);
            }
        });
    }

    /**
     * POSTs _data as JSON with _hash in a Content-Hash header. Success needs a 2xx body and a
     * Content-Hash response header, and delivers the body bytes with that header. Each new call
     * disconnects the previous request's connection. Failures of a superseded request are not
     * reported, because every failure branch first checks that this connection is still
     * prevConnection.
     */
    public static void PostRequest(final long _request, @NonNull final String _url, @NonNull final String _data, @NonNull final String _hash)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // attempt is decremented only in the SocketException catch. All other outcomes
                // leave the loop by returning.
                for (int attempt = 3; attempt > 0;)
                {
                    try
                    {
                        HttpURLConnection httpURLConnection;

                        // Disconnecting the old connection and recording the new one inside a
                        // single lock means prevConnection always names the newest request.
                        synchronized (connectionLock)
                        {
                            if (prevConnection != null)
                            {
                                prevConnection.disconnect();
                                prevConnection = null;
                            }
                            httpURLConnection = (HttpURLConnection) (new URL(_url).openConnection());
                            prevConnection = httpURLConnection;
                        }

                        // A length of 0 selects the default chunk size. The body is streamed
                        // without a Content-Length header.
                        httpURLConnection.setChunkedStreamingMode(0);
                        httpURLConnection.setConnectTimeout(CONNECTION_CONNECT_TIMEOUT);
                        httpURLConnection.setReadTimeout(CONNECTION_READ_TIMEOUT);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setRequestMethod("POST");
                        httpURLConnection.setRequestProperty("Content-Type", "application/json");
                        httpURLConnection.setRequestProperty("Content-Hash", _hash);

                        try
                        {
                            OutputStream outputStream = httpURLConnection.getOutputStream();
                            outputStream.write(_data.getBytes());

                            // A 504 is reported as "Gateway timeout" with the unknown code, and it
                            // is not retried.
                            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
                            {
                                // Reports only if no newer PostRequest has replaced this
                                // connection. If one has, the failure is silently discarded.
                                boolean same = false;
                                synchronized (connectionLock)
                                {
                                    if (prevConnection == httpURLConnection)
                                    {
                                        same = true;
                                    }
                                }
                                if (same)
                                {
                                    Utils.OnPostRequestFailed(_request, "Gateway timeout", REQUEST_ERROR_UNKNOWN);
                                }
                                httpURLConnection.disconnect();
                                return;
                            }

                            // For response codes of 400 or more, getInputStream throws an
                            // IOException, which lands in the "Cannot connect" branch below.
                            InputStream is = httpURLConnection.getInputStream();
                            // The body is decoded as UTF-8 here and encoded back to UTF-8 bytes
                            // for native code.
                            final String result = Utils.InputStreamToString(is);
                            final String contentHash = httpURLConnection.getHeaderField("Content-Hash");

                            is.close();

                            // A response without a Content-Hash header counts as a failure, and
                            // its body is dropped.
                            if (contentHash == null)
                            {
                                boolean same = false;
                                synchronized (connectionLock)
                                {
                                    if (prevConnection == httpURLConnection)
                                    {
                                        same = true;
                                    }
                                }
                                if (same)
                                {
                                    Utils.OnPostRequestFailed(_request, "Response hash not found", REQUEST_ERROR_UNKNOWN);
                                }
                                httpURLConnection.disconnect();
                                return;
                            }

                            Utils.RunOnMainThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Utils.OnRequestSuccess(_request, result.getBytes(StandardCharsets.UTF_8), contentHash);
                                }
                            });

                            httpURLConnection.disconnect();
                            return;
                        }
                        catch (UnknownHostException e0)
                        {
                            boolean same = false;
                            synchronized (connectionLock)
                            {
                                if (prevConnection == httpURLConnection)
                                {
                                    same = true;
                                }
                            }
                            if (same)
                            {
                                Utils.OnPostRequestFailed(_request, "Unknown host", REQUEST_ERROR_UNRESOLVED_HOST);
                            }
                            httpURLConnection.disconnect();
                            return;
                        }
                        catch (SocketException e1)
                        {
                            // Only socket errors are retried, up to 3 attempts in total with a 500
                            // ms pause between them, and the last is reported as Cannot connect;
                            // every other outcome returns at once. A request that a newer POST
                            // disconnected ends here, so its retry cannot disconnect the newer one.
                            synchronized (connectionLock)
                            {
                                if (prevConnection != httpURLConnection)
                                {
                                    return;
                                }
                            }
                            // Counts a socket error as one spent attempt. If the sleep is
                            // interrupted, the outer catch reports "Unknown error". The next
                            // iteration opens a fresh connection.
                            --attempt;
                            httpURLConnection.disconnect();
                            Thread.sleep(500);
                        }
                        catch (SocketTimeoutException e2)
                        {
                            boolean same = false;
                            synchronized (connectionLock)
                            {
                                if (prevConnection == httpURLConnection)
                                {
                                    same = true;
                                }
                            }
                            if (same)
                            {
                                Utils.OnPostRequestFailed(_request, "Socket timeout", REQUEST_ERROR_TIMEOUT);
                            }
                            httpURLConnection.disconnect();
                            return;
                        }
                        catch (IOException e3)
                        {

                            boolean same = false;
                            synchronized (connectionLock)
                            {
                                if (prevConnection == httpURLConnection)
                                {
                                    same = true;
                                }
                            }
                            if (same)
                            {
                                Utils.OnPostRequestFailed(_request, "Cannot connect", REQUEST_ERROR_CANNOT_CONNECT);
                            }
                            httpURLConnection.disconnect();
                            return;
                        }
                    }
                    catch (Exception e1)
                    {
                        Utils.OnPostRequestFailed(_request, "Unknown error", REQUEST_ERROR_UNKNOWN);
                        return;
                    }
                }
                Utils.OnPostRequestFailed(_request, "Cannot connect", REQUEST_ERROR_CANNOT_CONNECT);
            }
        });
    }

    /**
     * Works the same way as OnDLCDownloadFailed, but substitutes
     * REQUEST_ERROR_NO_INTERNET_CONNECTION when the receiver last saw no network. The message text
     * is passed through unchanged.
     */
    private static void OnPostRequestFailed(final long _request, final String _message, final int _errorCode)
    {
        RunOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                int _error = NetworkChangeReceiver.connected ? _errorCode : REQUEST_ERROR_NO_INTERNET_CONNECTION;
                OnRequestFail(_request, _message, _error);
            }
        });
    }

    /**
     * Free space on primary external storage is available blocks times block size. For example,
     * 1000 blocks of 4096 bytes gives 4,096,000 bytes.
     */
    public static long GetFreeSpaceOnDevice()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blocks = GetAvailableBlocks(stat);
        long bysize = GetBlocksSize(stat);
        return blocks * bysize;
    }

    /**
     * Milliseconds since boot, including deep sleep. Unlike wall-clock time, it does not jump when
     * the user changes the clock.
     */
    public static long GetUpTime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Uses the app's external files directory and falls back to internal storage when that is
     * unavailable. The trailing "/" lets callers append relative paths directly. Without an
     * activity it returns an empty string, so those paths are used exactly as given.
     */
    @NonNull
    public static String GetPathToRootFolder()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return "";
        }

        File filesDir = activity.getExternalFilesDir(null);
        if (filesDir == null)
        {
            filesDir = new File(activity.getFilesDir(), "");
        }

        final String path = filesDir.getAbsolutePath();
        return path + "/";
    }

    /**
     * Queries the active network at the moment of the call. NetworkChangeReceiver.connected, by
     * contrast, holds the state from the last broadcast.
     */
    public static boolean IsConnectedToInternet()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return false;
        }

        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null)
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected();
        }

        return connected;
    }

    /**
     * Schedules OnRunnable after delay milliseconds on the Looper that the handler is bound to.
     * OnRunnable is called directly and bypasses runnableHandler. A second call before the first
     * fires replaces the stored reference, so RemoveRunnable then cancels only the newer one.
     */
    public static void PostRunnable(int delay)
    {
        if (Utils.activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Clears the reference before calling native code, so OnRunnable can call
                // PostRunnable again without its new callback being cleared.
                runnable = null;
                OnRunnable();
            }
        };
        handler.postDelayed(runnable, delay);
    }

    /**
     * Does nothing when no callback is pending.
     */
    public static void RemoveRunnable()
    {
        if (runnable != null)
        {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Tries the first size entries in order on the pool and reports true after the first 200
     * response. Errors and other statuses move on to the next host, and false is reported when
     * none succeed. If size exceeds the array, the extra iterations throw inside the try and are
     * skipped.
     */
    public static void CheckInternetConnection(@NonNull final String[] hosts, final int size)
    {
        executorService.execute(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < size; i++)
                {
                    try
                    {
                        HttpURLConnection urlc = (HttpURLConnection) (new URL(hosts[i]).openConnection());
                        urlc.setRequestProperty("User-Agent", "Test");
                        urlc.setRequestProperty("Connection", "close");
                        urlc.setConnectTimeout(5000);
                        urlc.connect();
                        if (urlc.getResponseCode() == 200)
                        {
                            Utils.RunOnMainThread(new Runnable()
                            {
                                public void run()
                                {
                                    OnInternetConnectionCheck(true);
                                }
                            });
                            return;
                        }
                        urlc.disconnect();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        OnInternetConnectionCheck(false);
                    }
                });
            }
        });
    }

    /**
     * Replays the queue that OnNewIntent filled, calling OnPushNotificationAction for each entry
     * on the main thread. "local" defaults to false. If the stored text does not parse, nothing is
     * delivered and the queue is left as it is.
     */
    public static void CheckPushNotificationActions()
    {
        if (activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        final SharedPreferences _sp = activity.getApplicationContext().getSharedPreferences("GCS::SHARED", Context.MODE_PRIVATE);
        String _data = _sp.getString("NOTIFICATIONS", "[]");
        try
        {
            // The array is parsed now, on the calling thread. The dispatch below works from this
            // snapshot when it runs later.
            final JSONArray _notifications = new JSONArray(_data);
            RunOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    for (int i = 0; i < _notifications.length(); ++i)
                    {
                        JSONObject _notification = null;
                        try
                        {
                            _notification = _notifications.getJSONObject(i);
                        }
                        catch (JSONException e0)
                        {
                            e0.printStackTrace();
                        }
                        if (_notification != null)
                        {
                            try
                            {
                                final String _message = _notification.getString("message");
                                final String _action = _notification.getString("action");
                                final boolean _local = _notification.optBoolean("local", false);
                                OnPushNotificationAction(_message.getBytes(StandardCharsets.UTF_8), _action, _local);
                            }
                            catch (JSONException e1)
                            {
                                e1.printStackTrace();
                            }

                            // The saved queue is reset to an empty array after each object entry,
                            // including one whose fields were missing. An empty queue never
                            // reaches this write.
                            SharedPreferences.Editor _editor = _sp.edit();
                            _editor.putString("NOTIFICATIONS", "[]");
                            _editor.apply();
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The long-returning StatFs getters exist from API 18. Older releases fall back to the int
     * versions.
     */
    private static long GetAvailableBlocks(StatFs statFs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return statFs.getAvailableBlocksLong();
        }
        else
        {
            return statFs.getAvailableBlocks();
        }
    }

    private static long GetBlocksSize(StatFs statFs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return statFs.getBlockSizeLong();
        }
        else
        {
            return statFs.getBlockSize();
        }
    }

    /**
     * Drops the runnable with a warning when there is no activity, so results that finish after
     * OnDestroy are never delivered. Without a handler, runOnUiThread runs the runnable at once
     * when already on the UI thread and posts it otherwise.
     */
    private static void RunOnMainThread(@NonNull final Runnable runnable)
    {
        if (Utils.activity == null)
        {
            Log.w(TAG, "Must call com.obvovel.gcs.Utils.OnCreate(this); in OnCreate activity method first.");
            return;
        }

        if (Utils.runnableHandler != null)
        {
            Utils.runnableHandler.handle(runnable);
        }
        else
        {
            Utils.activity.runOnUiThread(runnable);
        }
    }

    @NonNull
    private static String ConvertHashToString(@NonNull final byte[] hash)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : hash)
        {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte 0x05
            // becomes "105" and then "05". Byte -1 becomes 0x1ff, "1ff" and then "ff".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream into memory in 512-character chunks. Closing the stream is left to
     * the caller.
     */
    @NonNull
    private static String InputStreamToString(@NonNull final InputStream is) throws IOException
    {
        final InputStreamReader isReader = new InputStreamReader(is, "UTF-8");
        final StringWriter stringWriter = new StringWriter();
        final int BUFFER_SIZE = 512;
        char[] buffer = new char[BUFFER_SIZE];
        int read;
        while ((read = isReader.read(buffer)) != -1)
        {
            stringWriter.write(buffer, 0, read);
        }
        return stringWriter.toString();
    }

    /**
     * Writes the high nibble and then the low nibble of each byte, because the do-while runs
     * twice. For example, 0xA3 becomes "a3".
     */
    @NonNull
    private static String convertToHex(@NonNull final byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        for (byte aData : data)
        {
            int halfByte = (aData >>> 4) & 0x0F;
            int twoHalfs = 0;
            do
            {
                if ((0 <= halfByte) && (halfByte <= 9))
                    buf.append((char) ('0' + halfByte));
                else
                    buf.append((char) ('a' + (halfByte - 10)));
                halfByte = aData & 0x0F;
            } while (twoHalfs++ < 1);
        }
        return buf.toString();
    }

    private static String AsHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            int _byte = b & 0xFF;
            // Pads values below 0x10 with a leading zero, so 0x0A becomes "0a" and 0xFF becomes
            // "ff". That keeps two characters per byte.
            if (_byte < 0x10)
                sb.append("0");
            sb.append(Long.toString(_byte, 16));
        }
        return sb.toString();
    }

    /**
     * Registered by OnCreate. On every connectivity broadcast it refreshes the shared connected
     * flag and forwards either OnInternetConnected or OnInternetDisconnected through
     * RunOnMainThread.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver
    {
        /**
         * Read by the two failure helpers to replace error codes. Its starting value of true lets
         * codes through before the first broadcast arrives.
         */
        public static boolean connected = true;
        public void onReceive(final Context context, final Intent intent)
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;

            connected = activeNetwork != null && activeNetwork.isConnected();
            if (connected)
            {
                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        Utils.OnInternetConnected();
                    }
                });
            }
            else
            {
                Utils.RunOnMainThread(new Runnable()
                {
                    public void run()
                    {
                        Utils.OnInternetDisconnected();
                    }
                });
            }
        }
    }
}
