/*
 * Runs the game's own Request and Session over a Connection to the test back end, with this
 * package's native-side listener classes. The adsystem Request and Session share simple names with
 * these listeners, so they are written out in full. A request signed with the wrong key is
 * expected to fail.
 */
package com.obvovel.adsystemnative;

import static org.junit.Assert.assertTrue;

import backend.Backend;

import com.obvovel.adsystem.Connection;

import java.net.URL;

import org.cocos2dx.cpp.Host;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest
{
    @Test
    public void theGamesOwnRequestsAndSessionsAreSignedAndAnswered() throws Exception
    {
        Backend backend = new Backend(Host.KEY);
        Host.start();
        URL[] urls = {new URL(backend.url())};
        JSONObject score = new JSONObject().put("cm", "score").put("score", 1200);

        com.obvovel.adsystem.Request request = new Connection(urls, Host.KEY).Request(new com.obvovel.adsystem.Request.Data(score, false));
        // Listener number 5 comes back as the first argument of both the validated and the
        // received callback.
        request.SetListener(new Request(5));
        request.Start();
        assertTrue(Host.await("Request.nativeOnResponseValidated(5, ").contains("\"score\":1200"));
        assertTrue(Host.await("Request.nativeOnResponseReceived(5, ").contains("\"score\":1200"));

        com.obvovel.adsystem.Session session = new Connection(urls, Host.KEY).OpenSession();
        session.SetListener(new Session(6));
        // The last argument, 42, is user data that the session hands back at the end of its update
        // callback.
        session.Request(new com.obvovel.adsystem.Request.Data(score, false), 42L);
        assertTrue(Host.await("Session.nativeOnSessionUpdatedWithUserData(6, ").endsWith(", 42)"));
        // Canceled and asked again at once: the new request keeps its own data.
        session.Request(new com.obvovel.adsystem.Request.Data(score, false), 43L);
        session.Cancel();
        session.Request(new com.obvovel.adsystem.Request.Data(score, false), 44L);
        // The second update callback carries 44, so the canceled request with 43 never reported.
        assertTrue(Host.await("Session.nativeOnSessionUpdatedWithUserData(6, ", 2).endsWith(", 44)"));

        // The back end refuses a request signed with another key.
        com.obvovel.adsystem.Request refused = new Connection(urls, "another-key").Request(new com.obvovel.adsystem.Request.Data(score, false));
        refused.SetListener(new Request(7));
        refused.Start();
        // A request signed with another key ends in the request-failed callback instead of a
        // response.
        Host.await("Request.nativeOnRequestFailed(7, 2, Couldn't get response)");
        backend.stop();
    }
}
