/*
 * Exercises the static Utils behind the GCS wrapper: cache, hashes, resumable downloads, signed
 * POSTs, connectivity checks and a one-shot timer. Each reports to the game through callbacks that
 * the test awaits by their text. The servers come from Backend and, in one test, from a bare
 * HttpServer that ignores ranges and delays its POST answers.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GcsTest
{
    @Test
    public void theGameIsToldOfTheStartAndGetsCacheFactsAndHashes() throws Exception
    {
        Host.start();
        GCSWrapper.getInstance().init();
        Host.await("GCSWrapper.nativeInit()");
        Utils.SaveCache("wardrobe", "red-dress");
        assertEquals("red-dress", Utils.LoadCache("wardrobe"));
        // A key that was never saved loads as an empty string, not null.
        assertEquals("", Utils.LoadCache("shoes"));
        // GetDataHash answers with 40 hex digits and GetFileHash below with 32 for the same three
        // bytes abc, so the two use different digests.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.GetDataHash("abc"));

        // The file goes under the root folder because GetFileHash takes a path relative to it.
        Files.write(new File(Utils.GetPathToRootFolder() + "look.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.GetFileHash("look.txt"));
        // A missing file hashes to an empty string.
        assertEquals("", Utils.GetFileHash("missing.txt"));
        // The async form returns an id and later reports, under that id, the same hash as the
        // synchronous call.
        int id = Utils.GetFileHashAsync("look.txt");
        Host.await("Utils.OnCalculatedHash(" + id + ", 900150983cd24fb0d6963f7d28e17f72)");
    }

    @Test
    public void downloadsResumeAndSignedPostsAreAnsweredOrRefused() throws Exception
    {
        Backend backend = new Backend(Host.KEY);
        Host.start();
        byte[] whole = Files.readAllBytes(new File(Backend.DATA, "files/dlc/outfits/summer.json").toPath());
        // The partial download sits next to the target with a .tmp suffix, and its folder is made
        // first.
        File partial = new File(Utils.GetPathToRootFolder() + "dl/summer.json.tmp");
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(whole, 2500));
        // The last argument is the full length of the file.
        int id = Utils.DownloadFile(77, backend.address() + "/dlc/outfits/summer.json", "dl/summer.json", "player-7", whole.length);
        Host.await("Utils.OnFinish(77, " + id + ")");
        // The first progress report starts at 3524, the 2500 bytes kept plus one 1024-byte step,
        // so the download resumed instead of restarting.
        assertTrue(Host.await("Utils.OnRegisterProgress(77, " + id + ", ").startsWith("Utils.OnRegisterProgress(77, " + id + ", 3524, "));
        assertTrue(Arrays.equals(whole, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dl/summer.json").toPath())));
        int missing = Utils.DownloadFile(77, backend.address() + "/dlc/none.json", "dl/none.json", "player-7", 10);
        // A path the back end does not serve fails with code 5.
        Host.await("Utils.OnFail(77, " + missing + ", 5)");

        String data = "{\"cm\":\"score\",\"score\":900}";
        // The signature is the data hash of the key followed by the data, and signing the data
        // alone below is refused.
        Utils.PostRequest(88, backend.url(), data, Utils.GetDataHash(Host.KEY + data));
        String answer = Host.await("Utils.OnRequestSuccess(88, ");
        assertTrue(answer.contains("\"score\":900"));
        Utils.PostRequest(89, backend.url(), data, Utils.GetDataHash(data));
        Host.await("Utils.OnRequestFail(89, Cannot connect, 10)");
        backend.stop();
        // Nothing listens any more: refused three times, then reported.
        Utils.PostRequest(90, backend.url(), data, Utils.GetDataHash(Host.KEY + data));
        Host.await("Utils.OnRequestFail(90, Cannot connect, 10)");

        // A server that ignores ranges and takes a second to answer a POST.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached thread pool lets the second POST be handled while the first is still asleep.
        plain.setExecutor(Executors.newCachedThreadPool());
        plain.createContext("/", exchange -> {
            // The request body is read in full before any answer is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = whole;
            if (exchange.getRequestMethod().equals("POST"))
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                body = "{}".getBytes(StandardCharsets.UTF_8);
                // The POST reply carries a Content-Hash header along with the body {}.
                exchange.getResponseHeaders().set("Content-Hash", "hash");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        plain.start();
        String address = "http://127.0.0.1:" + plain.getAddress().getPort();
        // The whole file comes back and replaces the partial one.
        Files.write(partial.toPath(), Arrays.copyOf(whole, 2500));
        int again = Utils.DownloadFile(77, address + "/summer.json", "dl/summer.json", "player-7", whole.length);
        Host.await("Utils.OnFinish(77, " + again + ")");
        assertTrue(Arrays.equals(whole, Files.readAllBytes(new File(Utils.GetPathToRootFolder() + "dl/summer.json").toPath())));
        // A newer POST replaces one still in flight, which ends without a word.
        Utils.PostRequest(91, address, data, "");
        // 200 ms is well inside the handler's one-second sleep, so request 91 is still in flight
        // when 92 is sent.
        Thread.sleep(200);
        Utils.PostRequest(92, address, data, "");
        Host.await("Utils.OnRequestSuccess(92, ");
        // No OnRequest callback may mention 91, and the recorded calls are printed if one does.
        assertFalse(Host.calls().toString(), Host.calls().stream().anyMatch(call -> call.startsWith("Utils.OnRequest") && call.contains("(91")));
        plain.stop(0);
    }

    @Test
    public void connectivityIsCheckedAndItsChangesAndTheTimerReachTheGame() throws Exception
    {
        Backend backend = new Backend(Host.KEY);
        AppActivity activity = Host.start().get();
        assertTrue(Utils.IsConnectedToInternet());
        Backend gone = new Backend(Host.KEY);
        gone.stop();
        // The first address belongs to a back end that is already stopped. With 2 the check
        // reaches the live store page and gives true, and with 1 it gives false.
        Utils.CheckInternetConnection(new String[] {gone.address() + "/", backend.address() + "/store/details.html"}, 2);
        Host.await("Utils.OnInternetConnectionCheck(true)");
        Utils.CheckInternetConnection(new String[] {gone.address() + "/", backend.address() + "/store/details.html"}, 1);
        Host.await("Utils.OnInternetConnectionCheck(false)");

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is saved and then set to null, so the connectivity broadcast makes
        // Utils report the loss.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await("Utils.OnInternetDisconnected()");
        assertFalse(Utils.IsConnectedToInternet());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await("Utils.OnInternetConnected()");

        // The 500 ms timer is removed before it fires, and the 1000 ms one fires once the looper
        // has run that long, so exactly one OnRunnable reaches the game.
        Utils.PostRunnable(500);
        Utils.RemoveRunnable();
        Utils.PostRunnable(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, Host.calls().stream().filter(call -> call.equals("Utils.OnRunnable()")).count());
        backend.stop();
    }
}
