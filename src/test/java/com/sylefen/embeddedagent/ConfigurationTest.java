/*
 * Checks how the Agent builds its configuration: from the app's resources or from an app id given
 * in code, by registering with the agent service on the first resume, by updating only once the
 * update frequency has passed, and by storing configuration groups so they can be read with the
 * service down. Each test drives the Agent through AgentTestSupport and reads back the stored
 * config or the bodies the service received.
 */
package com.sylefen.embeddedagent;

import static com.sylefen.embeddedagent.AgentConfigHelper.*;
import static com.sylefen.embeddedagent.EmbeddedAgent.*;
import static org.junit.Assert.*;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigurationTest extends AgentTestSupport {

    @Test
    public void configureAgentStoresTheAppsSettings() throws Exception {
        configureAgent(app);
        // The settings are checked after runServices, which runs the services that configureAgent
        // started.
        runServices();
        HashMap<Integer, String> config = config();
        assertEquals("test-app-47", config.get(APPLICATION_ID));
        assertEquals("1", config.get(CONFIG_UPDATE_FREQUENCY));
        assertEquals("20", config.get(DELAY_DATA_UPLOAD_INTERVAL));
        assertEquals("false", config.get(SEND_ACTUAL_DEVICE_ID));
        assertEquals("http://localhost:8047/", config.get(API_URL));
        assertEquals(APP_ENVIRONMENT_TEST, config.get(APP_ENVIRONMENT));
    }

    /** An app whose resources hold no Agent settings */
    public static class AppWithoutSettings extends AgentConfigService {
        @Override
        public String getPackageName() {
            return "com.example.nosettings";
        }
    }

    @Test
    public void withoutAnApplicationIdNothingIsWritten() throws Exception {
        Intent intent = new Intent(app, AppWithoutSettings.class);
        // Runs the service directly on an intent for this subclass, so the package name it reports
        // is the overridden one.
        Robolectric.buildService(AppWithoutSettings.class, intent).create().get().onHandleIntent(intent);
        assertTrue(config().isEmpty());
    }

    @Test
    public void configureAgentWithAppIdUsesTheDefaults() throws Exception {
        configureAgentWithAppID(app, "app-from-code");
        runServices();
        HashMap<Integer, String> config = config();
        assertEquals("app-from-code", config.get(APPLICATION_ID));
        // Apart from the app id, these values are the defaults filled in when no settings come
        // from resources.
        assertEquals("0.5", config.get(CONFIG_UPDATE_FREQUENCY));
        assertEquals("5", config.get(DELAY_DATA_UPLOAD_INTERVAL));
        assertEquals("false", config.get(SEND_ACTUAL_DEVICE_ID));
        assertEquals(APP_ENVIRONMENT_PRODUCTION, config.get(APP_ENVIRONMENT));
    }

    @Test
    public void theFirstResumeRegistersAndADueUpdateIsAPut() throws Exception {
        register();
        HashMap<Integer, String> config = config();
        assertEquals("agent-1", config.get(AGENT_ID));
        assertEquals("true", config.get(AGENT_ENABLED));
        assertEquals("http://localhost:8047/", config.get(REALTIME_DATA_ENDPOINT));
        assertEquals("http://localhost:8047/", config.get(SESSION_DATA_ENDPOINT));
        // The service and the test share one clock, so the stored offset is at most a second
        // either way.
        assertTrue(Math.abs(Long.parseLong(config.get(SERVER_TIME_EPOCH_OFFSET))) <= 1);
        assertEquals("test-app-47", received("agent").get(0).getString("app_id"));

        resume(); // the update frequency has not passed
        assertEquals(1, received("agent").size());

        // Resetting the last update time makes the next resume's update due at once.
        config(LAST_CONFIG_UPDATE, "0"); // a day later
        resume();
        assertEquals(2, received("agent").size()); // a second POST would have registered agent-2
        // agent-1 still being stored shows the due update kept the existing registration.
        assertEquals("agent-1", config().get(AGENT_ID));
    }

    @Test
    public void configurationGroupsAreStoredAndRead() throws Exception {
        register();
        stub.stop(); // reads come from local storage
        assertArrayEquals(new String[] {"Settings"}, configurationGroupNames());
        assertEquals("3.5", configurationGroupAsMap("Settings").get("retries"));
        assertEquals(5, allKeysForConfigurationGroup("Settings").length);
        assertEquals("Hello from the agent service", configurationStringForKey("greeting", "Settings"));
        assertEquals(3.5f, configurationNumberForKey("retries", "Settings"), 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm z").parse("2026-04-01 12:15 UTC"),
                configurationDateForKey("launch", "Settings"));
        assertTrue(configurationBoolForKey("beta", "Settings"));
        assertEquals("Yes", configurationObjectForKey("beta", "Settings"));
        // The file item's bytes were downloaded at registration and are read back from local
        // storage, byte for byte the same as the service's file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/welcome.txt")), configurationFileForKey("welcome", "Settings"));
        // a missing key or a wrong type gives ifNone
        assertEquals("none", configurationStringForKey("missing", "Settings", "none"));
        assertEquals(-1f, configurationNumberForKey("greeting", "Settings", -1f), 0);
        assertNull(configurationDateForKey("retries", "Settings"));
        assertNull(configurationBoolForKey("greeting", "Settings"));
        assertEquals("none", configurationObjectForKey("missing", "Settings", "none"));
        assertNull(configurationFileForKey("greeting", "Settings"));
        assertNull(configurationGroupAsMap("Missing"));
        // Started again so the @After hook has a running service to stop.
        stub.start(PORT);
    }

    @Test
    public void onlyAChangedGroupIsDownloadedAgain() throws Exception {
        register();
        config(LAST_CONFIG_UPDATE, "0");
        resume();
        // A due update whose group has the same id and updated_at is not downloaded again, so only
        // the registration's download is counted.
        assertEquals(1, received("app").size());

        JSONObject data = data();
        JSONObject group = data.getJSONArray("configuration_groups").getJSONObject(0);
        // A new updated_at makes hasGroupExpired return true for the stored group, which triggers
        // the second download; the changed value shows the new items replaced the old ones.
        group.put("updated_at", "2026-05-01 08:00:00 UTC");
        group.getJSONArray("configuration_items").getJSONObject(0).put("value", "Changed");
        data(data);
        config(LAST_CONFIG_UPDATE, "0");
        resume();
        assertEquals(2, received("app").size());
        assertEquals("Changed", configurationStringForKey("greeting", "Settings"));
    }
}
