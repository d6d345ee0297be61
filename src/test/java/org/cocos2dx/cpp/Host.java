package org.cocos2dx.cpp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.android.vending.billing.BillingService;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Parameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** The tests' and the launcher's side of the game: the activity, the C++ host's part, the calls into the game. */
public class Host
{
    /**
     * The back end signs and checks every POST with this key, and the communicator gets the same
     * value through parameters(); a POST whose Content-Hash was made with another key is refused
     * with 403.
     */
    public static final String KEY = "fashion-secret-key";
    /** Stands for the game's public key for purchases, which the C++ side hands in; the store stand-in does not sign with it. */
    public static final String PURCHASE_KEY = "fashion-purchase-key";

    /**
     * Granted in start() before the activity is built, so permission checks made while it starts
     * find them granted.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Order matters: the bind answer and the disk figures are registered before setup(), so a bind
     * or space check made while the activity starts already sees them.
     */
    public static ActivityController<AppActivity> start()
    {
        // A game started earlier in this process has ended.
        com.obvovel.gcs.Utils.OnDestroy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The store's billing service answers the bind.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The answer is keyed on this intent, so its action and package must equal those of the
        // bind the code makes; a different bind gets no service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", BillingService.class.getName()),
            Robolectric.buildService(BillingService.class).create().get().onBind(bind));
        // The device has room for downloads.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already resumed.
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Plays the store's purchase screen that the activity started, and hands its outcome back to the activity. */
    public static void finishPurchaseScreen(Activity activity) throws Exception
    {
        // Takes the intent off Robolectric's queue of started activities, so each call needs a
        // purchase screen of its own; with none started it is null.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        // outcome[0] is the result code and outcome[1] the result data, as the casts below read
        // them.
        Object[] outcome = BillingService.finishPurchase(screen);
        // The request code of the last intent-sender start is handed back so the activity can
        // match the result to its purchase request.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
            (Integer) outcome[0], (Intent) outcome[1]);
    }

    /** The parameters the game hands the ad system, pointed at the back-end stand-in. */
    public static Map<Integer, Object> parameters(Backend backend)
    {
        // A new map for each call; the server address depends on the back end's port, so a map
        // must not be reused across back ends.
        Map<Integer, Object> parameters = new HashMap<>();
        parameters.put(Parameters.EKey.COMMUNICATOR_APP_ID, "fashion");
        parameters.put(Parameters.EKey.COMMUNICATOR_SECRET_KEY, KEY);
        parameters.put(Parameters.EKey.COMMUNICATOR_LANGUAGE, "en");
        parameters.put(Parameters.EKey.COMMUNICATOR_RETRY_COUNT, 2);
        parameters.put(Parameters.EKey.ADSYSTEM_LOG_LEVEL, Parameters.ELogLevels.ALL.asInt());
        parameters.put(Parameters.EKey.COMMUNICATOR_SERVER_URL, backend.url());
        parameters.put(Parameters.EKey.OBVOVEL_FLAGS, Parameters.EModule.ADVERTISERS | Parameters.EModule.EVENTS);
        parameters.put(Parameters.EKey.DLC_MIN_VERSION, 1);
        parameters.put(Parameters.EKey.DLC_MAX_VERSION, 5);
        parameters.put(Parameters.EKey.NORDCURRENTINTERSTITIALS_LANGUAGES, "en,fr");
        parameters.put(Parameters.EKey.NORDCURRENTOFFERWALL_MARKET_ID, "google");
        return parameters;
    }

    /** Turns on the ad providers, with the settings each one reads. */
    public static Map<Integer, Object> providers(Map<Integer, Object> parameters)
    {
        // Adds to the given map and returns that same map, so the caller's parameters change too.
        int modules = Parameters.EModule.ADVERTISERS;
        parameters.put(Parameters.EKey.ADMOB_FLAGS, modules | Parameters.EModule.VIDEO | Parameters.EModule.BANNERS);
        parameters.put(Parameters.EKey.ADMOB_BANNERS_AD_UNIT_ID, "admob-banner");
        parameters.put(Parameters.EKey.APPLOVIN_FLAGS, modules | Parameters.EModule.VIDEO);
        parameters.put(Parameters.EKey.VUNGLE_FLAGS, modules | Parameters.EModule.VIDEO);
        parameters.put(Parameters.EKey.VUNGLE_APP_ID, "vungle-app");
        parameters.put(Parameters.EKey.ADJUST_FLAGS, modules | Parameters.EModule.EVENTS);
        parameters.put(Parameters.EKey.ADJUST_APP_TOKEN, "adjust-app-token");
        return parameters;
    }

    /** A started game: the back-end stand-in, the activity, the ad system's parameters and its communicator. */
    public static class Game
    {
        /**
         * Field initialisers run top to bottom: backend must come before parameters(backend) and
         * the communicator after both, or parameters() gets null.
         */
        public final Backend backend = new Backend(KEY);
        public final ActivityController<AppActivity> controller = start();
        public final Map<Integer, Object> parameters = parameters(backend);
        public final Communicator communicator = new Communicator(bridge(com.obvovel.adsystemnative.Communicator.class, 1), parameters);

        /**
         * Declared because the Backend constructor throws IOException.
         */
        public Game() throws IOException
        {
        }

        /** The last query the back end took that holds the key, waiting for one a while. */
        public JSONObject lastQueryWith(String key)
        {
            // Gives up after 20 000 ms; scans newest first, so with several matches the latest
            // wins. received can be read while server threads append to it.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end)
            {
                for (int i = backend.received.size() - 1; i >= 0; i--)
                    if (backend.received.get(i).has(key))
                        return backend.received.get(i);
                pump(50);
            }
            // fail() throws, so the return below is never reached.
            fail("The back end got no query with " + key);
            return null;
        }

        public void stop()
        {
            // The communicator is released before the back end goes away.
            communicator.Release();
            backend.stop();
        }
    }

    /** An adsystemnative bridge, made as the game makes it through JNI: its (long handle) constructor. */
    public static <T> T bridge(Class<T> type, long handle)
    {
        try
        {
            // Only a constructor taking a primitive long matches; one taking Long would not.
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor(long.class);
            // The constructor need not be public.
            constructor.setAccessible(true);
            return constructor.newInstance(handle);
        }
        catch (ReflectiveOperationException e)
        {
            // Unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The lines the game's native library stand-in logged, in order. */
    public static List<String> calls()
    {
        // Reads the whole "Game" log each time, so calls made earlier in the same test are counted
        // too.
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game"))
            calls.add(item.msg);
        return calls;
    }

    public static void idle()
    {
        // Runs only the main-looper tasks that are due now; it does not move the looper's clock
        // forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the game's frames for a while: the ad system's callbacks and the main looper. */
    public static void pump(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // At least one frame runs, even when millis is 0 or less.
        do
            frame();
        while (System.currentTimeMillis() < end);
    }

    private static void frame()
    {
        // Callbacks run first, then the looper, then a 10 ms sleep that lets the server and other
        // threads move on.
        AdSystem.GetInstance().ExecuteCallbacks();
        idle();
        try
        {
            Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt visible to the caller instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs frames until a call into the game starts with the given text, and returns that call. */
    public static String await(String start)
    {
        return await(start, 1);
    }

    /** Runs frames until the game has been called that many times with calls that start with the given text; returns the last. */
    public static String await(String start, int times)
    {
        // Gives up after 20 000 ms. A call that already happened earlier in the test counts, so
        // waiting for a second one needs times = 2.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            frame();
            int count = 0;
            for (String call : calls())
                if (call.startsWith(start) && ++count == times)
                    return call;
        }
        // Lists every call made so far, to show what came instead.
        fail("The game was not called " + times + " times with " + start + "; it got " + calls());
        return null;
    }
}
