/*
 * Entry points that hand event work to AgentEventService through intents. Each intent carries a
 * "type" extra ("resume", "end" or "send_event") plus name, uuid, tags and user-info extras.
 * Starting a timed event is handled differently: it runs on the caller's thread and writes the
 * event straight into the active timed events store. It returns the uuid that endTimedEvent later
 * passes on as "finish_timed".
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentEventHelper {

    public static final String ACTIVE_TIMED_EVENT_ACTION = "com.sylefen.embeddedagent.ACTIVE_TIMED_EVENTS_UPDATED";
    public static final String FINISHED_EVENT_ACTION = "com.sylefen.embeddedagent.FINISHED_TIMED_EVENTS_UPDATED";

    // This method will resume the finished events by looping through the file of finished events
    // After a finished event is sent it is removed from the file
    public static void onResumeEventCheck(Context context) {
        // Nothing is queued when the agent is disabled; sendEvent below makes no such check.
        if (AgentConfigHelper.agentIsEnabled(context)) {
            Intent eventIntent = new Intent(context, AgentEventService.class);
            eventIntent.putExtra("type", "resume");
            context.startService(eventIntent);
        }
    }

    public static void endTimedEvent(Context context, String uuid, List<String> tags) {
        if (AgentConfigHelper.agentIsEnabled(context)) {
            Intent intent = new Intent(context, AgentEventService.class);
            intent.putExtra("type", "end");
            intent.putExtra("finish_timed", uuid);
            if (tags != null) {
                // Tags are copied into an ArrayList so the service can read them back with
                // getStringArrayListExtra.
                intent.putExtra("tags", new ArrayList<String>(tags));
            }

            context.startService(intent);
        }
    }

    /**
     * Saves the AgentTimedEvent into the list of active timed events and returns the uuid of the event.
     */
    public static String startTimedEvent(Context context, String eventName, List<String> tags) {
        if (AgentConfigHelper.agentIsEnabled(context)) {
            try {
                AgentTimedEvent event = new AgentTimedEvent(AgentConfigIOHelper.loadConfig(context),
                        eventName, tags, AgentEnvironmentHelper.getGPS(context));

                // Reads, modifies and rewrites the whole active events file, keyed by uuid; a
                // JSONException leaves the file unchanged and returns null.
                JSONObject events = AgentEventsIOHelper.loadActiveTimedEvents(context);
                events.put(event.getUuid(), event);
                AgentEventsIOHelper.writeActiveTimedEvents(context, events);

                return event.getUuid();
            }
            catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Sends an event. UserInfo can be null;
     */
    public static void sendEvent(Context context, String eventName, List<String> tags, Map<String, String> userInfo) {
        Intent eventIntent = new Intent(context, AgentEventService.class);
        eventIntent.putExtra("type", "send_event");
        eventIntent.putExtra("name", eventName);

        if (tags != null) {
            eventIntent.putExtra("tags", new ArrayList<String>(tags));
        }
        if (userInfo != null) {
            // Copied into a HashMap so the extra is Serializable; the service reads it with
            // getSerializableExtra and casts it back.
            eventIntent.putExtra("userinfo", new HashMap<String, String>(userInfo));
        }

        context.startService(eventIntent);
    }
}
