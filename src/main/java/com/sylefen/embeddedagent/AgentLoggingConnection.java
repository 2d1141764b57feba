/*
 * Posts a log array to the server as a JSON body of the form {"logs": [...]} on one of two paths.
 * Request building and sending are inherited.
 */
package com.sylefen.embeddedagent;

import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

class AgentLoggingConnection extends AgentConnection{
	
	public static HttpResponse makeLogRequest(HashMap<Integer, String> config, JSONArray logs) {
	    return doRequest(logs, getURL(config, "log/"));
	}
	
    protected static HttpResponse makePrivateLogRequest(HashMap<Integer, String> config, JSONArray logs) {
        return doRequest(logs, getURL(config, "log47/"));
    }
	
	private static HttpEntity buildEntity(JSONArray logs) {
		JSONObject object = new JSONObject();
		try {
			object.put("logs", logs);
			return new StringEntity(object.toString());
		}
		catch (Exception e) {
			// On an encoding failure this returns null, and doRequest hands that null unchanged to
			// buildPostRequest.
			return null;
		}
	}
	
	/**
	 * For example, endpoint E and agent id A give E + "log/" + A. A missing config key is
	 * concatenated as the text "null".
	 */
	private static String getURL(HashMap<Integer, String> config, String appendURL) {
		// server base URL + path + agent id
		return config.get(AgentConfigHelper.SESSION_DATA_ENDPOINT) + appendURL + config.get(AgentConfigHelper.AGENT_ID);
	}
	
	private static HttpResponse doRequest(JSONArray logs, String URL) {
	    return makeConnection(buildPostRequest(URL, buildEntity(logs)));
	}
}
