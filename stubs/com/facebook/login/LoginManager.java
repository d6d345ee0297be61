package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's login (see com.facebook.FacebookSdk): a login ends canceled,
 * unless a test has called signInAs(), when it ends with that person logged in for an hour.
 */
public class LoginManager
{
    private static final LoginManager instance = new LoginManager();
    private static volatile String signingIn;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance()
    {
        return instance;
    }

    /** The next logins end with this person (a graph.json id) logged in. */
    public static void signInAs(String userId)
    {
        signingIn = userId;
    }

    /**
     * The callbackManager is ignored; the SDK hands the result back only through that manager's
     * onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
    {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                String userId = signingIn;
                if (userId == null)
                {
                    callback.onCancel();
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, new ArrayList<>(permissions),
                    new Date(System.currentTimeMillis() + 3600000));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut()
    {
        AccessToken.setCurrentAccessToken(null);
    }
}
