/*
 * Keeps a list of game ads for an offerwall, fetched from a server and backed by an on-disk cache
 * holding each ad's data and icon. Refresh, start and language-change requests are wrapped as
 * Tasks and queued. Tasks run one at a time from the Communicator thread, and a newer queued task
 * makes the running one stop at its next cancel check. A refresh asks the server for the ad list
 * and downloads data and icons into per-app, per-language folders for any ad whose folder is
 * incomplete. It then validates each folder and swaps the result into currentAds on the UI thread
 * before notifying the listener. When the server call or its parsing fails, the last saved
 * response is replayed from disk without downloading anything.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.IntDef;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ObvovelOfferwall extends Module {
    /**
     * One validated ad as filled by LoadAd; texturePath points at an icon file inside the ad's
     * cache folder, and textureType tells how that file is encoded.
     */
    @Keep
    public static class GameAd {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value={TEXTURE_TYPE_UNKNOWN, TEXTURE_TYPE_JPEG, TEXTURE_TYPE_PNG})
        public @interface TextureType {
        }

        /**
         * Returned by GetTextureType for any extension other than png or jpg; LoadAd and UpdateAd
         * reject ads of this type.
         */
        public static final int TEXTURE_TYPE_UNKNOWN    = 0;
        public static final int TEXTURE_TYPE_JPEG    = 1;
        public static final int TEXTURE_TYPE_PNG    = 2;

        public @Nullable
        String gameTitle        = null;
        public @Nullable String gameDescription  = null;
        public @Nullable URL link               = null;
        public @Nullable String texturePath     = null;

        public @TextureType int textureType   = TEXTURE_TYPE_UNKNOWN;
    }

    /**
     * Callbacks are posted through GetAdSystem().AddCallback; OnObvovelOfferwallLoaded also fires
     * with 0 when a language change empties a list that held ads.
     */
    @Keep
    public interface IObvovelOfferwall {
        void OnObvovelOfferwallLoaded   (int appsCount);
        void OnObvovelOfferwallLoadFailed();
    }

    private static final @NonNull String TAG    = "AdSystem: NO";

    private final @NonNull Session.Listener sessionListener  = new Session.Listener()
    {

    };

    private final @NonNull Session              session;
    final @Nullable IObvovelOfferwall      listener;
    /**
     * Source of the market ID sent with each ad-list request and with test-mode refresh queries.
     */
    private final @NonNull Map<Integer, Object>  parameters;

    /**
     * Guarded by its own monitor, which also guards started and language; it is cleared and
     * refilled inside one synchronized block, so readers never see a half-built list.
     */
    private final @NonNull ArrayList<GameAd>    currentAds  = new ArrayList<>();

    /**
     * Pending tasks paired with their tokens; every read and write of the tokens also locks on
     * this object.
     */
    private final @NonNull Queue<Pair<Task, Integer>> taskQueue  = new ConcurrentLinkedQueue<>();
    /**
     * Set when the first Start task runs rather than when Start is called; until then
     * OnLanguageChanged only records the language.
     */
    private boolean started         = false;
    /**
     * Part of every cache folder path, so each language keeps its own copies of ad data and icons.
     */
    private @NonNull String language= "en";
    /**
     * Token of the newest task ever queued; AddTask increments it.
     */
    private int targetToken         = 0;
    /**
     * Token of the task now running, or 0 once the queue has drained; IsTaskCanceled compares it
     * with targetToken.
     */
    private int currentToken        = 0;

    @Keep
    @UiThread
    public ObvovelOfferwall(final @NonNull Communicator communicator, final @Nullable IObvovelOfferwall listener, final @NonNull Map<Integer, Object> parameters)
    {
        super(communicator, "ObvovelOfferwall");

        this.listener   = listener;
        this.parameters = parameters;

        session         = OpenSession();
        session.SetListener(sessionListener);

        PostInit();
    }

    /**
     * Returns null for any index at or past the current size, which includes the period when a
     * language change has emptied the list.
     */
    @CheckResult
    @AnyThread
    @Keep
    public @Nullable GameAd GetAdByIndex(final int index)
    {
        synchronized (currentAds)
        {
            if (currentAds.size() <= index)
                return(null);

            return(currentAds.get(index));
        }
    }

    @CheckResult
    @AnyThread
    @Keep
    public int GetAdCount()
    {
        synchronized (currentAds)
        {
            return(currentAds.size());
        }
    }

    /**
     * Queues a refresh to run on a Communicator worker; queuing it cancels any task that is still
     * running.
     */
    @AnyThread
    @Keep
    public void RefreshAdsList()
    {
        AddTask(new Task()
        {
            @Override
            public void run(final @NonNull Runnable onFinish)
            {
                Communicator().PushTask(new Runnable()
                {
                    @WorkerThread
                    @Override
                    public void run()
                    {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }

    /**
     * Every implementation must call onFinish on every path, because NextTask is reached only
     * through it; a missing call leaves currentToken set and blocks all later tasks.
     */
    private interface Task
    {
        /**
         * <p>Will be executed on Communicator thread</p>
         * @param onFinish - should be called when task finished work.
         */
        @AnyThread
        void run(final @NonNull Runnable onFinish);
    }

    /**
     * Tries the network first. When RefreshAds returns false, the saved response is loaded with
     * checkCache false, so only ads whose folders are already complete appear; with no saved
     * response the parse fails and the task just finishes.
     */
    @WorkerThread
    private void RefreshAdsListSync(final @NonNull Runnable onFinish)
    {
        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }

        // True means RefreshAds has already taken charge of onFinish; false falls through to the
        // saved copy.
        if (RefreshAds(onFinish))
            return;

        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }

        final SharedPreferences sp         = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE);
        try
        {
            final JSONArray ads                = new JSONArray(sp.getString("AdSystemObvovelOfferwallResponse", ""));
            LoadAds(ads, false, onFinish);
        }
        catch (final JSONException e)
        {
            onFinish.run();
        }
    }

    /**
     * Returns true when it has taken charge of onFinish, either because the task was canceled or
     * because the response parsed and LoadAds ran. Returns false after posting
     * OnObvovelOfferwallLoadFailed, leaving onFinish to the caller.
     */
    @WorkerThread
    private boolean RefreshAds(final @NonNull Runnable onFinish)
    {
        if (IsTaskCanceled())
        {
            onFinish.run();
            return(true);
        }

        final JSONObject request    = new JSONObject();
        //noinspection ConstantConditions
        Utils.JSONPut(request, "cm",      "appsWall");
        //noinspection ConstantConditions
        Utils.JSONPut(request, "market",  parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));

        // Blocking call on this worker thread; a null result is treated as a damaged response.
        final String response         = Connection().SyncRequest(new Request.Data(request));

        if (IsTaskCanceled())
        {
            onFinish.run();
            return(true);
        }

        if (null == response)
        {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                android.util.Log.d(TAG, "Damaged response received!");

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });

            return(false);
        }

        try
        {
            final JSONArray ads        = new JSONArray(response);
            LoadAds(ads, true, onFinish);
        }
        catch (JSONException e)
        {
            if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                android.util.Log.d(TAG, "Error parsing json data: " + e.getMessage());

            GetAdSystem().AddCallback(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != listener)
                        listener.OnObvovelOfferwallLoadFailed();
                }
            });

            return(false);
        }

        // The response is saved only after it has parsed as a JSON array, so the fallback in
        // RefreshAdsListSync replays the last list that parsed.
        synchronized (currentAds)
        {
            final SharedPreferences.Editor editor = GetAdSystem().GetActivity().getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString("AdSystemObvovelOfferwallResponse", response);
            editor.apply();

            return (true);
        }
    }

    /**
     * @param ads        - ads description list.
     * @param checkCache - download missing ad data into the cache first.
     * @param onFinish   - called when loading is finished or canceled.
     */
    @WorkerThread
    private void LoadAds(final @NonNull JSONArray ads, final boolean checkCache, final @NonNull Runnable onFinish)
    {
        // Cancellation is checked before the list, before each ad and again on the UI thread, so a
        // stale run never replaces currentAds once a newer task has been queued.
        if (IsTaskCanceled())
        {
            onFinish.run();
            return;
        }

        final int count = ads.length();
        final ArrayList<GameAd> newAds  = new ArrayList<>(count);

        for (int i = 0; i < count; i++)
        {
            if (IsTaskCanceled())
            {
                onFinish.run();
                return;
            }

            final JSONObject ad         = ads.optJSONObject(i);

            // An entry that is not an object ends the whole load without a listener callback and
            // leaves currentAds unchanged.
            if (null == ad)
            {
                onFinish.run();
                return;     // not threated as damaged package
            }

            final GameAd gameAd = new GameAd();

            // With checkCache, the ad's files are first fetched or confirmed; LoadAd then
            // validates the folder and drops any ad it cannot fully read.
            if (!checkCache || UpdateAd(ad))
                if (LoadAd(ad, gameAd))
                    newAds.add(gameAd);
        }

        // The swap and the notification run on the UI thread, and onFinish is called only after
        // them, so the next task starts only once the listener has seen the result.
        GetAdSystem().AddCallback(new Runnable()
        {
            @UiThread
            @Override
            public void run()
            {
                if (IsTaskCanceled())
                {
                    onFinish.run();
                    return;
                }

                int adsCount = -1;

                synchronized (currentAds)
                {
                    currentAds.clear();

                    //noinspection ConstantConditions
                    for (final GameAd ad : newAds)
                        currentAds.add(ad);

                    adsCount = currentAds.size();
                }

                //noinspection ConstantConditions
                if (null != listener)
                    listener.OnObvovelOfferwallLoaded(adsCount);

                onFinish.run();
            }
        });
    }

    /**
     * @param ad        - expired and damaged ads should be deleted at this step
     * @param gameAd    - parse result
     */
    @WorkerThread
    /*package*/ boolean LoadAd(final @NonNull JSONObject ad, final @NonNull GameAd gameAd)
    {
        // Rejects the ad and deletes its folder on any gap: no readable cache.json, no marker
        // named after its h value, no icon file, an icon type other than png or jpg, or a Link
        // that is not a valid URL. AppID 0 returns false without touching disk.
        final int appId = Utils.OptIntFormJson(ad, "AppID", 0);

        if (0 == appId)
            return(false);

        final String folder;

        synchronized (currentAds)
        {
            // Example: AppID 42 with language en gives <cache dir>/ObvovelOfferwall/42/en/.
            // language is read under the currentAds lock because OnLanguageChanged writes it from
            // another thread.
            folder = new File(getCacheDir(), appId + "/" + language) + "/";
        }

        final JSONObject cache = ParseJSONData(folder, "cache.json");

        if (null == cache)
        {
            DeleteRecursive(new File(folder));
            return(false);
        }

        // The marker is an empty file named <h>.hash that UpdateAd created from the same h value
        // now read back from cache.json.
        final String hashFile = folder + cache.optString("h", "") + ".hash";

        if (!new File(hashFile).exists())
        {
            DeleteRecursive(new File(folder));
            return(false);
        }

        final String textureName    = GetTextureName(cache.optString("Icon", ""));

        if (!new File(folder + textureName).exists())
        {
            DeleteRecursive(new File(folder));
            return(false);
        }

        final int textureType         = GetTextureType(textureName);

        if (GameAd.TEXTURE_TYPE_UNKNOWN == textureType)
        {
            DeleteRecursive(new File(folder));
            return(false);
        }

        gameAd.textureType      = textureType;
        gameAd.texturePath      = folder + textureName;
        gameAd.gameTitle        = cache.optString("Name", "");
        gameAd.gameDescription  = cache.optString("Desc", "");

        try
        {
            gameAd.link             = new URL(cache.optString("Link", ""));
        }
        catch (MalformedURLException e)
        {
            gameAd.link             = null;
        }

        if (null != gameAd.link)
        {
            return (true);
        }

        DeleteRecursive(new File(folder));
        return(false);
    }

    /**
     * @param ad    - game data from server
     */
    @WorkerThread
    private boolean UpdateAd(final @NonNull JSONObject ad)
    {
        // Example: an Icon ending in /img/icon.PNG gives textureName icon.PNG and type PNG, since
        // the extension compare ignores case; an icon ending in .jpeg is unknown and the ad is
        // skipped.
        final int appId       = Utils.OptIntFormJson(ad, "AppID", 0);
        final String textureURL = ad.optString("Icon", "");
        final String textureName = GetTextureName(textureURL);
        final int textureType   = GetTextureType(textureName);

        if ((0 == appId) || (GameAd.TEXTURE_TYPE_UNKNOWN == textureType))
            return(false);

        final String folder;

        synchronized (currentAds)
        {
            folder = new File(getCacheDir(), appId + "/" + language) + "/";
        }

        final String hashFile   = folder + ad.optString("h", "") + ".hash";
        final String textureFile = folder + textureName;
        final String cacheFile  = folder + "cache.json";

        // All three files present means the folder already holds this ad for the current h value;
        // a new h from the server names a different marker, so the folder is rebuilt.
        if ((new File(hashFile).exists()) && (new File(textureFile).exists())
                && (new File(cacheFile).exists()))
            return(true);

        // The folder is cleared first so that mkdirs creates it fresh and no older files remain;
        // each later step runs only while success still holds.
        DeleteRecursive(new File(folder));
        boolean success = false;

        if (new File(folder).mkdirs())
            try
            {
                if (new File(hashFile).createNewFile())
                    success = true;
            }
            catch (IOException ignored)
            {
            }

        if (success)
            try
            {
                final FileOutputStream  cacheFOS    = new FileOutputStream(cacheFile);
                // The whole server object is stored so that LoadAd can later read Name, Desc,
                // Link, Icon and h from it without the network.
                cacheFOS.write(ad.toString().getBytes(Charset.forName("UTF-8")));
                cacheFOS.close();
            }
            catch (IOException ignored)
            {
                success = false;
            }

        if (success)
            try
            {
                final HttpURLConnection connection;

                URL url = new URL(textureURL);
                connection = (HttpURLConnection) url.openConnection();

                connection.setDoInput(true);
                connection.connect();

                // The downloaded image is decoded and re-encoded in the format its file name's
                // extension names, so the stored bytes match what GetTextureType reports for that
                // name.
                final Bitmap                 icon       = BitmapFactory.decodeStream(connection.getInputStream());
                final ByteArrayOutputStream  byteStream = new ByteArrayOutputStream();

                //noinspection ConstantConditions
                icon.compress(textureType == GameAd.TEXTURE_TYPE_JPEG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                        100 /*ignored for PNG*/, byteStream);

                final byte[ ]                data    = byteStream.toByteArray();
                final FileOutputStream  adIcon = new FileOutputStream(textureFile);

                adIcon.write(data);
                adIcon.close();
            }
            catch (final Exception ignored)
            {
                // Any failure here, including a null bitmap from a stream that cannot be decoded,
                // clears success.
                success = false;
            }

        if (!success)
        {
            // Removes the partly written folder so that no marker or cache file survives without
            // its icon.
            DeleteRecursive(new File(folder));
            return(false);
        }

        return(true);
    }

    /**
     * @param dataURL   - file url
     * @return          - values from ad type constants
     */
    @CheckResult
    /*package*/ int GetTextureType(final @NonNull String dataURL)
    {
        // Takes the text after the last dot, or the whole string when there is none; only png and
        // jpg match, in any letter case.
        final String type = dataURL.substring(dataURL.lastIndexOf('.') + 1);

        if (type.compareToIgnoreCase("png") == 0)
            return(GameAd.TEXTURE_TYPE_PNG);

        if (type.compareToIgnoreCase("jpg") == 0)
            return(GameAd.TEXTURE_TYPE_JPEG);

        return(GameAd.TEXTURE_TYPE_UNKNOWN);
    }

    @CheckResult
    /*package*/ @NonNull String GetTextureName(final @NonNull String dataURL)
    {
        // Text after the last slash, or the whole string when there is none; an empty Icon gives
        // an empty name.
        return(dataURL.substring(dataURL.lastIndexOf('/') + 1));
    }

    /**
     * Children are deleted before their directory because File.delete does not remove a non-empty
     * directory; delete results are ignored.
     */
    private void DeleteRecursive(final @NonNull File file)
    {
        if (file.isDirectory())
            for (final File child : file.listFiles())
                DeleteRecursive(child);

        file.delete();
    }

    /**
     * Returns null on any read or parse failure, which LoadAd treats like a missing cache and
     * deletes the folder.
     */
    @CheckResult
    private static @Nullable JSONObject ParseJSONData(final @NonNull String path, final @NonNull String fileName)
    {
        final JSONObject out;

        try
        {
            final FileInputStream   in      = new FileInputStream(path + fileName);
            final byte[]                data    = new byte[in.available()];
            in.read(data);
            in.close();
            out             = new JSONObject(new String(data, "UTF-8"));
        }
        catch (final IOException e)
        {
            return(null);
        }
        catch (final JSONException e)
        {
            return(null);
        }

        return(out);
    }

    /**
     * Each new task gets a larger token, which at once marks any running task as canceled. The
     * NextTask(0) call starts the queue only when it is idle, that is when currentToken is 0.
     */
    @AnyThread
    private void AddTask(final @NonNull Task task)
    {
        final int token;

        synchronized (taskQueue)
        {
            token           = ++targetToken;
            final Pair<Task, Integer>   data    = new Pair<>(task, token);

            taskQueue.add(data);
        }

        NextTask(0);
    }

    /**
     * Runs the next task only when lastToken matches the running token, so the chain continues
     * only from the task that just finished. Example: A runs as token 1 and B is added as token 2;
     * A sees 1 != 2, finishes, and calls NextTask(1), which polls B and sets currentToken to 2.
     */
    private void NextTask(final int lastToken)
    {
        Communicator().PushTask(new Runnable()
        {
            @Override
            public void run()
            {
                final Pair<Task, Integer>   data;
                final int myToken;

                synchronized (taskQueue)
                {
                    if (lastToken != currentToken)
                        return;

                    data            = taskQueue.poll();

                    if (null == data)
                    {
                        // Resetting to 0 lets the NextTask(0) call made by the next AddTask start
                        // the queue again.
                        currentToken = 0;
                        return;
                    }

                    myToken         = data.second;
                    currentToken    = myToken;
                }

                //noinspection ConstantConditions
                data.first.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NextTask(myToken);
                    }
                });
            }
        }, 0);
    }

    /**
     * True whenever a task has been queued after the running one, because targetToken has then
     * moved past currentToken.
     */
    @CheckResult
    private boolean IsTaskCanceled()
    {
        synchronized (taskQueue)
        {
            return(currentToken != targetToken);
        }
    }

    @UiThread
    @Override
    protected void Start()
    {
        // started is set inside the task rather than before it, so a language change handled
        // before this task runs only records the language.
        AddTask(new Task()
        {
            @Override
            public void run(final @NonNull Runnable onFinish)
            {
                synchronized (currentAds)
                {
                    started = true;
                }

                Communicator().PushTask(new Runnable()
                {
                    @WorkerThread
                    @Override
                    public void run()
                    {
                        RefreshAdsListSync(onFinish);
                    }
                }, 0);
            }
        });
    }

    /**
     * Before start, only the field changes. After start, the task stores the language on the
     * Communicator thread and empties the list on the UI thread, sending 0 to the listener if the
     * list held ads. It then refreshes from the new language's folders.
     */
    @UiThread
    @Override
    protected void OnLanguageChanged(final @NonNull String lang)
    {
        synchronized (currentAds)
        {
            if (!started)
            {
                language = lang;
                return;
            }
        }

        AddTask(new Task()
        {
            @Override
            public void run(final @NonNull Runnable onFinish)
            {
                Communicator().PushTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (currentAds)
                        {
                            language = lang;
                        }

                        if (IsTaskCanceled())
                        {
                            onFinish.run();
                            return;
                        }

                        GetAdSystem().AddCallback(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (IsTaskCanceled())
                                {
                                    onFinish.run();
                                    return;
                                }

                                final boolean clearList;

                                synchronized (currentAds)
                                {
                                    clearList = currentAds.size() != 0;
                                    currentAds.clear();
                                }

                                if (clearList)
                                    if (null != listener)
                                        listener.OnObvovelOfferwallLoaded(0);

                                Communicator().PushTask(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        RefreshAdsListSync(onFinish);
                                    }
                                }, 0);
                            }
                        });
                    }
                }, 0);
            }
        });
    }

    @AnyThread
    @Override
    protected @NonNull JSONObject BuildRefreshQuery(final int id, final @NonNull JSONObject request, final boolean testMode)
    {
        // Only in test mode, adds the market ID as "Market ID" under providers and then Obvovel,
        // reusing any provider objects already in the request; otherwise the request is returned
        // unchanged.
        if (testMode)
        {
            JSONObject providers    = request.optJSONObject("providers");

            if (null == providers)
                providers = new JSONObject();

            JSONObject obvovel   = providers.optJSONObject("Obvovel");

            if (null == obvovel)
                obvovel = new JSONObject();

            //noinspection ConstantConditions
            Utils.JSONPut(obvovel, "Market ID", parameters.get(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID));

            //noinspection ConstantConditions
            Utils.JSONPut(providers, "Obvovel", obvovel.length() > 0 ? obvovel : null);
            Utils.JSONPut(request, "providers", providers);
        }

        return(request);
    }

    /*package*/ File getCacheDir()
    {
        // Prefers external cache storage and falls back to the internal cache directory when the
        // external one is null.
        File file   = GetAdSystem().GetActivity().getExternalCacheDir();

        if (null == file)
            file        = GetAdSystem().GetActivity().getCacheDir();

        return(new File(file, "ObvovelOfferwall"));
    }
}
