/*
 * Tests the communicator's refresh cycle, first against a keyed Backend and then against a
 * scripted HTTP server. The first test checks that a refresh starts the registered module, builds
 * and sends the query, and passes the reply to the module and the game. It also checks that
 * ReportError posts an err command with a Base64 message. The second test builds each reply's hash
 * with the connection's own GetHash, so it can supply a stale stamp or a hash over a different
 * body and check that both are refused while the stored stamp stays. Each later refresh there is
 * triggered by returning the activity to the foreground.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest
{
    @Test
    public void refreshIsSignedCachedAndToldToTheModulesAndTheGame() throws Exception
    {
        Backend backend = new Backend(Host.KEY);
        Host.start();
        Communicator communicator = new Communicator(Host.bridge(com.obvovel.adsystemnative.Communicator.class, 1), Host.parameters(backend));
        // Module id 4 comes back as the first argument of its native callbacks.
        Module module = new com.obvovel.adsystemnative.Module(4, communicator, "Game");
        communicator.Start();

        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        assertTrue(Host.calls().contains("Communicator.nativeOnCommunicatorDeviceIdLoaded(1)"));
        assertTrue(Host.calls().contains("Module.nativeStart(4)"));
        // This first refresh is numbered 1, and the number rises by one on each later refresh, as
        // the 2 and 3 in the failure test show.
        assertTrue(Host.await("Module.nativeBuildRefreshQuery(4, 1, ").endsWith(", false)"));
        assertTrue(Host.await("Module.nativeRefresh(4, 1, ").contains("\"OfferUID\":11"));
        // The first query the backend received is the refresh, sent with command ss.
        JSONObject query = backend.received.get(0);
        assertEquals("ss", query.getString("cm"));
        assertEquals("fashion", query.getString("app"));
        assertTrue(new JSONObject(communicator.GetLastResponse()).has("OfferUID"));
        assertTrue(communicator.IsTestMode());
        // Server time is in seconds, so it is compared with the local clock divided by 1000,
        // allowing up to five seconds of difference.
        assertTrue(Math.abs(communicator.GetServerTime() - System.currentTimeMillis() / 1000) < 5);

        communicator.ReportError("Texture missing: dress_12.png", true);
        JSONObject report = backend.received.get(backend.received.size() - 1);
        assertEquals("err", report.getString("cm"));
        // The message travels Base64-encoded, and decoding it as UTF-8 must give the original text
        // back.
        assertEquals("Texture missing: dress_12.png", new String(Base64.decode(report.getString("msg")), StandardCharsets.UTF_8));
        module.Release();
        communicator.Release();
        backend.stop();
    }

    /** A server that answers each request with the next scripted body and hash. */
    private static HttpServer scripted(LinkedBlockingQueue<Pair<String, String>> replies) throws Exception
    {
        // Port 0 asks the system for a free loopback port, which the test reads back through
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            Pair<String, String> reply;
            try
            {
                // take blocks the handler until the test queues a reply, so each request gets the
                // next reply in queue order.
                reply = replies.take();
            }
            catch (InterruptedException e)
            {
                // An interrupted wait returns without sending any response.
                return;
            }
            byte[] body = reply.first.getBytes(StandardCharsets.UTF_8);
            // The hash goes in the Content-Hash header, next to a body whose length is declared up
            // front.
            exchange.getResponseHeaders().set("Content-Hash", reply.second);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void aReplyWithAnOlderStampOrAWrongHashFails() throws Exception
    {
        LinkedBlockingQueue<Pair<String, String>> replies = new LinkedBlockingQueue<>();
        HttpServer server = scripted(replies);
        ActivityController<AppActivity> controller = Host.start();
        Map<Integer, Object> parameters = Host.parameters(new Backend(Host.KEY));
        parameters.put(Parameters.EKey.COMMUNICATOR_SERVER_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/UDS/update_hd.php");
        Communicator communicator = new Communicator(Host.bridge(com.obvovel.adsystemnative.Communicator.class, 1), parameters);
        Connection connection = communicator.DefaultConnection();
        Module module = new com.obvovel.adsystemnative.Module(4, communicator, "Game");

        // The hash is taken with the communicator's own connection, so this reply is accepted.
        replies.add(Pair.create("{\"Stamp\":2000}", connection.GetHash("{\"Stamp\":2000}")));
        communicator.Start();
        Host.await("Communicator.nativeOnCommunicatorResponseReceived(1)");
        assertEquals(2000, communicator.GetTimeStamp());
        // A reply's number that is null or no number reads as missing.
        assertEquals(60, Utils.OptLongFormJson(new JSONObject("{\"Refresh\":null}"), "Refresh", 60));
        assertEquals(3, Utils.OptIntFormJson(new JSONObject("{\"OfferID\":\"soon\"}"), "OfferID", 3));

        // Coming back to the foreground forces a refresh.
        replies.add(Pair.create("{\"Stamp\":1000}", connection.GetHash("{\"Stamp\":1000}")));
        controller.pause().stop().restart().resume();
        // Stamp 1000 is older than the stored 2000, so refresh 2 fails for both the module and the
        // communicator.
        Host.await("Module.nativeRefreshFailed(4, 2)");
        Host.await("Communicator.nativeOnCommunicatorResponseReceiveFailed(1)");

        // The hash covers a body with stamp 2999 while the body sent carries 3000, so the check
        // fails and refresh 3 is rejected.
        replies.add(Pair.create("{\"Stamp\":3000}", connection.GetHash("{\"Stamp\":2999}")));
        controller.pause().stop().restart().resume();
        Host.await("Module.nativeRefreshFailed(4, 3)");
        // Neither failed reply replaced the stamp from the first accepted reply.
        assertEquals(2000, communicator.GetTimeStamp());
        module.Release();
        communicator.Release();
        server.stop(0);
    }
}
