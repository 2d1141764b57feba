/*
 * Builds the HTTP calls that register this device with the configuration server, refresh its
 * settings and fetch single configuration groups. Each request URL starts from the API_URL entry
 * of the config map. The POST and PUT bodies come from buildData, a JSON description of the
 * device, app and agent. Request building, sending and JSON parsing come from the inherited
 * AgentConnection helpers, and each request method returns the parsed JSON, or null when
 * makeConnection gives no response.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONObject;

class AgentConfigConnection extends AgentConnection {

	/**
	 * Collects device and app facts plus the app ID and environment from the config map;
	 * device_unique_identifier and device_identifier both get the same getDeviceID result. Any
	 * exception yields null rather than a partly filled object.
	 */
	private static JSONObject buildData(Context context, HashMap<Integer, String> config) {

		JSONObject data = null;

		try {
			data = new JSONObject();
			data.put("device_unique_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			data.put("device_identifier", AgentEnvironmentHelper.getDeviceID(context, config));
			data.put("device_model", android.os.Build.MODEL);
			data.put("device_manufacture", android.os.Build.MANUFACTURER);
			data.put("device_platform", "Android");
			data.put("device_os_version",  String.valueOf(android.os.Build.VERSION.SDK_INT));
			data.put("device_capacity", AgentEnvironmentHelper.getDeviceCapacity());
			data.put("app_version", AgentEnvironmentHelper.getAppVersion(context));
			data.put("app_id", config.get(AgentConfigHelper.APPLICATION_ID));
			data.put("agent_version", EmbeddedAgent.EMBEDDED_AGENT_VERSION);
			data.put("app_environment", config.get(AgentConfigHelper.APP_ENVIRONMENT));
			
		} catch (Exception e) {
			Log.w("EA", "Normal behavior: Exception caught trying buildData, returning null", e);
			data = null;
		}

		return data;

	}

	public static JSONObject makeInitialRequest(Context context, HashMap<Integer, String> config) {

		JSONObject response = null;

		HttpPost request = buildPostRequest(config.get(AgentConfigHelper.API_URL)+"agent", JSONToEntity(buildData(context, config)));

		HttpResponse rawResponse = makeConnection(request);

		if (rawResponse != null) {

			response = responseToJSON(rawResponse);
		}

		return response;
	}
	
	public static JSONObject makeUpdateRequest(Context context, HashMap<Integer, String> config) {

		JSONObject response = null;

		// The PUT goes to agent/<AGENT_ID>, so the map must already hold the ID that the server
		// returned from the first-run POST.
		String url = config.get(AgentConfigHelper.API_URL)+"agent/"+config.get(AgentConfigHelper.AGENT_ID);
		
		Log.d("EA", "updating configuration with URL: " + url);
		
		HttpPut request = buildPutRequest(url, JSONToEntity(buildData(context, config)));

		HttpResponse rawResponse = makeConnection(request);

		if (rawResponse != null) {

			response = responseToJSON(rawResponse);
		}

		return response;
	}

	
	public static JSONObject makeConfigGroupRequest(HashMap<Integer, String> config, String groupName) {

		JSONObject response = null;

		// The value passed as groupName ends the path after app/<AGENT_ID>/configuration/; the GET
		// sends no body.
		String url = config.get(AgentConfigHelper.API_URL)+"app/"+config.get(AgentConfigHelper.AGENT_ID)+"/configuration/"+groupName;
		Log.d("EA", url);
		
		HttpGet request = new HttpGet(url);
		
		HttpResponse rawResponse = makeConnection(request);

		if (rawResponse != null) {

			response = responseToJSON(rawResponse);
		}

		return response;
	}

}
