/*
 * Checks that events are posted with their name, locations, extras and offset start time, kept
 * locally while the service is down and resent on the next resume, and that a timed event is
 * posted only once ended, with its measured duration and the locations from both its start and its
 * end.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class EventTest extends AgentTestSupport {

    @Test
    public void eventsArePostedAndKeptWhileTheServiceIsDown() throws Exception {
        register();
        config(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET, "3600"); // the service's clock is an hour ahead
        EmbeddedAgent.sendEvent("opened ✓", Arrays.asList("home"), Collections.singletonMap("plan", "pro"));
        EmbeddedAgent.sendEvent("bad extra", Collections.singletonMap((String) null, "x")); // dropped, the service carries on
        EmbeddedAgent.sendGenericEvent("tapped", "menu", "settings");
        runServices();
        List<JSONObject> events = received("event");
        assertEquals("opened ✓", events.get(0).getString("name"));
        assertEquals("[\"home\"]", events.get(0).getJSONArray("locations").toString());
        assertEquals("pro", events.get(0).getJSONObject("extras").getString("plan"));
        // start_time_epoch is local seconds plus the stored offset, so now / 1000 + 3600, allowing
        // 2 s for the time in between.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, events.get(0).getLong("start_time_epoch"), 2);
        // Index 1 is the generic event, since the event with the null extra key never arrived; its
        // two location arguments become its locations in order.
        assertEquals("[\"menu\",\"settings\"]", events.get(1).getJSONArray("locations").toString());
        long afternoon = 1775055600000L; // 2026-04-01 15:00 UTC
        // longToDate must keep millis exactly: parsing its output with this pattern gives back the
        // same instant.
        assertEquals(afternoon, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS z").parse(AgentEnvironmentHelper.longToDate(afternoon)).getTime());

        stub.stop();
        EmbeddedAgent.sendEvent("offline");
        runServices();
        assertEquals(1, AgentEventsIOHelper.loadFinishedEvents(app).length());

        stub.start(PORT);
        resume();
        // Index 2, after the two events posted before the outage.
        assertEquals("offline", received("event").get(2).getString("name"));
        assertEquals(0, AgentEventsIOHelper.loadFinishedEvents(app).length());
    }

    @Test
    public void aTimedEventIsPostedWithItsDuration() throws Exception {
        register();
        AgentTimedEvent quick = new AgentTimedEvent(config(), "quick", null, null);
        assertFalse(quick.isFinished());
        quick.finish(); // well under a second
        assertTrue(quick.isFinished());

        String uuid = EmbeddedAgent.startTimedEvent("checkout", "cart");
        EmbeddedAgent.endTimedEvent("no-such-event");
        runServices();
        // Neither a started event nor ending an unknown uuid posts anything.
        assertTrue(received("timed_event").isEmpty());

        JSONObject active = AgentEventsIOHelper.loadActiveTimedEvents(app); // as if it started 3 s ago
        // Backdating start_time_raw, the field getStartTime reads, by 3000 ms makes the measured
        // duration about 3 s.
        active.getJSONObject(uuid).put("start_time_raw", System.currentTimeMillis() - 3000);
        AgentEventsIOHelper.writeActiveTimedEvents(app, active);
        EmbeddedAgent.endTimedEvent(uuid, Arrays.asList("paid"));
        runServices();
        JSONObject event = received("timed_event").get(0);
        assertEquals(uuid, event.getString("uuid"));
        assertEquals("checkout", event.getString("name"));
        assertEquals(3.0, event.getDouble("duration"), 0.5);
        assertEquals("[\"cart\",\"paid\"]", event.getJSONArray("locations").toString());
    }
}
