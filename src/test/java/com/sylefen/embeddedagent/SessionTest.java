/*
 * Checks the session, crash and private log paths end to end: when a pause is long enough to close
 * a session, how a closed session waits in the queue for the service, how the Agent's uncaught
 * exception handler logs a crash and passes it on, and how both kinds of log are posted and
 * cleared on the next resume.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest extends AgentTestSupport {

    @Test
    public void aSessionEndsAfterAPauseOfOverFiveSecondsAndWaitsForTheService() throws Exception {
        register();
        resume(); // the session starts
        String uuid = AgentSessionIOHelper.loadCurrentSessionStartID(app);
        EmbeddedAgent.onPause(app);
        runServices();
        resume(); // back within 5 s: the same session
        assertTrue(received("session").isEmpty());

        EmbeddedAgent.onPause(app);
        runServices();
        long now = System.currentTimeMillis(); // as if it started 40 s ago and paused 10 s ago
        AgentSessionIOHelper.writeSessionStart(app, now - 40000);
        AgentSessionIOHelper.writeSessionEnd(app, now - 10000);
        stub.stop();
        resume();
        // A 10 s pause closes the session; with the service down it stays queued.
        assertEquals(1, AgentSessionIOHelper.loadSessions(app).size());

        stub.start(PORT);
        resume();
        List<JSONObject> sessions = received("session");
        assertEquals(1, sessions.size());
        // Duration is end minus start in seconds: (now - 10000) - (now - 40000) = 30000 ms, so 30.
        assertEquals(30, sessions.get(0).getLong("duration"));
        assertEquals(uuid, sessions.get(0).getString("uuid"));
        assertTrue(AgentSessionIOHelper.loadSessions(app).isEmpty());
        // The posted session carries the old id, and a new current id has been stored.
        assertNotEquals(uuid, AgentSessionIOHelper.loadCurrentSessionStartID(app));
    }

    @Test
    public void aCrashIsLoggedOnceHandedOnAndPostedOnTheNextResume() throws Exception {
        register();
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        RuntimeException crash = new IllegalStateException("boom");
        try {
            // The Agent installs its own handler on resume, wrapping this one, so each crash still
            // reaches handedOn.
            thread.setUncaughtExceptionHandler((t, e) -> handedOn.add(e));
            resume();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, crash);
            // The same crash twice: both are handed on, but only one log entry is kept.
            thread.getUncaughtExceptionHandler().uncaughtException(thread, crash);
        }
        finally {
            thread.setUncaughtExceptionHandler(previous);
        }
        assertEquals(Arrays.asList(crash, crash), handedOn);
        assertEquals(1, AgentLogIOHelper.loadLogs(app).length());
        runServices();
        // The crash also ends the session, through a service that runs here.
        assertNotNull(AgentSessionIOHelper.loadSessionEnd(app)); // the session ended

        resume();
        JSONObject log = received("log").get(0).getJSONArray("logs").getJSONObject(0);
        assertEquals("Uncaught Exception java.lang.IllegalStateException: boom", log.getString("message"));
        assertTrue(log.getString("stack_trace").contains("SessionTest"));
        assertEquals(0, AgentLogIOHelper.loadLogs(app).length());
    }

    @Test
    public void privateErrorLogsArePostedToLog47() throws Exception {
        register();
        EmbeddedAgentLogger.privateLogError("Problem with ConfigGroup JSON");
        resume();
        JSONObject log = received("log47").get(0).getJSONArray("logs").getJSONObject(0);
        assertEquals("Problem with ConfigGroup JSON", log.getString("message"));
        assertEquals(0, AgentLogIOHelper.loadPrivateLogs(app).length());
    }
}
