package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Facebook SDK's Graph response (see FacebookSdk). */
public class GraphResponse
{
    private final String raw;
    private final JSONObject json;

    GraphResponse(String raw)
    {
        this.raw = raw;
        JSONObject parsed = null;
        try
        {
            parsed = new JSONObject(raw);
        }
        catch (JSONException ignored)
        {
        }
        json = parsed != null && !parsed.has("error") ? parsed : null;
    }

    public String getRawResponse()
    {
        return raw;
    }

    public JSONObject getJSONObject()
    {
        return json;
    }
}
