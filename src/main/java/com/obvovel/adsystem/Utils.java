/*
 * Static helpers for the ad system. They hand work to the Android UI thread, either blocking until
 * it finishes or without waiting, and they encode bytes as hex, clip bitmaps to rounded corners,
 * check connectivity, merge JSON objects and read a properties file from the app's own package
 * archive. Most JSON helpers catch JSONException and report failure as null or false, so callers
 * must check the result. ForEach works with Action: an action that returns true has its item
 * dropped from a weak-reference collection.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Utils {
    /**
     * Callback run by ForEach; its return value decides whether the item stays in the collection.
     */
    public static interface Action<T> {
        /**
         * Executed code. Return true to unsubscribe from the event.
         */
        public boolean perform(T value);
    }

    /**
     * Adapter for callbacks that never unsubscribe: perform is final and always returns false, so
     * ForEach keeps the item as long as its referent lives.
     */
    public static abstract class SimpleAction<T> implements Action<T> {
        @Override
        public final boolean perform(T value) {
            simplePerform(value);
            return false;
        }

        protected abstract void simplePerform(T value);
    }

    @CheckResult
    public static String AsHex(byte[] buf)
    {
        // Each byte gives exactly two lowercase hex digits, so the capacity is twice the length;
        // e.g. {0x0A, 0xFF} gives "0aff".
        StringBuilder strbuf = new StringBuilder(buf.length * 2);
        for (byte aBuf : buf) {
            // Masking with 0xff turns a negative byte such as -1 into 255; values below 16 would
            // give one digit, so a leading zero pads them.
            if ((aBuf & 0xff) < 0x10)
                strbuf.append("0");
            strbuf.append(Long.toString(aBuf & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * Blocks the caller until the runnable has run on the UI thread; on the UI thread itself it
     * runs inline, because waiting there for a posted task would deadlock.
     */
    public static void RunOnUiThreadSync(final Activity activity, final Runnable runnable)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            final AtomicBoolean completed = new AtomicBoolean(false);
            final Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                    completed.set(true);
                    //noinspection SynchronizationOnLocalVariableOrMethodParameter
                    synchronized (this) {
                        // Here this is the wrapper itself, the same monitor the calling thread
                        // waits on.
                        notify();
                    }
                }
            };

            //noinspection SynchronizationOnLocalVariableOrMethodParameter
            synchronized (wrapper) {
                // The wrapper is posted while its monitor is held, so the UI thread's notify can
                // only run once wait has released it and the wake-up is not lost; looping on
                // completed also absorbs spurious wake-ups.
                activity.runOnUiThread(wrapper);
                try {
                    while (!completed.get()) {
                        wrapper.wait();
                    }
                } catch (InterruptedException e) {
                    // On interrupt the caller returns without knowing whether the runnable has
                    // finished; the interrupt stays set for it.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Runs inline on the UI thread, otherwise posts and returns at once, so the runnable may run
     * before or after this call returns.
     */
    public static void RunOnUiThreadAsync(final Activity activity, @NonNull final Runnable runnable)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    @CheckResult
    @NonNull
    public static Bitmap GetRoundedCornerBitmap(@NonNull final Bitmap original_bitmap, int width, int height) {
        // The source is scaled first, so the 12 px radius applies at the output size; e.g. a
        // 200x100 request gives a 200x100 result.
        final Bitmap bitmap = Bitmap.createScaledBitmap(original_bitmap, width, height, true);

        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque rounded rectangle on the transparent canvas acts as a mask for the next draw.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the bitmap's pixels only where the mask was drawn, so the corners outside
        // the rounded rect stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    @CheckResult
    public static boolean IsInternetAvailable(Activity activity)
    {
        // True whenever ConnectivityManager reports an active network at all.
        return ((ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }

    @CheckResult
    public static int OptIntFormJson(@NonNull JSONObject json, @NonNull String name, int defaultValue)
    {
        try {
            return json.getInt(name);
        } catch (JSONException _e) {
            // A missing key makes optString return the null fallback, which yields defaultValue;
            // e.g. {"n":"x"} also ends in the default through NumberFormatException.
            final String _s = json.optString(name, null);
            // A string that is not a valid integer, JSON null among them, gives the default.
            try {
                return _s != null ? Integer.valueOf(_s) : defaultValue;
            } catch (NumberFormatException _e2) {
                return defaultValue;
            }
        }
    }

    @CheckResult
    public static long OptLongFormJson(@NonNull JSONObject json, @NonNull String name, long defaultValue)
    {
        try {
            return json.getLong(name);
        } catch (JSONException _e1) {
            // As in OptIntFormJson, a missing key gives null here and so the default.
            final String _s = json.optString(name, null);
            // A string that is not a valid long, JSON null among them, gives the default.
            try {
                return _s != null ? Long.valueOf(_s) : defaultValue;
            } catch (NumberFormatException _e2) {
                return defaultValue;
            }
        }
    }

    @CheckResult
    @Nullable
    public static JSONObject JSONParse(@NonNull String json_data) {
        try {
            // Malformed text yields null instead of an exception.
            return new JSONObject(json_data);
        } catch (JSONException e) {
        }

        return null;
    }

    @CheckResult
    @Nullable
    public static JSONObject JSONParse(@NonNull Bundle bundle) {
        final JSONObject json_data = new JSONObject();

        // A null bundle value leaves its key out, as JSONObject.put does with null.
        for (String key : bundle.keySet()) {
            try {
                final Object value = bundle.get(key);

                // Collections, arrays and maps are converted so they are stored as JSONArray or
                // JSONObject values.
                if (value instanceof Collection<?>) {
                    json_data.put(key, new JSONArray((Collection)value));
                } else if (value != null && value.getClass().isArray()) {
                    // new JSONArray(Object) accepts any array type, primitive arrays included.
                    json_data.put(key, new JSONArray(value));
                } else if (value instanceof Map<?,?>) {
                    json_data.put(key, new JSONObject((Map)value));
                } else {
                    json_data.put(key, value);
                }
            } catch (JSONException e) {
                // A single failing key discards the whole result.
                return null;
            }
        }

        return json_data;
    }

    @CheckResult
    @Nullable
    public static JSONArray JSONParseArray(@NonNull String json_data_str)
    {
        try {
            return new JSONArray(json_data_str);
        } catch (JSONException e) {
        }

        return null;

    }

    public static boolean JSONPut(@NonNull JSONObject json, @NonNull String name, @Nullable Object value)
    {
        try {
            json.put(name, value);
            return true;
        } catch (JSONException e) {
        }

        return false;
    }

    @CheckResult
    @NonNull
    public static JSONObject JSONEmptyIfNull(@Nullable JSONObject value)
    {
        return value != null ? value : new JSONObject();
    }

    public static <Type> boolean JSONExtendParams(@NonNull JSONObject dst, @NonNull Type[] params)
    {
        // An existing "providers" object is edited in place; a missing one starts empty. Each
        // element of params must be a Provider, or the cast throws ClassCastException.
        JSONObject providers = dst.optJSONObject("providers");
        if (providers == null) {
            providers = new JSONObject();
        }

        for (Type param : params) {
            if (!JSONExtendProviderParams(providers, (Provider) param)) {
                // Stops at the first failure: a newly created providers object is then dropped,
                // while an existing one keeps the entries already written.
                return false;
            }
        }

        return JSONPut(dst, "providers", providers);
    }

    public static boolean JSONExtendProviderParams(@NonNull JSONObject dst, @NonNull Provider param)
    {
        try {
            // The provider's current entry under its name, or null if there is none, is passed to
            // GetParameters, and the result replaces that entry.
            dst.put(param.GetName(),
                    param.GetParameters(dst.optJSONObject(param.GetName())));

            return true;
        } catch (JSONException e) {
        }

        return false;
    }

    @CheckResult
    @NonNull
    public static String [] GetJSONNames(@NonNull JSONObject json)
    {
        final JSONArray json_names = json.names();
        // names() is null for an object with no keys, so an empty array is returned.
        if (json_names == null) {
            return new String[0];
        }

        final int size = json_names.length();
        final String [] names = new String[size];
        for (int i = 0; i < size; ++i) {
            names[i] = json_names.opt(i).toString();
        }

        return names;
    }

    @CheckResult
    @Nullable
    public static JSONObject JSONCopy(@NonNull JSONObject source) {
        try {
            // Builds a new object holding the top-level name/value pairs of source.
            return new JSONObject(source, Utils.GetJSONNames(source));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @param json_defaults	JSONObject that supplies missing items.
     * @param json_target	JSONObject to be extended.
     * @param in_place 	If false, works on a copy of json_target;
     *                      if true, json_target itself is extended.
     *
     * @return json_target (or its copy) extended with the items of json_defaults
     * whose names it does not have yet
     */
    @CheckResult
    @NonNull
    public static JSONObject JSONExtend(
            @NonNull JSONObject json_defaults,
            @NonNull JSONObject json_target,
            boolean in_place)
    {
        if (!in_place) {
            // With in_place false the caller's object is left unchanged and only the copy is
            // extended.
            json_target = JSONCopy(json_target);
        }
        // Fails with an assertion error if the copy could not be made.
        Assert.assertNotNull(json_target);

        final Iterator<String> keys = json_defaults.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Keys that json_target already has win, so json_defaults only supplies defaults.
            if (!json_target.has(key)) {
                // E.g. defaults {"a":1,"b":2} and target {"b":5} give {"b":5,"a":1}.
                Utils.JSONPut(json_target, key, json_defaults.opt(key));
            }
        }

        return json_target;
    }

    /**
     * @param json_defaults	JSONObject that supplies missing items.
     * @param json_target	JSONObject to be extended.
     *
     * @return copy of json_target extended with the items of json_defaults
     * whose names it does not have yet
     */
    @CheckResult
    @NonNull
    public static JSONObject JSONExtend(
            @NonNull JSONObject json_defaults,
            @NonNull JSONObject json_target)
    {
        return JSONExtend(json_defaults, json_target, false);
    }

    @CheckResult
    @NonNull
    public static String InputStreamToString(@NonNull InputStream in_stream) throws IOException
    {
        // Decodes as UTF-8 in chunks of 512 chars until read returns -1; the stream is left open,
        // and closing it is the caller's job.
        final InputStreamReader reader = new InputStreamReader(in_stream, "UTF8");
        final StringWriter writer = new StringWriter();
        final char[] buffer = new char[0x200];

        while (true) {
            int count = reader.read(buffer);
            if (count == -1) {
                break;
            }
            writer.write(buffer, 0, count);
        }

        return writer.toString();
    }

    /**
     * ForEach method for collections of weak references.
     *
     * Iterates over collection items. Items for which
     * WeakReference.get() returns null are removed from the collection
     * and added to the returned collection. Other items
     * are read into strong references and passed into the given action.
     * If perform() returned true, removes current item from collection
     * and adds resulting weak reference to the returned collection.
     */
    public static <T> Set<WeakReference<T>> ForEach(Collection<WeakReference<T>> collection, Action<T> action) {
        // Holds every reference removed from the collection, whether cleared or unsubscribed.
        final Set<WeakReference<T>> result = new HashSet<WeakReference<T>>();

        final Iterator<WeakReference<T>> iterator = collection.iterator();
        while (iterator.hasNext()) {
            final WeakReference<T> wref = iterator.next();
            final T value = wref.get();

            if (value == null || action.perform(value)) {
                // Removal goes through the iterator, so the collection must support
                // Iterator.remove, and action must not change the collection directly during the
                // loop.
                iterator.remove();
                result.add(wref);
            }
        }

        return result;
    }

    public static Properties ReadPropertiesFile(String filename) {
        Properties result = new Properties();
        try {
            Activity activity = AdSystem.GetInstance().GetActivity();
            // sourceDir is the path of the installed package file, which is opened here as a zip
            // archive.
            String sourcePath = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).sourceDir;
            ZipFile contentsZip = new ZipFile(sourcePath);
            try {
                ZipEntry resource = contentsZip.getEntry(filename);
                // A missing entry leaves the result empty.
                if (resource != null) {
                    result.load(contentsZip.getInputStream(resource));
                }
            } finally {
                // Closed in finally, so the archive is released even when load throws.
                contentsZip.close();
            }
        }
        catch (Exception e) {

        }
        // Any exception, such as a null activity, is swallowed, so the caller gets an empty or
        // partly loaded Properties object.
        return result;
    }
}
