/*
 * Persists two JSON log arrays and a crash marker through the inherited writeObject/loadObject
 * store, each under its own fixed name. Logs are stored as their JSON text and parsed back on
 * load. Writing the regular logs also broadcasts an update action; writing the private logs does
 * not.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

class AgentLogIOHelper extends AgentIOHelper {
	
    private static final String EMBEDDED_AGENT_PRIVATE_LOGS = "EmbeddedAgentPrivateLogs";
	private static final String EMBEDDED_AGENT_LOGS = "EmbeddedAgentLogs";
	private static final String EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED = "EmbeddedAgentHasCaughtUnhandled";
	
    public static void writePrivateLogs(Context context, JSONArray logs) {
        write(context, logs, EMBEDDED_AGENT_PRIVATE_LOGS);
    }

	public static void writeLogs(Context context, JSONArray logs) {
		write(context, logs, EMBEDDED_AGENT_LOGS);
		// The broadcast is sent only after the write, so a receiver reacting to it reads the
		// updated array.
		doIntent(context);
	}
	
	private static void write(Context context, JSONArray logs, String name) {
		writeObject(context, name, logs.toString());
	}
	
	public static JSONArray loadPrivateLogs(Context context) {
		return load(context, EMBEDDED_AGENT_PRIVATE_LOGS);
	}
	
	public static JSONArray loadLogs(Context context) {
		return load(context, EMBEDDED_AGENT_LOGS);
	}
	
	/**
	 * Any failure, such as a missing entry, a non-String value or malformed JSON, yields an empty
	 * array, so callers never receive null.
	 */
	private static JSONArray load(Context context, String name) {
		try {
			return new JSONArray((String) loadObject(context, name));
		}
		catch (Exception e) {
			return new JSONArray();
		}
	}
	
	private static void doIntent(Context context) {
		context.sendBroadcast(getIntent());
	}
	
	private static Intent getIntent() {
		Intent intent = new Intent();
		intent.setAction("com.sylefen.embeddedagent.LOGGING_UPDATED");
		return intent;
	}
	
	/**
	 * Only presence matters: any stored non-null value counts as caught, and a failed load counts
	 * as not caught.
	 */
	public static boolean hasCaughtUnhandled(Context context) {
		try {
			String data = (String) loadObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED);
			if (data != null) {
				return true;
			}
			return false;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public static void setHasCaughtUnhandled(Context context, boolean has) {
		if (has) {
			writeObject(context, EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED, "yes");
		}
		else {
			// Clearing removes the app-private file of that name through Context.deleteFile rather
			// than storing a false value, which matches the presence check above.
			context.deleteFile(EMBEDDED_AGENT_HAS_CAUGHT_UNHANDLED);
		}
	}

}
