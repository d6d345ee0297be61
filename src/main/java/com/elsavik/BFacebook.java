/*
 * Connects a Cocos2d-x game to the Facebook Android SDK. Static methods called from native code
 * start login, Graph API requests, game-request dialogs and purchase logging, and results go back
 * through the native methods declared here. The one instance, mInstance, holds the callback
 * manager and the app events logger that these methods share. initializeFacebook must run before
 * sendInAppPurchaseEvent, and facebookInit must create mCallbackManager before login or a dialog
 * registers with it; onActivityResult then forwards activity results to that manager. Graph
 * requests run asynchronously with the current access token, and most pass the raw response text
 * to native code unparsed.
 */
package com.elsavik;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class BFacebook 
{
    /**
     * Bit flags that the caller ORs into facebookLogin's argument; for example 3 (public profile
     * plus user friends) asks for two read permissions.
     */
    private static final int FB_PUBLIC_PROFILE = 0x00000001;
    private static final int FB_USER_FRIENDS = 0x00000002;
    private static final int FB_EMAIL = 0x00000004;
    private static final int FB_PUBLISH_ACTIONS = 0x00000008;
    /**
     * Created when the class loads, so static methods can always reach the instance fields and the
     * instance-bound native callbacks through it.
     */
    public static final BFacebook mInstance = new BFacebook();
    static Logger log = Logger.getLogger(BFacebook.class.getName());

    /**
     * The cast throws ClassCastException if the Cocos2d-x context is not a Cocos2dxActivity.
     */
    public Cocos2dxActivity getGameActivity()
    {
        return (Cocos2dxActivity) Cocos2dxActivity.getContext();
    }
        
    /**
     * Returns null until initializeFacebook has set the logger.
     */
    public AppEventsLogger getAppEventsLogger()
    {
        return mAppLogger;
    }    
    
    /**
     * Set by facebookInit and null before it; onActivityResult checks for that null, but
     * facebookLogin and the dialog methods pass it on unchecked.
     */
    public CallbackManager mCallbackManager;
    
    /**
     * Built by initializeFacebook, once the SDK is initialized.
     */
    private AppEventsLogger mAppLogger;

    /**
     * Implemented in native code. loginCallback receives a user id with an empty error on success,
     * or an empty id with error text; the other callbacks are instance methods, reached through
     * mInstance.
     */
    public static native void loginCallback(String aUserID, String aError);
    private native void loadAppFriendListResponce(String aJsonData);
    private native void loadInvitableFriendListResponce(String aJsonData);
    private native void checkAllPendingRequestsResponce(String aJsonData);
    private native void sendPresentToFriendCanceled();
    private native void sendPresentToFriendCompleted();
    private native void sendPresentToFriendError();
    private native void loadUserPicture(String aParam);
    
    ///////////////////////////////////////////////////
    // Facebook init
    public static void initializeFacebook()
	{
		// The SDK is initialized first because the logger on the next line is built from the
		// initialized SDK.
		FacebookSdk.sdkInitialize(mInstance.getGameActivity());
		mInstance.mAppLogger = AppEventsLogger.newLogger(mInstance.getGameActivity());
		log.info("BFacebook::initializeFacebook JAVA");
	}
    
    public static void facebookInit()
    {
    	log.info("BFacebook::facebookInit JAVA ");
    	// Create a callback manager to handle the login responses
    	mInstance.mCallbackManager = CallbackManager.Factory.create();
    	
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
        
    	// Only a non-null, unexpired token is reported to native code; an absent or expired token
    	// is just logged, so native code gets no callback in those cases.
    	if (accessToken != null)
		{
			if (!accessToken.isExpired())
			{
				log.info("BFacebook::facebookInit JAVA accessToken is valid");
				log.info(accessToken.getUserId());     
                loginCallback(accessToken.getUserId(), "");
			}
			else
			{
				log.info("BFacebook::facebookInit JAVA accessToken is expire");
			}
		}
		else
		{
			log.info("BFacebook::facebookInit JAVA accessToken is NULL");
		}
    }
    
    public static boolean facebookIsLoggedIn()
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // This is the same validity test facebookInit and getFBUserID use.
        return (accessToken != null && !accessToken.isExpired());
    }
    
    ///////////////////////////////////////////////////
    public static String getFBUserID()
    {
        // The empty string stays the result when there is no token or the token has expired.
        String res = "";
        log.info("BFacebook::getFBUserID JAVA");
        
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        
        if (accessToken != null)
        {
            if (!accessToken.isExpired())
            {
                log.info("BFacebook::getFBUserID JAVA accessToken is valid");
                log.info(accessToken.getUserId());
                res = accessToken.getUserId();
            }
        }
        return res;
    }
    
    ///////////////////////////////////////////////////
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This guard skips forwarding when facebookInit has not yet created the callback manager.
        if(mInstance != null && mInstance.mCallbackManager != null)
        {
            // Facebook
            mInstance.mCallbackManager.onActivityResult(requestCode,
                    resultCode, data);
        }
    }
    
    ///////////////////////////////////////////////////
    public static void facebookLogin(int aPermitions)
    {
    	log.info("TEST BFacebook::facebookLogin JAVA");

        // Permissions are added in a fixed order: user_friends, public_profile, email. For
        // example, flags 5 give ["public_profile", "email"], and 0 gives an empty list.
        List<String> permissions = new ArrayList<String>();

        if ((aPermitions & FB_USER_FRIENDS) != 0)
        {
            permissions.add("user_friends");
        }

        if ((aPermitions & FB_PUBLIC_PROFILE) != 0)
        {
            permissions.add("public_profile");
        }

        if ((aPermitions & FB_EMAIL) != 0)
        {
            permissions.add("email");
        }

        // The loop only logs each requested permission.
        for (Iterator<String> iterator = permissions.iterator(); iterator.hasNext();)
        {
            String perm = iterator.next();
            Log.d("BFacebook", "TEST BFacebook::facebookLogin perm{} JAVA" + perm);
        }

        log.info("TEST BFacebook::facebookLogin List<String> JAVA");

        // Login starts here; its outcome reaches the callback registered below only once
        // onActivityResult passes the activity result to mCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(mInstance.getGameActivity(), permissions);

    	log.info("TEST BFacebook::facebookLogin LoginManager JAVA");
    	
        // The callback is registered on whatever manager facebookInit last created.
        LoginManager.getInstance().registerCallback(mInstance.mCallbackManager,
            new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
            	log.info("TEST BFacebook::LoginManager onSuccess");
            	
            	
            	final AccessToken accessToken = loginResult.getAccessToken();
                // After login, the user id is taken from the /me response rather than the token,
                // unless that request fails; optString returns "" if the field is absent.
                GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // If the request fails, object is null and the token's user id is
                        // reported.
                        if (object == null) {
                            loginCallback(accessToken.getUserId(), "");
                            return;
                        }
                        log.info(object.optString("name"));
                        log.info(object.optString("id"));
                        log.info(accessToken.getUserId());
                        
                        // Native code receives the id from the /me response, with an empty error
                        // to mark success.
                        loginCallback(object.optString("id"), ""); 
                    }
                });
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
            	log.info("TEST BFacebook::LoginManager onCancel");
                // A cancel reaches native code as an empty id with the error text "canceled".
                loginCallback("", "canceled");
            }

            @Override
            public void onError(FacebookException error)
            {
            	log.info("TEST BFacebook::LoginManager onError");
                // The error text is the exception's toString, so native code sees the message
                // text.
                loginCallback("", error.toString());
            }
        });
    }
    
    public static void facebookLogout()
    {
        LoginManager.getInstance().logOut();
    }
    
    public static void loadAppFriendList()
    {
        log.info("BFacebook::loadAppFriendList");
        /* make the API call */
        Bundle parameters = new Bundle();
        // The fields parameter limits each friend entry to its id and name.
        parameters.putString("fields", "id,name");
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/friends/",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response)
                    {
                        log.info("BFacebook::loadAppFriendList onCompleted");
                        // The raw JSON text goes to native code as is; no status or error is
                        // checked here.
                        String res = response.getRawResponse();
                        mInstance.loadAppFriendListResponce(res);
                    }
                }
        ).executeAsync();
    }
    
    
    public static void loadInvitableFriendList()
    {
        /* make the API call */
    	Bundle parameters = new Bundle();
        // Here the fields include picture as well as id and name.
        parameters.putString("fields", "id, name, picture");

    	new GraphRequest(
        		AccessToken.getCurrentAccessToken(),
        		"/me/invitable_friends",
    		    parameters,
    		    HttpMethod.GET,
    		    new GraphRequest.Callback() {
    		        public void onCompleted(GraphResponse response) {
    		            String res = response.getRawResponse();
                        // As with the app friend list, the raw response text goes to native code
                        // unparsed.
                        mInstance.loadInvitableFriendListResponce(res);
    		        }
    		    }
    		).executeAsync();
    }
    
    public static void askForItemFromFriends(
    		final String aObjectId,
    		final String aTitle, 
    		final String aMessage, 
    		final String aData, 
    		final String aFrom)
    {
        // Dialog results come back through the shared callback manager, so onActivityResult must
        // forward them.
        GameRequestDialog requestDialog = new GameRequestDialog(Cocos2dxActivity.getActivity());
        // Asking for items and sending presents both report through the sendPresentToFriend native
        // callbacks, so native code gets the same three outcomes for either.
        requestDialog.registerCallback(mInstance.mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
            	mInstance.sendPresentToFriendCompleted();
            }

            public void onCancel() {
            	mInstance.sendPresentToFriendCanceled();
            }

            public void onError(FacebookException error) {
            	mInstance.sendPresentToFriendError();
            }
             
        });
        // aFrom is a comma-separated list of recipient ids; for example "12,34" gives two
        // recipients. Spaces are kept, trailing empty entries are dropped, and a null aFrom throws
        // NullPointerException.
        String [] recipients =  aFrom.split(",");

        // The array is copied into an ArrayList to give the builder a List.
        List<String> listRecipients = new ArrayList<String>(Arrays.asList( recipients));
        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle(aTitle)
                .setMessage(aMessage)
                .setData(aData)
                .setObjectId(aObjectId)
                .setRecipients(listRecipients)
                .setActionType(GameRequestContent.ActionType.ASKFOR)
                .build();
        
        // When canShow is false nothing is shown and no native callback fires.
        if (requestDialog.canShow(content))
        {
        	requestDialog.show(Cocos2dxActivity.getActivity(), content);
        }
    }
    
    public static void sendPresentToFriend(
    		final String aObjectId, 
    		final String aTitle, 
    		final String aMessage, 
    		final String aData, 
    		final String aFrom)
    {
        GameRequestDialog requestDialog = new GameRequestDialog(Cocos2dxActivity.getActivity());
        requestDialog.registerCallback(mInstance.mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            public void onSuccess(GameRequestDialog.Result result) {
            	mInstance.sendPresentToFriendCompleted();
            }

            public void onCancel() {
            	mInstance.sendPresentToFriendCanceled();
            }

            public void onError(FacebookException error) {
            	mInstance.sendPresentToFriendError();
            }
             
        });
        // Unlike askForItemFromFriends, aFrom is used whole as one recipient and is not split on
        // commas.
        List<String> recipients = new ArrayList<String>();
        recipients.add(aFrom);

        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle(aTitle)
                .setMessage(aMessage)
                .setData(aData)
                .setObjectId(aObjectId)
                .setRecipients(recipients)
                .setActionType(GameRequestContent.ActionType.SEND)
                .build();
        // As above, no native callback fires when the dialog cannot be shown.
        if (requestDialog.canShow(content))
        {
        	requestDialog.show(Cocos2dxActivity.getActivity(), content);
        }
    }
    
    public static void checkAllPendingRequests()
    {
        Bundle parameters = new Bundle();
        // The fields ask for each request's id, object, action type, sender and data, which native
        // code parses from the raw text.
        parameters.putString("fields", "id, object, action_type, from, data");

        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/apprequests",
                parameters,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        String res = response.getRawResponse();
                        mInstance.checkAllPendingRequestsResponce(res);
                    }
                }
        ).executeAsync();
    }
    
    /**
     * path_id is used directly as the Graph node path; the empty callback means the delete result
     * is ignored.
     */
    public static void deleteAppRequest(String path_id)
    {
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + path_id,
                null,
                HttpMethod.DELETE,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                    }
                }
        ).executeAsync();
    }
    
    
    // Downloads the user's picture and saves it as a PNG under aPath
    public static void loadUserPicture(final String aFbID, final String aPath, final String aKey, int width, int height)
    {
        final Bundle parameters = new Bundle();
        // For example, aFbID "42" at 100 by 100 gives
        // "/42/picture?width=100&height=100&redirect=false". The redirect=false parameter makes
        // Graph return JSON holding the image URL under data.url instead of the image itself.
        String url = "/" + aFbID + "/picture?width=" + width + "&height=" + height + "&redirect=false";
        
        // For example, aPath "/files/", aFbID "42" and aKey "big" give
        // "/files/fb_icon_42_big.png". aPath is joined without a separator, so it must end with
        // one.
        final String path = aPath + "fb_icon_" + aFbID + "_" + aKey + ".png";
        
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                url,
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        try
                        {
                            // If the response has no JSON body, or it lacks data or url, an
                            // exception is thrown and caught below. No download starts then and
                            // native code gets no callback.
                            JSONObject object = response.getJSONObject();
                            JSONObject data = object.getJSONObject("data");

                            String res = data.getString("url");
                            
                            URL url = new URL(res);
                            
                            // The download runs off the main thread in doInBackground;
                            // onPostExecute then runs on the UI thread to report the result.
                            new AsyncTask<URL, Void, Bitmap>()
                            {

                                @Override
                                protected Bitmap doInBackground(URL ... params)
                                {
                                    try
                                    {
                                        URLConnection conn = params[0].openConnection();
                                        conn.connect();
                                        
                                        // decodeStream returns null for data it cannot decode, and
                                        // saveBitmap then writes nothing.
                                        Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());
                                        
                                        // The file is written on the background thread, before
                                        // onPostExecute reports its path.
                                        saveBitmap(bmp, path);
                                        
                                        return bmp;
                                    }
                                    catch (IOException e)
                                    {
                                        
                                    }
                                    
                                    // Failed downloads end here with null, and onPostExecute still
                                    // reports the path even though no file was written.
                                    return null;
                                }
                                
                                private void saveBitmap(Bitmap aBitmap, String aPath)
                                {
                                    if(aBitmap != null)
                                    {
                                        FileOutputStream out = null;
                                        try
                                        {
                                            File icon = new File(aPath);
                                            out = new FileOutputStream(icon);
                                            // PNG is lossless, so Android ignores the quality
                                            // argument of 100 for this format.
                                            aBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        finally
                                        {
                                            try
                                            {
                                                // The stream is closed in finally so the file handle
                                                // is released even if compression throws; out stays
                                                // null if opening the file failed.
                                                if (out != null)
                                                {
                                                    out.close();
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                
                                
                                    @Override
                                    protected void onPostExecute(Bitmap aResult)
                                    {
                                        
                                        // The report is built and sent while holding the
                                        // singleton's monitor.
                                        synchronized (BFacebook.mInstance)
                                        {
                                            // Native code receives a JSON object with fb_id, path
                                            // and key; the key lets it match the reply to its
                                            // request, since the path is sent whether or not the
                                            // file exists.
                                            JSONObject resultJson = new JSONObject();
                                            try
                                            {
                                                resultJson.put("fb_id", aFbID);
                                                resultJson.put("path", path);
                                                resultJson.put("key", aKey);
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                            
                                            BFacebook.mInstance.loadUserPicture(resultJson.toString());
                                        }
                                        
                                        
                                }
                            }.execute(url);
                            
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
        ).executeAsync();
    }

    public static void sendInAppPurchaseEvent(float aPrice, String aCurrency)
    {
	    // BigDecimal.valueOf widens the float to double, so for example 0.99f is logged as
	    // 0.9900000095367432. Currency.getInstance throws IllegalArgumentException for a code that
	    // is not ISO 4217, and the logger is null until initializeFacebook has run.
	    mInstance.getAppEventsLogger().logPurchase(BigDecimal.valueOf(aPrice), Currency.getInstance(aCurrency));
    }

    /**
     * Returns the same instance as the public mInstance field.
     */
    public static BFacebook getInstance() { 
        return mInstance; 
    }
}
