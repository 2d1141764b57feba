/*
 * Keeps two JSON maps of events, active timed and finished, each stored as one serialized string
 * in its own private file. Every write replaces the whole file and then broadcasts an action, so
 * listeners know that set changed.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AgentEventsIOHelper extends AgentIOHelper {
    public static void writeActiveTimedEvents(Context context, JSONObject object) {
        writeEvents(context, object, AgentEventHelper.ACTIVE_TIMED_EVENT_ACTION, "EmbeddedAgentActiveTimedEvents");
    }

    public static void writeFinishedEvents(Context context, JSONObject object) {
        writeEvents(context, object, AgentEventHelper.FINISHED_EVENT_ACTION, "EmbeddedAgentFinishedTimedEvents");
    }

    public static JSONObject loadActiveTimedEvents(Context context) {
        return loadEvents(context, "EmbeddedAgentActiveTimedEvents");
    }

    public static JSONObject loadFinishedEvents(Context context) {
        return loadEvents(context, "EmbeddedAgentFinishedTimedEvents");
    }

    /**
     * The broadcast goes out even when the write failed, because writeObject logs its errors and
     * swallows them.
     */
    private static void writeEvents(Context context, JSONObject object, String action, String fileName) {
        writeObject(context, fileName, object.toString());
        Intent i = new Intent();
        i.setAction(action);
        context.sendBroadcast(i);
    }

    /**
     * A missing or empty file, or text that does not parse, yields an empty JSONObject, so callers
     * can add to the result without a null check.
     */
    private static JSONObject loadEvents(Context context, String filename) {
        JSONObject jsonObject;
        try {
            String json = (String) AgentIOHelper.loadObject(context, filename);
            if (json == null) {
                jsonObject = new JSONObject();
            }
            else {
                jsonObject = new JSONObject(json);
            }

        }
        catch (JSONException e) {
            Log.w("EA", "Normal behavior: Exception caught trying loadEvents", e);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }
}
