/*
 * Keeps one player's save data in sync with a cloud server. Public calls such as SetPlayerId,
 * Write, ResolveConflict and Flush change the shared State under its lock and call _schedule.
 * _schedule asks _check how long to wait and posts _perform on a handler that runs on the class's
 * own looper thread. _perform sets BUSY and tries a write, then a logout, then a login; each sends
 * a blocking request and hands its outcome to runnables given to GetAdSystem().AddCallback. Those
 * runnables update State, notify the listener and run onFinish, which clears BUSY and schedules
 * again. Server URLs come from the "SV" field of replies and of refresh data.
 */
package com.obvovel.adsystem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.CheckResult;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Saves extends Module  {

    /**
     * Callbacks that this class sends through AddCallback runnables or SetSaveState; a listener of
     * null turns them all off.
     */
    @Keep
    public interface ISaves {
        void OnSavesModuleReady();
        void OnPlayerConnectionError();
        void OnPlayerConnect(@NonNull String ppid);
        void OnPlayerDisconnect();
        /**
         * The arguments are the server's copy from a conflict reply: sid must be passed back
         * unchanged to ResolveConflict.
         */
        void OnSavesConflict(int sid, @NonNull byte[] save, int timestamp, @NonNull String did);
        void OnSavesConnectionError();
        void OnSavesStateChanged(@NonNull ESaveState state);
    }

    /**
     * Reported through OnSavesStateChanged; asInt maps the states to 0 through 5 in declaration
     * order.
     */
    @Keep
    public enum ESaveState {
        IDLE(0),
        DISCONNECTED(1),
        CONNECTING(2),
        WRITE_PENDING(3),
        WRITING(4),
        CONFLICT(5);

        private final int value;
        ESaveState(int v) { value = v; }
        public int asInt() { return value; }
    }

    /**
     * PRESERVE adds "conflict"="1" to the next write; FORCE makes _check skip batching; CONFLICT
     * blocks writes until ResolveConflict; BUSY marks a request in progress; RECONNECT forces a
     * logout and login for the same id.
     */
    enum EFlags {
        PRESERVE,
        FORCE,
        CONFLICT,
        BUSY,
        RECONNECT
    }

    private static final @NonNull String TAG = "AdSystem: Saves";

    /**
     * Milliseconds a write waits for further writes before it is sent.
     */
    private static final int BATCH_TIME = 3000;
    /**
     * A batch may wait at most this many times srefresh, counted from its first write.
     */
    private static final int MAX_BATCH_MUL = 2;
    /**
     * Backoff in milliseconds after a failed request, and the lowest value srefresh may take.
     */
    private static final int MIN_DELAY = 15000;

    /**
     * Runs a looper whose handler executes the posted _perform calls, so the blocking requests run
     * on this thread and not on the caller's.
     */
    private @NonNull final Thread thread;
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

        }
    }

    /**
     * All fields are read and written only while the State instance is locked; the same lock also
     * guards the timing fields of Saves. tpid is the player id asked for and pid the one
     * connected; when they differ, _perform logs out or logs in. local holds a save not yet sent
     * and remote the last copy known to be on the server.
     */
    private class State {
        private @Nullable String tpid = null;
        private @Nullable String pid = null;
        private @Nullable String did = null;
        private @Nullable Integer sid = null;
        private @Nullable byte[] local = null;
        private @Nullable byte[] remote = null;
        private int timestamp = 0;
        private @NonNull EnumSet<EFlags> flags = EnumSet.noneOf(EFlags.class);

        protected State() {

        }
    }

    private @NonNull final State state;

    /**
     * Stays null until the first reply or refresh that carries a usable server list.
     */
    private @Nullable Connection connection = null;

    private @Nullable Handler handler = null;
    /**
     * Earliest elapsedRealtime for the next request, set to srefresh after each request finishes.
     */
    private long min = 0;
    /**
     * Latest time a batched write may wait; 0 means no batch has started since the last request.
     */
    private long max = 0;
    /**
     * BATCH_TIME after the most recent Write.
     */
    private long target = 0;
    /**
     * Set MIN_DELAY ahead after a failed login or a transport failure on write; no request runs
     * before it.
     */
    private long forceMin = 0;
    /**
     * The runnable now posted on the handler, so that a new schedule can remove it first.
     */
    private @Nullable Runnable scheduled = null;
    /**
     * Server "Stamp" in seconds from the latest reply, and stampUpdate the elapsedRealtime at
     * which it came in.
     */
    private long currentStamp = 0;
    private long stampUpdate = 0;
    /**
     * Minimum gap in milliseconds between requests, raised by Refresh and never below MIN_DELAY.
     */
    private long srefresh = MIN_DELAY;

    @Nullable final ISaves listener;

    /**
     * The looper thread is started while the State lock is held, and the constructor waits on it.
     * The thread can only call notify after the lock is released by wait, so the notification
     * cannot be missed, and handler is set before PostInit runs. state is assigned before start
     * because the thread locks it.
     */
    @Keep
    public Saves(final @NonNull Communicator communicator, final @Nullable ISaves listener) {
        super(communicator, "Saves");
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // prepare must come before the Handler is created so that the handler is bound to
                // this thread's looper.
                Looper.prepare();
                handler = new MyHandler();
                synchronized (state) {
                    state.notify();
                }
                Looper.loop();
            }
        });
        state = new State();
        this.listener = listener;

        synchronized (state) {
            thread.start();
            try {
                state.wait();
            } catch (InterruptedException e) {
                
            }
        }
        PostInit();
    }

    /**
     * True only once a login has finished and set pid, not as soon as SetPlayerId is called.
     */
    @CheckResult
    @Keep
    public boolean IsPlayerSet() {
        synchronized (state) {
            return state.pid != null;
        }
    }

    @CheckResult
    @Keep
    public boolean IsConflictPending() {
        synchronized (state) {
            return state.flags.contains(EFlags.CONFLICT);
        }
    }

    /**
     * True while a save waits to be sent: _write clears local when it takes the data, and
     * requeueFailedWrite puts it back after a failure.
     */
    @CheckResult
    @Keep
    public boolean IsSavePending() {
        synchronized (state) {
            return state.local != null;
        }
    }

    @Keep
    public void SetPlayerId(@Nullable final String ppid) {
        if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Preconnecting with player id: " + ppid);
        synchronized (state) {
            state.tpid = ppid;
            if(state.tpid != null && state.tpid.equals(state.pid))
                state.flags.add(EFlags.RECONNECT);
            _schedule();
        }
    }

    @Keep
    public void UnsetPlayerId() {
        SetPlayerId(null);
    }

    /**
     * After a login that found no cloud save this is an empty array; the assertion fails while no
     * player is connected.
     */
    @CheckResult @Keep @NonNull
    public byte[] Read() {
        synchronized (state) {
            Assert.assertNotNull(state.remote);
            return state.remote;
        }
    }

    @CheckResult @Keep @NonNull
    public String GetDeviceId() {
        synchronized (state) {
            Assert.assertNotNull(state.did);
            return state.did;
        }
    }

    @CheckResult @Keep
    public long GetTimestamp() {
        synchronized (state) {
            return state.timestamp;
        }
    }

    @CheckResult @Keep
    public long GetLastResponseTimestamp() { 
        return currentStamp;
    }

    /**
     * Adds whole seconds elapsed since the stamp came in: a stamp of 1000 read 2500 ms ago gives
     * 1000 + 2 = 1002. Returns 0 until a reply has carried a stamp.
     */
    @CheckResult @Keep
    public long GetServerTime() {
        final long t = currentStamp;
        if(t != 0) {
            return t + (SystemClock.elapsedRealtime() - stampUpdate) / 1000;
        } else {
            return 0;
        }
    }

    /**
     * Requires a connected player whose id matches the last one asked for, and no conflict. max is
     * set only by the first write of a batch, while target moves with each write. For example,
     * with srefresh 15000, writes at 0 and 2000 give max 30000 and target 5000.
     */
    @Keep
    public void Write(@NonNull final byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Requested write for " + Arrays.toString(data));
        synchronized (state) {
            if (!IsPlayerSet())
                throw new RuntimeException("Cannot write while not connected.");
            if (IsConflictPending())
                throw new RuntimeException("Cannot write while conflict is pending.");
            if (!state.pid.equals(state.tpid))
                throw new RuntimeException("Cannot write while not connected to server with the latest player id.");
            state.local = data;
            // Not forced, so this does not replace a CONNECTING or an existing WRITE_PENDING
            // state.
            SetSaveState(ESaveState.WRITE_PENDING, false, true);
            if (max == 0)
                max = SystemClock.elapsedRealtime() + MAX_BATCH_MUL * srefresh;
            target = SystemClock.elapsedRealtime() + BATCH_TIME;
            _schedule();
        }
    }

    /**
     * sid must equal the conflict id stored from the server. data becomes the next write, and
     * preserve sends it with "conflict"="1". Clearing CONFLICT lets _write send it, on the same
     * batching timing as Write.
     */
    @Keep
    public void ResolveConflict(int sid, @NonNull final byte[] data, boolean local, boolean preserve) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Requested" + (local? " local " : " ") + "conflict(" + sid + ") resolution with " + Arrays.toString(data));
        synchronized (state) {
            //noinspection ConstantConditions
            Assert.assertNotNull(state.sid);
            if (!IsConflictPending())
                throw new RuntimeException("No conflict to resolve.");
            if (sid != state.sid)
                throw new RuntimeException("Conflict id does not match.");
            state.local = data;
            if (preserve)
                state.flags.add(EFlags.PRESERVE);
            state.flags.remove(EFlags.CONFLICT);
            SetSaveState(ESaveState.WRITE_PENDING, false, true);
            if (max == 0)
                max = SystemClock.elapsedRealtime() + MAX_BATCH_MUL * srefresh;
            target = SystemClock.elapsedRealtime() + BATCH_TIME;
            _schedule();
        }
    }

    /**
     * FORCE makes _check wait only for the backoff and ignore target, max and min. Does nothing
     * without a player, without a pending save, or during a conflict.
     */
    @Keep
    public void Flush() {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Forcing write to server");
        synchronized (state) {
            if (state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT))
                return;
            state.flags.add(EFlags.FORCE);
            _schedule();
        }
    }

    /**
     * A default Deflater produces zlib-framed output; after finish() the loop drains it in
     * 1024-byte chunks until the stream is finished.
     */
    @CheckResult
    private @NonNull byte[] compress(final @NonNull byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG,"Original: " + data.length);
        final Deflater deflater = new Deflater();
        deflater.setInput(data);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        deflater.finish();
        final byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            baos.write(buffer, 0, deflater.deflate(buffer));
        }
        final byte[] output = baos.toByteArray();
        deflater.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG,"Compressed: " + output.length);
        return output;
    }

    /**
     * Accepts gzip or zlib data. For gzip, 18 bytes is the smallest frame, 10 header bytes plus 8
     * trailer bytes; a 100-byte gzip input inflates bytes 10 to 91, so the length is 82. A
     * DataFormatException gives an empty array, the same result as an empty save.
     */
    @CheckResult
    private @NonNull byte[] decompress(final @NonNull byte[] data) {
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG,"Original: " + data.length);
        Inflater inflater;
        int offset;
        int length;
        // gzip framing: skip the 10-byte header and 8-byte trailer, inflate the raw deflate stream
        if(data.length >= 18 && data[0] == (byte)0x1f && data[1] == (byte)0x8b) {
            inflater = new Inflater(true);
            offset = 10;
            length = data.length - offset - 8;
        } else {
            inflater = new Inflater();
            offset = 0;
            length = data.length;
        }
        inflater.setInput(data, offset, length);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
        final byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int cnt;
            try {
                cnt = inflater.inflate(buffer);
            } catch (DataFormatException e) {
                inflater.end();
                return "".getBytes();
            }
            // Empty or cut-short data runs out before the end of the stream: an empty save too.
            if (cnt == 0 && inflater.needsInput()) {
                inflater.end();
                return "".getBytes();
            }
            baos.write(buffer, 0, cnt);
        }
        final byte[] output = baos.toByteArray();
        inflater.end();
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG,"Decompressed: " + output.length);
        return output;
    }

    /**
     * Returns false without doing anything when no login is wanted or a player is already
     * connected, so _perform ends with no request. Otherwise it returns true and onFinish is run
     * later by a callback. The request is a save command carrying an empty save and the hash of
     * empty bytes.
     */
    @WorkerThread
    private boolean _login(@NonNull final Runnable onFinish) {
        final String ppid;
        synchronized (state) {
            if (state.tpid == null || state.pid != null)
                return false;
            ppid = state.tpid;
            // Forced, so CONNECTING replaces any earlier state.
            SetSaveState(ESaveState.CONNECTING, true, true);
        }
        // Before the first server list there is nowhere to log in: it fails, and is tried again
        // after the backoff.
        if (connection == null) {
            onLoginFailed(onFinish);
            return true;
        }

        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
            Log.d(TAG, "Connecting with player id: " + ppid);
            Log.d(TAG, "Loading player data for: " + ppid);
        }

        final JSONObject post = new JSONObject();
        Utils.JSONPut(post, "cm", "save");
        Utils.JSONPut(post, "uid", ppid);
        Utils.JSONPut(post, "sh", hash("".getBytes()));
        Utils.JSONPut(post, "save", "");

        final String response = connection.SyncRequest(new Request.Data(post));
        // Every finished request, good or bad, starts a new srefresh gap, and max goes back to 0
        // so the next Write starts a new batch.
        synchronized (state) {
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }
        if (response == null) {
            onLoginFailed(onFinish);
            return true;
        }

        final JSONObject json = Utils.JSONParse(response);

        if (json == null) {
            onLoginFailed(onFinish);
            return true;
        }

        updateServersListFromJson(json);

        // A reply without a Stamp stores 0, which makes GetServerTime return 0.
        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");
        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Status: " + status);
        switch (status) {
            // "fail" together with a sid means the server holds a save for this player: it is
            // decoded and loaded as remote. Bad Base64 counts as an empty save.
            case "fail":
                if (json.has("sid")) {
                    final byte[] decompressed;
                    final String save = json.optString("save", "");
                    if(save.length() == 0) {
                        decompressed = "".getBytes();
                    } else {
                        byte[] compressed;
                        try {
                            compressed = Base64.decode(save);
                        } catch (Base64DecoderException e) {
                            compressed = "".getBytes();
                        }
                        decompressed = decompress(compressed);
                    }
                    // pid changes only inside the callback. Until it runs, BUSY stops any other
                    // request from starting.
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (state) {
                                state.pid = ppid;
                                state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                state.remote = decompressed;
                                state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                                state.did = json.optString("did", "");
                                state.flags.remove(EFlags.RECONNECT);
                            }
                            if (listener != null)
                                listener.OnPlayerConnect(ppid);
                            SetSaveState(ESaveState.IDLE, true, false);
                            onFinish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                        Log.d(TAG, "No save in cloud");
                }
                break;
            // "OK" means the server holds no save: remote is empty and the device id is this
            // device's.
            case "OK":
                if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                    Log.d(TAG, "No save in cloud");
                    Log.d(TAG, "Connected successfully.");
                }
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (state) {
                            state.pid = ppid;
                            state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            state.remote = "".getBytes();
                            state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.did = Communicator().GetDeviceID();
                            state.flags.remove(EFlags.RECONNECT);
                        }
                        if (listener != null)
                            listener.OnPlayerConnect(ppid);
                        SetSaveState(ESaveState.IDLE, true, false);
                        onFinish.run();
                    }
                });
                return true;
            default:
                break;
        }

        // A "fail" without a sid, or any other status, counts as a failed login and sets the
        // backoff.
        onLoginFailed(onFinish);

        return true;
    }

    /**
     * Runs only when a player is connected and no save is pending. A pending save therefore goes
     * out under the old id first, since _perform tries _write before this. It also needs tpid to
     * differ from pid, or RECONNECT to be set.
     */
    @WorkerThread
    private boolean _logout(@NonNull final Runnable onFinish) {
        final String ppid;
        synchronized (state) {
            if (state.pid == null || state.local != null)
                return false;
            if(state.pid.equals(state.tpid) && !state.flags.contains(EFlags.RECONNECT))
                return false;
            ppid = state.pid;
        }

        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Disconnecting with player id: " + ppid);

        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    state.pid = null;
                    state.sid = null;
                    state.did = null;
                    state.remote = null;
                    // Clearing these flags along with pid lets the next round log in to tpid, if
                    // it is not null, and start from a clean state.
                    state.flags.removeAll(Arrays.asList(EFlags.RECONNECT, EFlags.FORCE, EFlags.PRESERVE, EFlags.CONFLICT));
                }
                if (listener != null)
                    listener.OnPlayerDisconnect();
                SetSaveState(ESaveState.DISCONNECTED, true, false);
                onFinish.run();
            }
        });
        return true;
    }

    /**
     * Takes local and clears it while holding the lock, so Write calls made during the request
     * build up a new local. PRESERVE and FORCE are cleared here and come back only through
     * requeueFailedWrite.
     */
    private boolean _write(@NonNull final Runnable onFinish) {
        final byte[] save;
        final boolean preserve;
        final boolean force;
        synchronized (state) {
            if (state.pid == null || state.local == null || state.flags.contains(EFlags.CONFLICT))
                return false;
            save = state.local;
            state.local = null;
            preserve = state.flags.contains(EFlags.PRESERVE);
            force = state.flags.contains(EFlags.FORCE);
            state.flags.removeAll(Arrays.asList(EFlags.PRESERVE, EFlags.FORCE));
            SetSaveState(ESaveState.WRITING, true, true);
        }

        Assert.assertNotNull(connection);

        final byte[] compressed = compress(save);

        final String encoded = Base64.encode(compressed);

        final String hash;
        try {
            // The hash is the hex MD5 of the Base64 text that is sent, not of the raw save.
            hash = Utils.AsHex(MessageDigest.getInstance("MD5").digest(encoded.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        final JSONObject post = new JSONObject();
        Utils.JSONPut(post, "cm", "save");
            Utils.JSONPut(post, "uid", state.pid);
        Utils.JSONPut(post, "sh", hash);
        Utils.JSONPut(post, "save", encoded);
        if (state.sid != null) {
            Utils.JSONPut(post, "sid", state.sid.toString());
        }
        if (preserve) {
            Utils.JSONPut(post, "conflict", "1");
        }


        final String response = connection.SyncRequest(new Request.Data(post));
        synchronized (state) {
            min = SystemClock.elapsedRealtime() + srefresh;
            max = 0;
        }
        // No reply, or one that doesn't parse, puts the save back and sets the backoff.
        final JSONObject json = response != null ? Utils.JSONParse(response) : null;
        if (json == null) {
            requeueFailedWrite(save, preserve, force, true, onFinish);
            return true;
        }

        updateServersListFromJson(json);

        currentStamp = json.optLong("Stamp");
        stampUpdate = SystemClock.elapsedRealtime();

        final String status = json.optString("status", "Unknown");
        if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Status: " + status);
        switch (status) {
            // The bytes just sent become remote. If a newer save was queued during the request,
            // the state goes back to WRITE_PENDING and not IDLE.
            case "OK":
                GetAdSystem().AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        final boolean more;
                        synchronized (state) {
                            state.sid = Utils.OptIntFormJson(json, "sid", 0);
                            state.remote = save;
                            state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                            state.did = Communicator().GetDeviceID();
                            more = state.local != null ;
                            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
                                Log.d(TAG, "Saved successfully. New sid: " + state.sid);
                            }
                        }
                        SetSaveState(more ? ESaveState.WRITE_PENDING : ESaveState.IDLE, true, false);
                        onFinish.run();
                    }
                });
                return true;
            // A "fail" with a sid is a conflict: the server's copy becomes remote, local is
            // cleared, and CONFLICT blocks further writes until ResolveConflict is called.
            case "fail":
                if(json.has("sid")) {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                        Log.d(TAG, "Conflict while saving");
                    final byte[] decompressed;
                    try {
                        decompressed = decompress(Base64.decode(json.optString("save", "")));
                    } catch (Base64DecoderException e) {
                        throw new RuntimeException(e);
                    }
                    GetAdSystem().AddCallback(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (state) {
                                state.remote = decompressed;
                                state.sid = Utils.OptIntFormJson(json, "sid", 0);
                                state.did = json.optString("did", "");
                                state.timestamp = Utils.OptIntFormJson(json, "t", 0);
                                state.local = null;
                                state.flags.add(EFlags.CONFLICT);
                            }
                            if (listener != null)
                                //noinspection ConstantConditions
                                listener.OnSavesConflict(state.sid, state.remote, state.timestamp, state.did);
                            SetSaveState(ESaveState.CONFLICT, true, false);
                            onFinish.run();
                        }
                    });
                    return true;
                } else {
                    if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                        Log.d(TAG, "Unknown status");
                }
                break;
            default:
                if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                    Log.d(TAG, "Unknown status");
                break;
        }

        // An unknown answer keeps the save for another try, without the backoff, and is reported
        // as an error.
        requeueFailedWrite(save, preserve, force, false, onFinish);
        return true;
    }

    /**
     * Puts the failed save back only if no newer Write came in meanwhile; a newer save takes its
     * place, but its PRESERVE and FORCE flags are still set again. Because _write already reset
     * max to 0, _check's min(target, max) gives 0, so the retry waits only for min and forceMin.
     */
    private void requeueFailedWrite(@NonNull final byte[] save, final boolean preserve, final boolean force, final boolean backoff, @NonNull final Runnable onFinish) {
        synchronized (state) {
            if (state.local == null) {
                state.local = save;
                if (preserve)
                    state.flags.add(EFlags.PRESERVE);
                if (force)
                    state.flags.add(EFlags.FORCE);
            }
            if (backoff)
                forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
        }
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.OnSavesConnectionError();
                // The restored or newer save is still to be written.
                SetSaveState(ESaveState.WRITE_PENDING, true, false);
                onFinish.run();
            }
        });
    }

    /**
     * Returns -1 when there is nothing to do, otherwise the wait in milliseconds, floored at 0. A
     * forced write, a reconnect or a change of player id waits only for the backoff. Otherwise a
     * pending save is due at the latest of min(target, max), min and forceMin. For example, at
     * 10000 with target 12000, max 36000, min 20000 and forceMin 0, it waits 10000.
     */
    @CheckResult
    private long _check() {
        synchronized (state) {
            if (!Collections.disjoint(EnumSet.of(EFlags.FORCE, EFlags.RECONNECT), state.flags))
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            // && binds tighter than ||: either the player is to be unset, or a different id is
            // wanted.
            if( state.tpid == null && state.pid != null || state.tpid != null && !state.tpid.equals(state.pid) )
                return Math.max(forceMin - SystemClock.elapsedRealtime(), 0);
            if (state.local == null)
                return -1;
            return Math.max(Math.max(Math.max(Math.min(target, max), min), forceMin) - SystemClock.elapsedRealtime(), 0);
        }
    }

    /**
     * While BUSY is set nothing is posted, because onFinish calls this again when the request
     * ends.
     */
    private void _schedule() {
        synchronized (state) {
            if (state.flags.contains(EFlags.BUSY))
                return;
            long delay = _check();
            if (delay < 0)
                return;
            _schedule(delay);
        }
    }

    /**
     * Removes any runnable already posted, so at most one _perform is waiting. The runnable clears
     * scheduled only if it is still the current one.
     */
    private void _schedule(@IntRange(from=0) final long delay) {
        Assert.assertNotNull(handler);
        synchronized (state) {
            if (scheduled != null) {
                handler.removeCallbacks(scheduled);
                scheduled = null;
            }
            if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
                Log.d(TAG, "Scheduling after " + delay * 0.001 + " seconds");
            scheduled = new Runnable() {
                @Override
                public void run() {
                    synchronized (state) {
                        if (scheduled == this)
                            scheduled = null;
                    }
                    _perform();
                }
            };
            handler.postDelayed(scheduled, delay);
        }
    }

    /**
     * Checks again at run time, since state may have changed after the runnable was posted, and
     * posts again if the save is not yet due. The order write, logout, login means a pending save
     * is sent before the player changes. Each step returns false without side effects when it does
     * not apply.
     */
    private void _perform() {
        synchronized (state) {
            if (state.flags.contains(EFlags.BUSY))
                return;
            long delay = _check();
            if (delay < 0)
                return;
            if (delay > 0) {
                _schedule(delay);
                return;
            }
            state.flags.add(EFlags.BUSY);
        }

        final Runnable onFinish = new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    state.flags.remove(EFlags.BUSY);
                    _schedule();
                }
            }
        };

        if (_write(onFinish))
            return;
        if (_logout(onFinish))
            return;
        if (_login(onFinish))
            return;

        // When no step applied, this clears BUSY at once.
        onFinish.run();
    }

    /**
     * Hex MD5; used for the empty save that a login sends.
     */
    @CheckResult
    private @Nullable String hash(@NonNull byte[] data) {
        try {
            return Utils.AsHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            Assert.fail("MD5 not supported");
        }
        return null;
    }

    /**
     * Each "SV" entry is Base64 for a base URL, to which the update path is added. Entries that
     * cannot be read are skipped. A missing or empty list, or one with no usable entry, keeps the
     * current connection. Otherwise a new Connection replaces it, and OnSavesModuleReady fires
     * only when there was no connection before.
     */
    private void updateServersListFromJson(@NonNull JSONObject json) {
        JSONArray servers;
        try {
            servers = json.getJSONArray("SV");
        } catch (JSONException e) {
            return;
        }
        if (servers.length() == 0)
            return;

        final ArrayList<URL> urls = new ArrayList<>();
        for (int i = 0; i < servers.length(); ++i) {
            final String encoded;
            try {
                encoded = servers.getString(i);
            } catch (JSONException e) {
                continue;
            }
            byte[] bytes;
            try {
                bytes = Base64.decode(encoded);
            } catch (Base64DecoderException e) {
                continue;
            }
            final String urlstr = new String(bytes, Charset.forName("UTF-8")) + "/UDS/update_hd.php";
            URL url;
            try {
                url = new URL(urlstr);
            } catch (MalformedURLException e) {
                continue;
            }
            urls.add(url);
        }

        if (urls.size() == 0)
            return;

        final boolean callback = connection == null;
        connection = new Connection(urls.toArray(new URL[urls.size()]));
        if(callback)
            GetAdSystem().AddCallback(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.OnSavesModuleReady();
                }
            });
    }

    /**
     * Sets the backoff inside the callback and forces DISCONNECTED, so _check holds off the next
     * login for MIN_DELAY.
     */
    private void onLoginFailed(@NonNull final Runnable onFinish) {
        if (IsTestMode() && Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
            Log.d(TAG, "Couldn't connect");
        GetAdSystem().AddCallback(new Runnable() {
            @Override
            public void run() {
                synchronized (state) {
                    forceMin = SystemClock.elapsedRealtime() + MIN_DELAY;
                }
                if (listener != null)
                    listener.OnPlayerConnectionError();
                SetSaveState(ESaveState.DISCONNECTED, true, false);
                onFinish.run();
            }
        });
    }

    @SuppressWarnings("FieldCanBeLocal")
    private @NonNull ESaveState saveState = ESaveState.DISCONNECTED;

    /**
     * Does nothing when the state is unchanged. An unforced change does not replace CONNECTING or
     * WRITE_PENDING. When async is true, the change is handed to AddCallback; when it is false, it
     * runs on the calling thread.
     */
    private void SetSaveState(final @NonNull ESaveState state, final boolean force, final boolean async) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (Saves.this.state) {
                    if (saveState == state)
                        return;
                    if (force || !(saveState == ESaveState.CONNECTING || saveState == ESaveState.WRITE_PENDING))
                        saveState = state;
                    else
                        return;
                }
                if (listener != null)
                    listener.OnSavesStateChanged(state);
            }
        };
        if (async)
            GetAdSystem().AddCallback(runnable);
        else
            runnable.run();
    }

    /**
     * srefresh may be a number or a numeric string, and is raised to at least MIN_DELAY: "5000"
     * gives 15000, while 60000 stays 60000. A value that cannot be parsed leaves it unchanged.
     */
    @Override
    protected void Refresh(final int id, @NonNull final JSONObject data) {
        updateServersListFromJson(data);
        final Object srefresh = data.opt("srefresh");
        Integer value = null;
        if(srefresh instanceof Number) {
            value = ((Number) srefresh).intValue();
        } else if(srefresh instanceof String) {
            try {
                value = Integer.valueOf((String)srefresh);
            } catch (NumberFormatException e) {
            }
        }
        if(value != null)
            this.srefresh = Math.max(value, MIN_DELAY);
    }

    /**
     * Cached data only renews the server list; srefresh keeps its current value.
     */
    @Override
    protected void RefreshFromCache(@NonNull JSONObject data, long savedOn, long savedUptime) {
        updateServersListFromJson(data);
    }

}
