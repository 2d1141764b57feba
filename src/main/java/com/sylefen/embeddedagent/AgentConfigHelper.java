/*
 * Defines the integer keys and default values of the agent's stored configuration map, plus
 * helpers that read that map back. The keys index the HashMap<Integer,String> that
 * AgentConfigIOHelper saves as JSON under their decimal text, so renumbering a key would misread
 * configs already on disk. The enabled and enforce checks reload the stored config on every call
 * and accept "1", "true" or "yes" in any case. checkForConfigUpdates does no work itself and hands
 * the refresh to AgentConfigService.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigHelper {

	// constants defining what the various array indices of the HashMap(s) correspond with
	public static final int     LAST_CONFIG_UPDATE	=	0;
	public static final int     APPLICATION_ID	=	1;
	public static final int 	CONFIG_UPDATE_FREQUENCY	=	2;
	public static final int 	DELAY_DATA_UPLOAD_INTERVAL	=	3;
	public static final int 	SEND_ACTUAL_DEVICE_ID	=	4;
	public static final int 	AGENT_ENABLED	=	5;
	public static final int 	AGENT_ID		=	6;
	public static final int 	AGENT_LOG_LEVEL	=	7;
	public static final int 	REALTIME_DATA_ENDPOINT	=	8;
	public static final int 	SESSION_DATA_ENDPOINT	=	9;
	public static final int 	DEVICE_ENABLED		=	10;
	public static final int 	SERVER_TIME_EPOCH		=	11;
	public static final int 	SERVER_TIME_EPOCH_OFFSET		=	12;
	public static final int 	API_URL		=	13;
	public static final int 	ACTIVE_VERSION	=	14;
	public static final int 	ACTIVE_VERSION_URL	=	15;
	public static final int 	ENFORCE_ACTIVE_VERSION	=	16;
	public static final int 	APP_ENVIRONMENT	=	17;
	public static final int 	APP_VERSION =	18;
	public static final int 	NOTIFY_USER_UPGRADE_LIMIT	=	19;
	public static final int 	NOTIFY_USER_UPGRADE_COUNT	=	20;
	public static final int 	NOTIFY_USER_UPGRADE_COUNT_TIME	=	21;
	public static final int 	NOTIFY_USER_UPGRADE_MESSAGE = 22;
	

	// Defaults
	public static final String DEFAULT_CONFIG_UPDATE_FREQUENCY	= ".1";
	public static final String DEFAULT_DELAY_DATA_UPLOAD_INTERVAL	= "10";
	public static final String DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER	= "false";
	/**
	 * Not final: AgentConfigService replaces it with an endpoint from the app's resources, and
	 * later default lookups in the same process read the replaced value.
	 */
	public static String EmbeddedAgent_API_URL = AgentAPIUrl.EmbeddedAgent_API_URL;
	public static final String APP_ENVIRONMENT_TEST = "Test";
	public static final String APP_ENVIRONMENT_PRODUCTION = "Production";

	/**
	 * Action of the broadcast that AgentConfigIOHelper sends after each config or group write.
	 */
	public static String BROADCAST_ACTION = "com.sylefen.embeddedagent.CONFIG_UPDATED";

	public static void checkForConfigUpdates(Context context) {
		Intent intent = new Intent(context, AgentConfigService.class);
		// The update extra makes AgentConfigService skip setup and run updateConfig on the saved
		// map.
		intent.putExtra("update", true);
		context.startService(intent);
	}

	/**
	 * Returns 0 when the offset is missing or not a number; Long.valueOf on a null string throws
	 * NumberFormatException, which lands in the same catch.
	 */
	public static Long getSafeEpochOffset(final Map<Integer, String> config) {
		Long epoch = 0l;
		try {
			epoch = Long.valueOf(config.get(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET));
		}
		catch (NumberFormatException nfe) {
			epoch = 0l;
		}
		return epoch;
	}

	public static boolean enforceActiveVersion(Context context) {
		HashMap<Integer, String> settings = AgentConfigIOHelper.loadConfig(context);
		boolean should = false;
		if (settings != null) {
			// A missing entry counts as false, and values such as "enabled" do not count here,
			// unlike deviceEnabled in the service.
			if ((settings.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION) != null)	
					&& ((settings.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("1")) 
							|| (settings.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("true")) 
							|| (settings.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("yes")))) {
				should = true;
			}	
		}
		return should;
	}



	public static boolean agentIsEnabled(Context context) {
		HashMap<Integer, String> settings = AgentConfigIOHelper.loadConfig(context);
		boolean enabled = false;

		if (settings != null) {
			if ((settings.get(AgentConfigHelper.AGENT_ENABLED) != null)	
					&& ((settings.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("1")) 
							|| (settings.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("true")) 
							|| (settings.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("yes")))) {
				enabled = true;
			}	
		}
		return enabled;
	}
	
	public static JSONObject getConfigGroupItem(String groupName, String groupKey) {
		
		// Returns null when the group file is missing or unparsable, or when groupKey is absent or
		// does not hold a JSON object.
		JSONObject groupData = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), groupName);
		
		if (groupData == null) return null;
		try {
			return groupData.getJSONObject(groupKey);
		}
		catch (JSONException e) {
			return null;
		}
	}
}
