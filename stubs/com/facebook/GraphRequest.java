/*
 * The parameters Bundle is ignored, so a fields list has no effect: /me always gives only id and
 * name, and any query must be in the path itself, whereas the SDK sends the parameters with the
 * request. The only requests answered are /me, me/friends, me/invitable_friends, me/apprequests
 * and {id}/picture, the first five whatever the method, plus the DELETE of an app request sent to
 * the caller; every other request gives an error of code 100.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request (see FacebookSdk): it answers the paths the app
 * asks for from the stand-in's state, posted to the main looper.
 */
public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static JSONObject graph;
    private static String pictureServer = "";

    private final AccessToken token;
    private final String path;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback)
    {
        this.token = token;
        this.path = graphPath;
        this.method = method;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback)
    {
        return new GraphRequest(token, "/me", null, HttpMethod.GET, new Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** Where the pictures are: the back-end stand-in's address. */
    public static void setPictureServer(String address)
    {
        pictureServer = address;
    }

    /** The stand-in's state: graph.json, with the requests sent since. */
    public static synchronized JSONObject graph() throws Exception
    {
        if (graph == null)
            graph = new JSONObject(new String(Files.readAllBytes(new File("stubs/com/facebook/graph.json").toPath()), StandardCharsets.UTF_8));
        return graph;
    }

    public static JSONObject user(String id) throws Exception
    {
        JSONArray users = graph().getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getString("id").equals(id))
                return users.getJSONObject(i);
        return null;
    }

    private static boolean friends(String a, String b) throws Exception
    {
        JSONArray pairs = graph().getJSONArray("friends");
        for (int i = 0; i < pairs.length(); i++)
        {
            String first = pairs.getJSONArray(i).getString(0), second = pairs.getJSONArray(i).getString(1);
            if (first.equals(a) && second.equals(b) || first.equals(b) && second.equals(a))
                return true;
        }
        return false;
    }

    private static String error(String message, int code)
    {
        return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code + "}}";
    }

    private String answer() throws Exception
    {
        if (token == null || token.isExpired())
            return error("An active access token must be used to query information about the current user.", 2500);
        String me = token.getUserId();
        Uri uri = Uri.parse(path);
        String[] parts = uri.getPath().replaceAll("^/+|/+$", "").split("/");
        synchronized (GraphRequest.class)
        {
            JSONArray data = new JSONArray();
            if (parts.length == 1 && parts[0].equals("me"))
                return new JSONObject().put("id", me).put("name", user(me).getString("name")).toString();
            if (parts.length == 2 && parts[0].equals("me") && (parts[1].equals("friends") || parts[1].equals("invitable_friends")))
            {
                JSONArray users = graph().getJSONArray("users");
                for (int i = 0; i < users.length(); i++)
                {
                    JSONObject user = users.getJSONObject(i);
                    if (friends(me, user.getString("id")) && user.getBoolean("usesApp") == parts[1].equals("friends"))
                        data.put(new JSONObject().put("id", user.getString("id")).put("name", user.getString("name")));
                }
                return new JSONObject().put("data", data).put("summary", new JSONObject().put("total_count", data.length())).toString();
            }
            if (parts.length == 2 && parts[0].equals("me") && parts[1].equals("apprequests"))
            {
                JSONArray requests = graph().getJSONArray("apprequests");
                for (int i = 0; i < requests.length(); i++)
                    if (requests.getJSONObject(i).getString("to").equals(me))
                        data.put(requests.getJSONObject(i));
                return new JSONObject().put("data", data).toString();
            }
            if (parts.length == 2 && parts[1].equals("picture") && user(parts[0]) != null)
                return new JSONObject().put("data", new JSONObject().put("url", pictureServer + "/facebook/" + parts[0] + ".png")
                    .put("width", uri.getQueryParameter("width")).put("height", uri.getQueryParameter("height"))).toString();
            if (parts.length == 1 && method == HttpMethod.DELETE)
            {
                JSONArray requests = graph().getJSONArray("apprequests");
                for (int i = 0; i < requests.length(); i++)
                    if (requests.getJSONObject(i).getString("id").equals(parts[0]) && requests.getJSONObject(i).getString("to").equals(me))
                    {
                        requests.remove(i);
                        return "{\"success\":true}";
                    }
            }
            return error("Unsupported request: " + method + " " + path, 100);
        }
    }

    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                String raw;
                try
                {
                    raw = answer();
                }
                catch (Exception e)
                {
                    raw = error(String.valueOf(e.getMessage()), 1);
                }
                callback.onCompleted(new GraphResponse(raw));
            }
        });
    }
}
