package com.sylefen.embeddedagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import agentservice.AgentServiceStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app and Android around the Agent, against the stand-in agent service on the port that the
 * test resources' EmbeddedAgent_configurationEndpoint names
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestSupport {

    /**
     * Tests that stop the agent service start it again on this port.
     */
    static final int PORT = 8047;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected AgentServiceStub stub;
    private File dataFile;

    @Before
    public void startAgentService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a copy of the stand-in's data that a test may change
        dataFile = folder.newFile("agent-server.json");
        // Requests after data(JSONObject) see the written change, as
        // onlyAChangedGroupIsDownloadedAgain relies on.
        Files.copy(Paths.get("stubs/agent-server.json"), dataFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/files/welcome.txt"), folder.newFolder("files").toPath().resolve("welcome.txt"));
        stub = new AgentServiceStub(dataFile);
        stub.start(PORT);
    }

    @After
    public void stopAgentService() {
        // Runs even when a test fails, so the port is free for the next test.
        stub.stop();
    }

    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    protected void data(JSONObject data) throws Exception {
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Does Android's part: runs each service that was started, in order */
    @SuppressWarnings("unchecked")
    protected void runServices() throws Exception {
        Intent intent;
        // Services started while one runs are picked up too, since the loop reads until none is
        // left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Every started service must be an AgentService.
            Class<? extends AgentService> type = (Class<? extends AgentService>) Class.forName(intent.getComponent().getClassName());
            // onHandleIntent runs on the test thread, so the service's work is done when this
            // returns.
            Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
        }
    }

    /** The app configures the Agent from its resources and resumes: the Agent registers */
    protected void register() throws Exception {
        EmbeddedAgent.configureAgent(app);
        EmbeddedAgent.onResume(app);
        runServices();
    }

    protected void resume() throws Exception {
        EmbeddedAgent.onResume(app);
        runServices();
    }

    protected HashMap<Integer, String> config() {
        return AgentConfigIOHelper.loadConfig(app);
    }

    protected void config(int key, String value) {
        HashMap<Integer, String> config = config();
        config.put(key, value);
        // The whole config is written back; the Agent reads the change on its next service run.
        AgentConfigIOHelper.writeConfig(app, config);
    }

    /** The bodies that the agent service received from this agent at kind/ */
    protected List<JSONObject> received(String kind) throws Exception {
        // Only this agent's bodies, by the AGENT_ID in the stored config.
        return stub.received(config().get(AgentConfigHelper.AGENT_ID), kind);
    }
}
