package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's game request dialog (see com.facebook.FacebookSdk). It answers
 * through the callback registered on it, posted: an error when nobody is logged in, canceled when
 * none of the recipients is a known person, else completed, the request then pending for each of
 * them.
 */
public class GameRequestDialog
{
    /**
     * Empty here, while the SDK's result gives the request id and recipients.
     */
    public static class Result
    {
    }

    private static int nextRequest = 60001;
    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity)
    {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback)
    {
        this.callback = callback;
    }

    public boolean canShow(GameRequestContent content)
    {
        return true;
    }

    public void show(Activity activity, final GameRequestContent content)
    {
        // No dialog opens; the outcome is decided from the current token and known users, then
        // posted.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null || token.isExpired())
                {
                    callback.onError(new FacebookException("The user is not logged in"));
                    return;
                }
                try
                {
                    List<String> recipients = new ArrayList<>();
                    for (String recipient : content.recipients)
                        if (GraphRequest.user(recipient) != null)
                            recipients.add(recipient);
                    if (recipients.isEmpty())
                    {
                        callback.onCancel();
                        return;
                    }
                    String requestId = String.valueOf(nextRequest++);
                    for (String recipient : recipients)
                        GraphRequest.graph().getJSONArray("apprequests").put(new JSONObject().put("id", requestId + "_" + recipient)
                            .put("to", recipient).put("from", new JSONObject().put("id", token.getUserId())
                                .put("name", GraphRequest.user(token.getUserId()).getString("name")))
                            .put("action_type", content.actionType.name())
                            .put("object", new JSONObject().put("id", content.objectId).put("title", content.title))
                            .put("data", content.data));
                    callback.onSuccess(new Result());
                }
                catch (Exception e)
                {
                    callback.onError(new FacebookException(String.valueOf(e.getMessage())));
                }
            }
        });
    }
}
