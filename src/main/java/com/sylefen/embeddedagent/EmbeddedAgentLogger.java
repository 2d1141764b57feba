package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores log entries that the Agent sends to the agent service on the next resume
 */
public class EmbeddedAgentLogger {

	/**
	 * Logs a failure that should never happen, such as an uncaught exception
	 * @param message the message of the entry
	 * @param throwable the cause, whose stack trace is kept (can be null)
	 * @param locations the locations this entry is applicable to (can be null)
	 */
	public static void wtf(String message, Throwable throwable, List<String> locations) {
		// Loads the whole stored array, appends and writes it back; entries keep the order they
		// were logged in.
		Context context = EmbeddedAgent.getContext();
		JSONArray logs = AgentLogIOHelper.loadLogs(context);
		logs.put(buildEntry("wtf", message, throwable, locations));
		AgentLogIOHelper.writeLogs(context, logs);
	}

	/**
	 * Logs an error of the Agent itself, for the agent service's own use
	 * @param message the message of the entry
	 */
	static void privateLogError(String message) {
		Context context = EmbeddedAgent.getContext();
		// Kept apart from the wtf logs and sent to their own endpoint.
		JSONArray logs = AgentLogIOHelper.loadPrivateLogs(context);
		logs.put(buildEntry("error", message, null, null));
		AgentLogIOHelper.writePrivateLogs(context, logs);
	}

	private static JSONObject buildEntry(String level, String message, Throwable throwable, List<String> locations) {
		JSONObject entry = new JSONObject();
		try {
			entry.put("level", level);
			entry.put("message", message);
			entry.put("time", AgentEnvironmentHelper.longToDate(System.currentTimeMillis()));
			if (throwable != null) {
				// The full stack trace as text, including the causes.
				entry.put("stack_trace", Log.getStackTraceString(throwable));
			}
			if (locations != null) {
				entry.put("locations", new JSONArray(locations));
			}
		}
		catch (JSONException e) {
			// An entry whose field could not be put is still stored, with the fields set before
			// it.
			Log.w("EA", "Normal behavior: Exception caught trying buildEntry", e);
		}
		return entry;
	}
}
