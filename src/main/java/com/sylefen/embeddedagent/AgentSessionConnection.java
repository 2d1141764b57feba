package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONException;

class AgentSessionConnection extends AgentConnection {

    public static HttpResponse makeSessionRequest(HashMap<Integer, String> config, AgentSession session) {
        String url = config.get(AgentConfigHelper.SESSION_DATA_ENDPOINT) + "session/" + config.get(AgentConfigHelper.AGENT_ID);
        try {
            return makeConnection(buildPostRequest(url, JSONToEntity(session.toJSON())));
        }
        catch (JSONException e) {
            Log.w("EA", "Normal behavior: Exception caught trying makeSessionRequest", e);
            // A session that cannot be turned into JSON is not sent; callers get null instead of a
            // response and must check for it.
            return null;
        }
    }
}
