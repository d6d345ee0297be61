/*
 * Central singleton that an activity creates through CreateAdSystemInstance and other code reaches
 * through GetInstance. It holds the activity, banner and root layouts, player id, push token,
 * communicator and privacy object. Activity lifecycle calls arrive through the static On* methods
 * and are passed on to weakly held IAdSystemNotification listeners; OnCreate and OnNewIntent also
 * hand the intent's data URI to a class looked up by reflection. Callbacks given to AddCallback
 * either run at once or wait in a queue drained by ExecuteCallbacks, depending on callbacksCount.
 * Runtime permission requests are serialized: one is active at a time, the rest wait in a queue,
 * and on Android M and later a retained headless fragment issues the system request and routes the
 * result back.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import junit.framework.Assert;

@SuppressWarnings("unused")
public class AdSystem
{
    /**
     * Set by the constructor, so the last AdSystem created wins. The static lifecycle methods
     * check it for null, while GetInstance asserts on it.
     */
    @Nullable
    static AdSystem instance;

    public enum EMarket
    {
        GOOGLE,
        AMAZON
    }

    @CheckResult
    @Keep
    @NonNull
    public static AdSystem GetInstance()
    {
        // Fails with a JUnit assertion error, rather than returning null, if no instance has been
        // created yet.
        Assert.assertNotNull("Must initialize AdSystem class in your activity' onCreate method.", instance);
        return instance;
    }

    /**
     * Single permission-request strategy, created lazily and chosen once by SDK level. Callers
     * reach it only through getPermissionRequest.
     */
    private abstract static class PermissionRequest
    {
        @CheckResult
        @NonNull
        public static PermissionRequest getPermissionRequest()
        {
            // The first call picks the implementation, and every later call reuses that same
            // object.
            if (PermissionRequest.reqInstance == null)
            {
                // Before API 23 permissions are granted at install time, so no fragment or queue
                // is needed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    PermissionRequest.reqInstance = new PermissionRequestBase();
                else
                    PermissionRequest.reqInstance = new PermissionRequestMarshmallow();
            }
            return PermissionRequest.reqInstance;
        }

        public abstract void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied);

        @Nullable
        private static PermissionRequest reqInstance;

        private static class PermissionRequestBase extends PermissionRequest
        {
            private PermissionRequestBase()
            {
            }

            @Override
            public void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied)
            {
                // onDenied is never called on this path.
                if (onGranted != null)
                    onGranted.run();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private static class PermissionRequestMarshmallow extends PermissionRequest
        {
            /**
             * Requires AdSystem.instance to exist. It registers itself as the fragment's static
             * handler and adds the fragment to the current activity, so the fragment is set up
             * before the first request.
             */
            PermissionRequestMarshmallow()
            {
                Assert.assertNotNull(AdSystem.instance);
                PermissionRequestFragment.setHandler(this);
                PermissionRequestFragment.createFragment(AdSystem.instance.GetActivity());
            }

            @Override
            public void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied)
            {
                Assert.assertNotNull(AdSystem.instance);

                // Bundles the permission with its callbacks as (permission, (onGranted,
                // onDenied)).
                final Pair<String, Pair<Runnable, Runnable>> perm = Pair.create(permission, Pair.create(onGranted, onDenied));
                // Only one request is in flight at a time. While current is set, new requests,
                // duplicates included, wait in the queue and are started by Next after the current
                // one completes.
                if (current == null)
                {
                    current = perm;
                    final Runnable ok = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            RequestPermission_(permission);
                        }
                    };

                    // The rationale dialog is shown only when the system says a rationale is due
                    // and a dialog listener is set; otherwise the request goes straight on.
                    if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(permission) && AdSystem.instance.permissionDialogListener != null)
                    {
                        // While the dialog is up, NextPermission returns null, so the fragment's
                        // onResume does not fire a system request behind it.
                        dialogVisible = true;
                        AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(permission, ok, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialogVisible = false;
                                if (onDenied != null)
                                    onDenied.run();
                                // On cancel, the next queued permission is taken up.
                                Next();
                            }
                        });
                    }
                    else
                    {
                        ok.run();
                    }
                }
                else
                    queue.offer(perm);
            }

            private void RequestPermission_(@NonNull String permission)
            {
                Assert.assertNotNull(AdSystem.instance);
                // An already granted permission goes straight to OnResult(true) with no system
                // dialog. Otherwise the fragment is asked to request it; if the fragment is
                // missing, not resumed or busy, RequestS returns false and the entry stays as
                // current until the fragment's onResume picks it up through NextPermission.
                if (AdSystem.instance.activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                    OnResult(permission, true);
                else
                    PermissionRequestFragment.RequestS(permission);
            }

            public void OnResult(String permission, boolean result)
            {
                // A result for anything other than the current permission is ignored, so a stale
                // or duplicate result cannot run callbacks again.
                if (current != null && permission.equals(current.first))
                {
                    Runnable run = (result ? current.second.first : current.second.second);
                    if (run != null)
                        run.run();

                    // Runs after the callback, so a request made from inside the callback is
                    // queued behind current and then taken up by this Next.
                    Next();
                }
            }

            /**
             * Moves to the next queued request, running onGranted at once for entries already
             * granted and stopping at the first one that still needs asking. For example, with
             * [granted A, ungranted B] queued, A's onGranted runs and the loop stops at B.
             */
            private void Next()
            {
                boolean loop = true;
                while (loop)
                {
                    try
                    {
                        // LinkedList.poll returns null on an empty queue, which ends the method
                        // with current cleared, so the next RequestPermission starts immediately.
                        current = queue.poll();
                    }
                    catch (NoSuchElementException e)
                    {
                        current = null;
                    }

                    if (current == null)
                        return;
                    else
                    {
                        Assert.assertNotNull(AdSystem.instance);
                        if (AdSystem.instance.activity.checkSelfPermission(current.first) != PackageManager.PERMISSION_GRANTED)
                        {
                            loop = false;
                        }
                        else if (current.second.first != null)
                            current.second.first.run();
                    }
                }

                // The same rationale check as for a first request, applied to the entry the loop
                // stopped at.
                if (AdSystem.instance.activity.shouldShowRequestPermissionRationale(current.first) && AdSystem.instance.permissionDialogListener != null)
                {
                    dialogVisible = true;
                    AdSystem.instance.permissionDialogListener.OnRequestPermissionDialog(current.first, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            RequestPermission_(current.first);
                        }
                    }, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            if (current.second.second != null)
                                current.second.second.run();
                            // As with the first request, a cancel here goes on to the next queued
                            // permission.
                            Next();
                        }
                    });
                }
                else
                    RequestPermission_(current.first);
            }

            @NonNull
            private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
            @Nullable
            private Pair<String, Pair<Runnable, Runnable>> current = null;

            private boolean dialogVisible = false;

            /**
             * Polled by the fragment's onResume. Returns the permission waiting for a system
             * request, or null when there is none or a rationale dialog is still open.
             */
            @Nullable
            String NextPermission()
            {
                if (current != null && !dialogVisible)
                    return current.first;
                else
                    return null;
            }
        }
    }

    /**
     * Headless fragment that issues the system permission request and forwards results to the
     * registered handler. The static fragment field tracks the one instance that receives
     * requests.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static class PermissionRequestFragment extends Fragment
    {
        public static void createFragment(@NonNull final Activity activity)
        {
            PermissionRequestFragment frag = new PermissionRequestFragment();
            FragmentTransaction tran = activity.getFragmentManager().beginTransaction();
            tran.add(frag, "AdSystemPermissionRequestFragment");
            tran.commit();
        }

        public static void setHandler(@NonNull final PermissionRequest.PermissionRequestMarshmallow permissionRequestMarshmallow)
        {
            handler = permissionRequestMarshmallow;
        }

        @Override
        public void onAttach(Context context)
        {
            super.onAttach(context);
            // A newly attached instance replaces the tracked one, and the previous one is removed,
            // so only one fragment issues requests.
            if (fragment != this)
            {
                if (fragment != null)
                {
                    FragmentTransaction tran = getFragmentManager().beginTransaction();
                    tran.remove(fragment);
                    tran.commit();
                }
                fragment = this;
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Retries a pending request once the fragment is resumed. This covers requests that
            // Request refused because the fragment was not yet resumed.
            if (handler != null && permission == null)
            {
                final String perm = handler.NextPermission();
                if (perm != null)
                    Request(perm);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
            // Retained across configuration changes, so the pending permission field survives
            // activity recreation.
            setRetainInstance(true);
        }

        @Override
        public void onDetach()
        {
            super.onDetach();
            if (fragment == this)
                fragment = null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Results are dropped unless a handler exists, the request code is this fragment's,
            // and a request is outstanding.
            if (handler == null)
                return;

            if (requestCode != REQUEST_CODE)
                return;

            if (permission == null)
                return;

            // An empty permissions array, as delivered when the request is interrupted, is
            // reported as a denial.
            if (permissions.length == 0)
            {
                final String perm = permission;
                // Cleared before calling the handler, because the handler's Next may call Request
                // at once, and Request refuses while a permission is set.
                permission = null;
                handler.OnResult(perm, false);
            }
            else
            {
                // A result for a different permission is dropped and leaves the field set.
                if (!permissions[0].equals(permission))
                    return;

                final String perm = permission;
                permission = null;
                handler.OnResult(perm, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        public static boolean RequestS(@NonNull final String permission)
        {
            // False when no fragment is attached; the caller then leaves the request as current
            // for onResume to retry.
            return fragment != null && fragment.Request(permission);
        }

        public boolean Request(@NonNull final String permission)
        {
            // Only a resumed fragment may start the system dialog, and only one request at a time.
            // The stored permission is matched against the result later.
            if (!isResumed())
                return false;

            if (this.permission != null)
                return false;

            this.permission = permission;
            requestPermissions(new String[] {permission}, REQUEST_CODE);
            return true;
        }

        @Nullable
        static PermissionRequestFragment fragment;
        @Nullable
        private static PermissionRequest.PermissionRequestMarshmallow handler;

        @Nullable
        private String permission = null;

        private static int REQUEST_CODE = 15867;
    }

    /**
     * Callbacks that AdSystem sends out: lifecycle events from the static On* methods, player id
     * and push token changes, and the advertising id becoming available.
     */
    public interface IAdSystemNotification
    {
        void OnCreate();
        void OnStart();
        void OnResume();
        void OnPause();
        void OnStop();
        void OnDestroy();
        void OnActivityResult(int requestCode, int resultCode, Intent data);
        void OnPlayerIdSet(String playerId);
        void OnRemotePushNotificationsTokenSet(String remotePushToken);
        void OnAdvertisingIdReceived();
    }

    /**
     * Shows a rationale before a permission request. The implementation must eventually run
     * exactly one of ok or cancel, since the permission queue only advances from them.
     */
    public interface PermissionDialogListener
    {
        void OnRequestPermissionDialog(final String permission, final Runnable ok, final Runnable cancel);
    }

    /**
     * callbacksCount values: NONE runs each AddCallback callback immediately with no queue, ALL
     * makes ExecuteCallbacks drain the whole queue, and any positive value caps how many run per
     * ExecuteCallbacks call.
     */
    public final static int EXECUTE_CALLBACK_NONE = 0;
    public final static int EXECUTE_CALLBACK_ALL = -1;

    /**
     * Publishes itself as the static instance first, so GetInstance already succeeds while
     * Provider.RegisterDefault and Device.Init run. The callback queue exists only when callbacks
     * are deferred.
     */
    private AdSystem(@NonNull final Activity activity, @Nullable final PermissionDialogListener permissionDialogListener, @NonNull final EMarket market, final int callbacksCount)
    {
        this.permissionDialogListener = permissionDialogListener;
        this.callbacksCount = callbacksCount;
        this.activity = activity;
        instance = this;

        privacy = new Privacy();

        callbacksQueue = (callbacksCount != EXECUTE_CALLBACK_NONE) ? new LinkedList<Runnable>() : null;

        Provider.RegisterDefault();

        // The advertising-id callback sets advertisingIDReceived and notifies the current
        // listeners; listeners added later are told at once by AddListener.
        Device.Init(this, activity, market, new Runnable()
        {
            @Override
            public void run()
            {
                OnAdvertisingIdReceived();
            }
        });
    }

    @NonNull
    public static AdSystem CreateAdSystemInstance(@NonNull final Activity activity, @NonNull final EMarket market, final int callbacksCount)
    {
        return new AdSystem(activity, null, market, callbacksCount);
    }

    public static AdSystem CreateAdSystemInstance(@NonNull Activity activity, @Nullable PermissionDialogListener permissionDialogListener, EMarket market, int callbacksCount)
    {
        return new AdSystem(activity, permissionDialogListener, market, callbacksCount);
    }

    @Nullable
    private LinearLayout bannersLayout = null;

    @Nullable
    private RelativeLayout rootView = null;

    /**
     * Listeners are held weakly, so registering does not keep them alive. ForEachListener prunes
     * the references that Utils.ForEach returns.
     */
    @NonNull
    private final Set<WeakReference<IAdSystemNotification>> listeners = new HashSet<WeakReference<IAdSystemNotification>>();
    private boolean advertisingIDReceived = false;

    @Nullable
    private PermissionDialogListener permissionDialogListener = null;

    @Nullable
    private volatile String playerId = null;

    @Nullable
    private volatile String remotePushNotifToken =null;

    protected void AddListener(@NonNull final IAdSystemNotification listener)
    {
        synchronized (listeners)
        {
            listeners.add(new WeakReference<>(listener));
        }
        // A listener added late still gets the advertising id event if it has already happened.
        if (advertisingIDReceived)
            listener.OnAdvertisingIdReceived();
    }

    protected void RemoveListener(@NonNull final IAdSystemNotification listener)
    {
        synchronized (listeners)
        {
            Utils.ForEach(listeners, new Utils.Action<IAdSystemNotification>() {
                @Override
                public boolean perform(IAdSystemNotification item)
                {
                    return item == listener;
                }
            });
        }
    }

    private void ForEachListener(final Utils.Action<IAdSystemNotification> action)
    {
        Set<WeakReference<IAdSystemNotification>> listrs;
        synchronized (listeners)
        {
            // Iterates over a copy, so listener callbacks run outside the lock and may add or
            // remove listeners without a concurrent modification.
            listrs = new HashSet<>(listeners);
        }

        Set<WeakReference<IAdSystemNotification>> clear = Utils.ForEach(listrs, action);

        synchronized (listeners)
        {
            // Removes the references returned by Utils.ForEach from the live set.
            listeners.removeAll(clear);
        }
    }

    public void OnAdvertisingIdReceived()
    {
        advertisingIDReceived = true;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnAdvertisingIdReceived();
            }
        });
    }

    public void SetBannersLayout(LinearLayout bannersLayout)
    {
        this.bannersLayout = bannersLayout;
    }

    public void SetRootView(RelativeLayout rootView)
    {
        this.rootView = rootView;
    }

    @Keep
    public int ExecuteCallbacks()
    {
        // With NONE nothing is ever queued, because AddCallback has already run each callback.
        if (callbacksCount == EXECUTE_CALLBACK_NONE)
        {
            Log.w("AdSystem", "AdSystem ExecuteCallbacks method used with callbacks count 0.");
            return 0;
        }

        Assert.assertNotNull(callbacksQueue);

        final int count;
        synchronized (callbacksQueue)
        {
            final int size = callbacksQueue.size();
            // Snapshot of how many callbacks to run. For example, with 5 queued and callbacksCount
            // 3, it runs 3 and leaves 2; with ALL it runs all 5. Callbacks added during the run
            // wait for a later call.
            count = Math.min(size, (callbacksCount == EXECUTE_CALLBACK_ALL) ? size : callbacksCount);
        }

        for (int i = count; i >0; i--)
        {
            Runnable callback;
            synchronized (callbacksQueue)
            {
                // The lock is held only for the poll, so other threads can enqueue while a
                // callback runs.
                callback = callbacksQueue.poll();
            }
            try
            {
                // A throwing callback is logged and does not stop the remaining ones; the return
                // value still counts it.
                callback.run();
            }
            catch(Throwable t)
            {
                if (IsInDebugMode())
                    Log.e("AdSystem", "Exception while executing callback!");
                t.printStackTrace();
            }
        }
        return count;
    }

    @Keep
    public String GetVersion()
    {
        return Version.GetVersion();
    }

    @Keep
    public void SetPlayerId(final String playerId)
    {
        this.playerId = playerId;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnPlayerIdSet(playerId);
            }
        });
    }

    @Keep
    public void SetRemotePushNotificationsToken(final String remotePushToken)
    {
        remotePushNotifToken = remotePushToken;
        ForEachListener(new Utils.SimpleAction<IAdSystemNotification>() {
            @Override
            public void simplePerform(IAdSystemNotification item) {
                item.OnRemotePushNotificationsTokenSet(remotePushToken);
            }
        });
    }

    @CheckResult
    @Nullable
    public String GetPlayerId()
    {
        return playerId;
    }

    @CheckResult
    @Nullable
    public String GetRemotePushNotificationsToken()
    {
        return remotePushNotifToken;
    }

    @Nullable
    private Communicator communicator = null;

    public void SetCommunicator(final Communicator communicator)
    {
        this.communicator = communicator;
    }

    public Communicator GetCommunicator()
    {
        return communicator;
    }

    public boolean IsTestMode()
    {
        // Without a communicator the system is never in test mode.
        return communicator != null ? communicator.IsTestMode() : false;
    }

    @CheckResult
    @NonNull
    public Activity GetActivity()
    {
        return activity;
    }

    @CheckResult
    @Nullable
    public LinearLayout GetBannersLayout() {
        return bannersLayout;
    }

    @CheckResult
    @Nullable
    public RelativeLayout GetRootView()
    {
        return rootView;
    }

    private final int callbacksCount;

    @NonNull
    private final Activity activity;

    @Nullable
    private final Queue<Runnable> callbacksQueue;

    @CheckResult
    protected boolean IsInDebugMode()
    {
        // True when the app is built debuggable; it only gates extra error logging.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Keep
    public void SetPermissionDialogListener(@Nullable final PermissionDialogListener permissionDialogListener)
    {
        this.permissionDialogListener = permissionDialogListener;
    }

    /**
     * Every permission request goes through the shared PermissionRequest, so requests from all
     * callers are serialized.
     */
    protected void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied)
    {
        PermissionRequest.getPermissionRequest().RequestPermission(permission, onGranted, onDenied);
    }

    protected boolean AddCallback(final Runnable callback)
    {
        // Returns the queue's offer result when deferred. Otherwise it runs the callback on the
        // calling thread, logs any throwable and returns false.
        if (callbacksCount != EXECUTE_CALLBACK_NONE)
        {
            Assert.assertNotNull(callbacksQueue);
            synchronized (callbacksQueue)
            {
                return callbacksQueue.offer(callback);
            }
        }
        else
        {
            try
            {
                callback.run();
            }
            catch(Throwable t)
            {
                if (IsInDebugMode())
                    Log.e("AdSystem", "Exception while execting callback!");
                t.printStackTrace();
            }
            return false;
        }
    }

    @Keep
    public Privacy GetPrivacy()
    {
        return privacy;
    }

    private Privacy privacy;

    /**
     * Lifecycle methods are static so the activity can call them before an instance exists;
     * listeners are notified only when one does.
     */
    public static void OnCreate(final Activity activity, final Bundle savedInstanceState)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnCreate();
                }
            });
        }

        // The launch intent's data URI, possibly null, is handed on for deep-link handling whether
        // or not an instance exists.
        final Intent intent = activity.getIntent();
        if (intent != null)
        {
            final Uri data = intent.getData();
            PassDeepLinkToAdjust(data, activity.getApplicationContext());
        }
    }

    public static void OnStart(final Activity activity)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnStart();
                }
            });
        }
    }

    public static void OnResume(final Activity activity)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnResume();
                }
            });
        }
    }

    public static void OnStop(final Activity activity)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnStop();
                }
            });
        }
    }

    public static void OnPause(final Activity activity)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnPause();
                }
            });
        }
    }

    public static void OnDestroy(final Activity activity)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnDestroy();
                }
            });
        }
    }

    /**
     * Forwards the new intent's data URI the same way OnCreate does; no listener event is sent.
     */
    public static void OnNewIntent(final Activity activity, final Intent intent)
    {
        if (intent != null)
        {
            final Uri data = intent.getData();
            PassDeepLinkToAdjust(data, activity.getApplicationContext());
        }
    }

    public static void OnActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
    {
        if (instance != null)
        {
            instance.ForEachListener(new Utils.SimpleAction<IAdSystemNotification>()
            {
                @Override
                public void simplePerform(IAdSystemNotification item)
                {
                    item.OnActivityResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * Looks up the class by name so the dependency stays optional. If the class is absent, the
     * call is skipped silently; a failing lookup or invocation of its static appWillOpenUrl(Uri,
     * Context) only prints a stack trace.
     */
    private static void PassDeepLinkToAdjust(final Uri uri, final Context context)
    {
        Class<?> adjust = null;
        try
        {
            adjust = Class.forName("com.adjust.sdk.Adjust");
        }
        catch(Exception e)
        {
            // Ignore.
        }
        if (adjust != null)
        {
            try
            {
                final Method method = adjust.getMethod("appWillOpenUrl", Uri.class, Context.class);
                // The receiver is null because the target method is static.
                method.invoke(null, uri, context);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
