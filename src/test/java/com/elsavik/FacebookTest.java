/*
 * Drives the Facebook bridge under Robolectric by calling BFacebook and checking the callback
 * strings that Host records for the game side. The tests cover four flows: login, cancel and
 * logout; friend lists, pending requests and picture download against a local Backend; game
 * request dialogs; and purchase logging. LoginManager.signInAs picks who the next login succeeds
 * as, so a login made before any sign-in comes back canceled. Every flow except the purchase one
 * calls initializeFacebook and then facebookInit before anything else.
 */
package com.elsavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import backend.Backend;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.List;

import org.cocos2dx.cpp.Host;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
    /**
     * OR-ing 0x1 and 0x2 gives 3. The first test adds 0x4 to reach 7, and the login made with 7
     * ends with email granted next to public_profile and user_friends.
     */
    private static final int PUBLIC_PROFILE_AND_FRIENDS = 0x1 | 0x2;

    /** Each test starts with nobody logged in or about to log in. */
    @Before
    public void nobodyLoggedIn()
    {
        // The access token and the queued sign-in are static state, so both must be reset or one
        // test's login would carry into the next.
        AccessToken.setCurrentAccessToken(null);
        LoginManager.signInAs(null);
    }

    @Test
    public void loginIsCanceledUntilSomebodySignsInAndLogoutEndsIt()
    {
        Host.start();
        BFacebook.initializeFacebook();
        BFacebook.facebookInit();
        assertFalse(BFacebook.facebookIsLoggedIn());
        // With no sign-in queued, the login is reported as canceled with an empty id, and
        // getFBUserID stays empty.
        BFacebook.facebookLogin(PUBLIC_PROFILE_AND_FRIENDS);
        Host.await("BFacebook.loginCallback(, canceled)");
        assertEquals("", BFacebook.getFBUserID());

        // Queues the id that the next login succeeds as.
        LoginManager.signInAs("10001");
        // 3 | 0x4 = 7 also asks for email, and the check below expects the three permissions in
        // this order.
        BFacebook.facebookLogin(PUBLIC_PROFILE_AND_FRIENDS | 0x4);
        Host.await("BFacebook.loginCallback(10001, )");
        assertEquals(List.of("user_friends", "public_profile", "email"), AccessToken.getCurrentAccessToken().getPermissions());
        assertTrue(BFacebook.facebookIsLoggedIn());
        // A later start finds the session still there.
        BFacebook.facebookInit();
        Host.await("BFacebook.loginCallback(10001, )", 2);
        // Logout clears both the logged-in state and the stored user id.
        BFacebook.facebookLogout();
        assertFalse(BFacebook.facebookIsLoggedIn());
        assertEquals("", BFacebook.getFBUserID());

        // Somebody whose profile the Graph cannot give is logged in all the same.
        LoginManager.signInAs("10099");
        BFacebook.facebookLogin(PUBLIC_PROFILE_AND_FRIENDS);
        Host.await("BFacebook.loginCallback(10099, )");
    }

    @Test
    public void friendsRequestsAndPicturesComeFromTheGraph() throws Exception
    {
        // The backend serves the Graph pictures, and setPictureServer points picture downloads at
        // its address before any login.
        Backend backend = new Backend(Host.KEY);
        Activity activity = Host.start().get();
        GraphRequest.setPictureServer(backend.address());
        BFacebook.initializeFacebook();
        BFacebook.facebookInit();
        LoginManager.signInAs("10001");
        BFacebook.facebookLogin(PUBLIC_PROFILE_AND_FRIENDS);
        Host.await("BFacebook.loginCallback(10001, )");

        BFacebook.loadAppFriendList();
        // The match ends with ']', so the expected friend must be the last entry of the returned
        // array.
        assertTrue(Host.await("BFacebook.loadAppFriendListResponce(").contains("{\"id\":\"10002\",\"name\":\"Ben Stone\"}]"));
        BFacebook.loadInvitableFriendList();
        assertTrue(Host.await("BFacebook.loadInvitableFriendListResponce(").contains("{\"id\":\"10003\",\"name\":\"Carl Moss\"}]"));
        BFacebook.checkAllPendingRequests();
        assertTrue(Host.await("BFacebook.checkAllPendingRequestsResponce(").contains("\"id\":\"50001_10001\""));
        // The second check must return an empty data array, so deleteAppRequest has to take effect
        // before that check runs.
        BFacebook.deleteAppRequest("50001_10001");
        BFacebook.checkAllPendingRequests();
        assertEquals("BFacebook.checkAllPendingRequestsResponce({\"data\":[]})", Host.await("BFacebook.checkAllPendingRequestsResponce(", 2));

        String folder = activity.getFilesDir().getAbsolutePath() + "/";
        BFacebook.loadUserPicture("10002", folder, "avatar", 50, 50);
        // The picture is saved as fb_icon_<id>_<key>.png inside the given folder, which here gives
        // fb_icon_10002_avatar.png.
        String path = folder + "fb_icon_10002_avatar.png";
        // The callback JSON writes each slash of the path as \/, so the expected string applies
        // the same replace.
        Host.await("BFacebook.loadUserPicture({\"fb_id\":\"10002\",\"path\":\"" + path.replace("/", "\\/") + "\",\"key\":\"avatar\"})");
        // A non-empty file shows that the downloaded bytes were written to disk.
        assertTrue(new File(path).length() > 0);
        backend.stop();
    }

    @Test
    public void gameRequestsCompleteCancelOrFailAsTheDialogAnswers()
    {
        Host.start();
        BFacebook.initializeFacebook();
        BFacebook.facebookInit();
        // Before any login, sending a present ends in sendPresentToFriendError.
        BFacebook.sendPresentToFriend("dress_7", "A present", "For you", "gift", "10002");
        Host.await("BFacebook.sendPresentToFriendError()");

        LoginManager.signInAs("10002");
        BFacebook.facebookLogin(PUBLIC_PROFILE_AND_FRIENDS);
        Host.await("BFacebook.loginCallback(10002, )");
        // Recipients are passed as one comma-separated id list. The first dialog completes and the
        // second, sent to the same two friends, is canceled, so the test depends on this order of
        // answers.
        BFacebook.askForItemFromFriends("dress_7", "Need a dress", "Lend me yours?", "askfor", "10001,10004");
        Host.await("BFacebook.sendPresentToFriendCompleted()");
        BFacebook.sendPresentToFriend("dress_7", "A present", "For you", "gift", "10001,10004");
        Host.await("BFacebook.sendPresentToFriendCanceled()");

        // The asked friend sees the request.
        AccessToken.setCurrentAccessToken(new AccessToken("t", "10004", List.of(), new java.util.Date(System.currentTimeMillis() + 60000)));
        BFacebook.checkAllPendingRequests();
        // The ask was sent with the type "askfor" and comes back with the action type ASKFOR.
        assertTrue(Host.await("BFacebook.checkAllPendingRequestsResponce(").contains("\"action_type\":\"ASKFOR\""));
    }

    @Test
    public void aPurchaseIsLoggedToAppEvents()
    {
        Host.start();
        BFacebook.initializeFacebook();
        // The purchase is recorded as "2.5 USD". No login or facebookInit is needed before logging
        // app events.
        BFacebook.sendInAppPurchaseEvent(2.5f, "USD");
        assertEquals(List.of("2.5 USD"), AppEventsLogger.getPurchases());
    }
}
