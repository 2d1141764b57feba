/*
 * Runs the event intents queued by AgentEventHelper, loading the config once per intent and
 * dispatching on the "type" extra. Events go out one HTTP request at a time. A send that gets no
 * response, or a status other than 200, is saved under its uuid in the finished events file. A
 * later "resume" intent replays that file, removing each event the server accepts and stopping at
 * the first refusal, so the rest wait for the next resume.
 */
package com.sylefen.embeddedagent;

import android.content.Intent;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentEventService extends AgentService {

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);

        String type = intent.getStringExtra("type");
        if (type.equals("resume")) {
            onResumeEventCheck(config);
        }
        else if (type.equals("send_event")) {
            AgentEvent event = buildEvent(config, intent);
            if (event != null) sendEvent(event, config);
        }
        else if (intent.getStringExtra("finish_timed") != null) {
            finishTimedEvent(intent, config);
        }
        else {
            System.out.println("Event Service not provided valid type");
        }
    }

    private void onResumeEventCheck(Map<Integer, String> config){
        JSONObject finishedEvents = AgentEventsIOHelper.loadFinishedEvents(this);
        if(finishedEvents != null){
            // names() is null when the file holds no events, so there is nothing to replay.
            JSONArray array = finishedEvents.names();
            if(array == null){
                return;
            }

            String currentKey;
            AgentEvent currentEvent;
            HttpResponse response;

            for(int i=0; i < array.length(); i++) {
                try {
                    currentKey = array.getString(i);
                    currentEvent = new AgentEvent(finishedEvents.getJSONObject(currentKey));
                    response = executeRequest(config, currentEvent);
                    // A failure ends the replay; this event and any not yet tried stay in the
                    // file.
                    if(response == null || response.getStatusLine().getStatusCode() != 200) {
                        // kick out of the loop once we get a non 200 response.
                        if(response != null)
                            Log.e("EA", response.toString());
                        break;
                    }
                    // The keys were copied into a separate array, so removing an entry from
                    // finishedEvents does not disturb the loop indices.
                    finishedEvents.remove(currentKey);
                }
                catch (JSONException e) {
                    // An entry that fails to parse is skipped but kept, so it is tried again on
                    // every resume.
                    Log.w("EA", "Normal behavior: Exception caught trying onResumeEventCheck", e);
                }
            }
            // The file is written back even after a break, keeping only the removals of events
            // that were sent successfully.
            AgentEventsIOHelper.writeFinishedEvents(this, finishedEvents);
        }
    }

    private HttpResponse executeRequest(Map<Integer, String> config, AgentEvent event) {
        HttpResponse response;
        // A "duration" key, set when a timed event is finished, routes the event to the
        // timed-event request.
        if(event.has("duration")){
            // send timed event
            response = AgentEventConnection.makeTimedEventRequest(config, event);
        }
        else{
            // send regular event
            response = AgentEventConnection.makeEventRequest(config, event);
        }
        return response;
    }

    /**
     * Builds a plain event from the intent's name, its optional tags and user info, and the last
     * GPS fix; any failure, including a bad cast of the user info, returns null, so nothing is
     * sent.
     */
    private AgentEvent buildEvent(Map<Integer, String> config, Intent intent) {
        AgentEvent event;

        try {
            Map<String, String> userInfo;
            Serializable userInfoSerializable = intent.getSerializableExtra("userinfo");
            if (userInfoSerializable != null) {
                userInfo = (Map<String, String>) userInfoSerializable;
                event = new AgentEvent(config, intent.getStringExtra("name"), intent.getStringArrayListExtra("tags"),
                        userInfo, AgentEnvironmentHelper.getGPS(this));
            }
            else {
                event = new AgentEvent(config, intent.getStringExtra("name"), intent.getStringArrayListExtra("tags"),
                        AgentEnvironmentHelper.getGPS(this));
            }
        }
        catch (Exception e) {
            Log.w("EA", "Normal behavior: Exception caught trying buildEvent", e);
            return null;
        }

        return event;
    }

    // This gets called when endTimedEvent() is called by the user.
    // Get the event from the active timed events file, add any tags,
    // set the duration, finish the event, and then update the
    // active/finished timed events.
    private void finishTimedEvent(Intent intent, Map<Integer, String> config){
        JSONObject activeTimedEvents = null;
        AgentTimedEvent event = null;
        ArrayList<String> tags = intent.getStringArrayListExtra("tags");

        activeTimedEvents = AgentEventsIOHelper.loadActiveTimedEvents(this);
        try {
            // An unknown uuid makes getJSONObject throw, which is reported below as a missing
            // event.
            event = new AgentTimedEvent(activeTimedEvents.getJSONObject(intent.getStringExtra("finish_timed")));
        } catch (JSONException e) {
            event = null;
        }
        if (event == null) {
            Log.w("EA", "Event " + intent.getStringExtra("finish_timed") + " does not exist");
            return;
        }
        if (tags != null) {
            event.addTags(tags);
        }
        event.finish(); // sets duration
        // The event leaves the active file before it is sent, so if sending fails it survives only
        // in the finished events file that sendEvent writes.
        activeTimedEvents.remove(event.getUuid()); // remove from the active events
        AgentEventsIOHelper.writeActiveTimedEvents(this, activeTimedEvents);

        sendEvent(event, config);
    }

    // If an event fails to send then we put it into the finished events file
    // so that it is sent again on the next resume check
    private void sendEvent(AgentEvent event, Map<Integer, String> config){
        HttpResponse response = executeRequest(config, event);
        if(response == null || response.getStatusLine().getStatusCode() != 200) {
            if(response != null) Log.e("EA", response.toString());
            JSONObject finishedEvents = AgentEventsIOHelper.loadFinishedEvents(this);
            try {
                // Events are keyed by uuid, so storing an event again replaces the earlier copy
                // instead of duplicating it.
                finishedEvents.put(event.getUuid(), event);
                AgentEventsIOHelper.writeFinishedEvents(this, finishedEvents);
            }
            catch (JSONException e1) {
                Log.w("EA", "Normal behavior: Exception caught trying sendEvent", e1);
            }
        }
    }
}
