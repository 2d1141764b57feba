/*
 * Persists the agent configuration map and its configuration groups as JSON text through the
 * inherited writeObject and loadObject, under fixed keys. Every write is followed by a broadcast
 * of AgentConfigHelper.BROADCAST_ACTION so that listeners can reload. The map's Integer keys are
 * stored as decimal strings and parsed back on load. The loaders return an empty value or null
 * when the stored text is missing or is not valid JSON.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigIOHelper extends AgentIOHelper {

		
	public static void writeConfigGroups(Context context, JSONArray object) {
		
		writeObject(context, "EmbeddedAgentConfigGroups", object.toString());
		
		Intent intent = new Intent();
		intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
		context.sendBroadcast(intent);
		
	}
	public static JSONArray loadConfigGroups(Context context){
		
		String json;
		
		try {
			json = (String) loadObject(context, "EmbeddedAgentConfigGroups");
			return new JSONArray(json);
		}
		catch (Exception e) {
			// Missing or unparsable data gives an empty array, so callers can loop over the result
			// without a null check.
			return new JSONArray();
		}
	}
	
	
	public static void writeConfigGroup(Context context, JSONObject object, String groupName) {
		
		// Each group is stored under its own key built from its name, separate from the group
		// list.
		writeObject(context, "EmbeddedAgentConfigGroup_" + groupName, object.toString());
		
		Intent intent = new Intent();
		intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
		context.sendBroadcast(intent);
		
	}
	
	public static JSONObject loadConfigGroup(Context context, String groupName){
		
		String json;
		
		try {
			json = (String) loadObject(context, "EmbeddedAgentConfigGroup_" + groupName);
			return new JSONObject(json);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static void writeConfig(Context context, HashMap<Integer, String> config) {

		//Write the current configuration
		JSONObject jsonConfig = new JSONObject();
		Iterator<Integer> iterator = config.keySet().iterator();

		try {
			while (iterator.hasNext()) {
				Integer key = iterator.next();
				// JSON object keys must be strings, so each Integer key is stored as its decimal
				// text; for example API_URL, 13, becomes "13".
				jsonConfig.put(key.toString(), config.get(key));
			}
			writeObject(context, "EmbeddedAgentConfig", jsonConfig.toString());
			
			Intent intent = new Intent();
			intent.setAction(AgentConfigHelper.BROADCAST_ACTION);
			context.sendBroadcast(intent);
		} catch (JSONException e) {
			System.err.println("Error converting map to JSON, not writing file");
		}
	}

	public static HashMap<Integer, String> loadConfig(Context context) {

		// Load our configuration
		String json = null;
		try {
			json = (String) loadObject(context, "EmbeddedAgentConfig");
		} catch (Exception e) {
			// Do nothing!
		}

		if (json != null) {
			// We have something
			try {
				JSONObject jsonConfig = new JSONObject(json);
				HashMap<Integer, String> config = new HashMap<Integer, String>();

				Iterator<String> iterator = jsonConfig.keys();
				while (iterator.hasNext()) {
					Integer key = Integer.valueOf(iterator.next());
					// The cast expects every stored value to be a string, which is what
					// writeConfig produces.
					config.put(key, (String) jsonConfig.get(key.toString()));
				}
				return config;
			} catch (JSONException e) {
				System.err.println("Error converting JSON to map, returning empty map");
				return new HashMap<Integer, String>();
			}
		} else
			return new HashMap<Integer, String>();
	}

}
