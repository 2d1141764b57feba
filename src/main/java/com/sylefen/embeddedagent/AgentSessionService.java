/*
 * Background service that records app sessions from resume and pause intents and uploads queued
 * data. A pause stores the end time. A later resume closes the session if the gap exceeds five
 * seconds and queues it. It then sends the queued sessions in order and, only if all of them
 * succeed, the regular and private logs. Session start, end, id and queue live in storage shared
 * with the IO helpers, so a pause must come before a resume for a session to close.
 */
package com.sylefen.embeddedagent;

import android.content.Intent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.json.JSONArray;

public class AgentSessionService extends AgentService {
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    super.onHandleIntent(intent);
	    // Dispatches on the "type" extra; any value other than "resume" or "pause" is only
	    // reported.
	    if (intent.getStringExtra("type").equals("resume")) {
			onResumeSessionCheck();
		}
		else if (intent.getStringExtra("type").equals("pause")) {
			onPauseSessionCheck();
		}
		else {
			System.out.println("Session Service not provided valid type");
		}
	}
	
	private void onResumeSessionCheck() {
		// Each resume clears the crash marker, so AgentUncaughtExceptionHandler logs the next
		// uncaught exception again.
		AgentLogIOHelper.setHasCaughtUnhandled(this, false);
		Long now = System.currentTimeMillis();
		Long start = AgentSessionIOHelper.loadSessionStart(this);
		// On the first resume there is no stored start, so a session opens now and gets a new UUID
		// below.
		if (start == null) {
			start = now;
			AgentSessionIOHelper.writeSessionStart(this, start);
		}
		
		String currentUuid = AgentSessionIOHelper.loadCurrentSessionStartID(this);
		if (currentUuid == null) {
		    currentUuid = AgentSessionHelper.generateUUID();
		    AgentSessionIOHelper.writeCurrentSessionID(this, currentUuid);
		}
		
		Long end = AgentSessionIOHelper.loadSessionEnd(this);
		
		// If there is a valid "end", i.e. we have paused before, then decide whether to mark session as over
		if (end != null) {
			// Example: paused at 100000 ms and resumed at 104000 ms gives 4000, so the session
			// continues. Resuming at 106000 ms closes it.
			if (now - end > 5000L) {
                AgentSession sessionToSave = new AgentSession();
	            long duration = end - start;
	            // Integer division truncates: start 10000 and end 75500 give 65500 ms, which is
	            // stored as 65 s.
	            sessionToSave.setDuration(duration/1000);  // save session in seconds (not millis)
	            sessionToSave.setStartTime(start);
	            long epochOffset = AgentConfigHelper.getSafeEpochOffset(AgentConfigIOHelper.loadConfig(this));
	            // Example: a start of 42500 ms gives 42 s, and the offset from config is then
	            // added.
	            sessionToSave.setStartTimeEpochSeconds((start / 1000) + epochOffset);
	            sessionToSave.setUuid(currentUuid);
	            double[] gpsArray = AgentEnvironmentHelper.getGPS(this);
	            if (gpsArray != null) {
	                sessionToSave.setLocation(gpsArray);
	            }
	            // A session shorter than one second rounds to zero and is dropped, but a new
	            // session still begins below.
	            if (sessionToSave.getDuration() > 0) {
	                Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);
	                if (sessions == null) {
	                    sessions = new LinkedList<AgentSession>();
	                }
	                sessions.offer(sessionToSave);
	                AgentSessionIOHelper.writeSessions(this, sessions);
	            }
		        // A fresh start time and UUID begin the next session.
		        AgentSessionIOHelper.writeSessionStart(this, now);
		        String uuid = AgentSessionHelper.generateUUID();
	            AgentSessionIOHelper.writeCurrentSessionID(this, uuid);
		    }
		}
		
		// Load relevant files and run through them
		Queue<AgentSession> sessions = AgentSessionIOHelper.loadSessions(this);   // sessions that need to be sent
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);     // config object containing info for request
		boolean allSuccess = true;  // stays true only while every session was sent
		
		if (sessions != null && config != null) {
			// Sends the head of the queue and stops at the first failed request, so the unsent
			// session and those behind it stay queued in order.
			while (allSuccess && sessions.peek() != null) {
				if (isSuccess(AgentSessionConnection.makeSessionRequest(config, sessions.peek()))) {
					sessions.poll();
				}
				else {
				    allSuccess = false;
				}
			}
			// Writes the remaining queue back; it is empty when every session was sent.
			AgentSessionIOHelper.writeSessions(this, sessions);
			
			if (allSuccess) {
			    // Logs go out only after every queued session has been delivered.
			    handleLogs(config);
			    handlePrivateLogs(config);
			}
		}

	}
	
    private void handleLogs(HashMap<Integer, String> config) {
	    // JSONArray holds logs
        JSONArray logs = AgentLogIOHelper.loadLogs(this);	
        if (logs != null && logs.length() > 0) {
            if (isSuccess(AgentLoggingConnection.makeLogRequest(config, logs))) {
                // a 200 response means the logs were accepted
                   logs = new JSONArray(); // clear logs after successful transmission
            }
            // On failure the unchanged array is rewritten. In either case writeLogs also
            // broadcasts the logging-updated action.
            AgentLogIOHelper.writeLogs(this, logs);
        }
    }
	
    private void handlePrivateLogs(HashMap<Integer, String> config) {
        JSONArray logs = AgentLogIOHelper.loadPrivateLogs(this);
        if (logs != null && logs.length() > 0) {
            if (isSuccess(AgentLoggingConnection.makePrivateLogRequest(config, logs))) {
                logs = new JSONArray();
            }
            // Unlike handleLogs, this path sends to the private endpoint and triggers no
            // broadcast.
            AgentLogIOHelper.writePrivateLogs(this, logs);
        }
    }
	
	private boolean isSuccess(HttpResponse response) {
	    // Only status 200 counts as success; a null response counts as failure.
	    return response != null && response.getStatusLine().getStatusCode() == 200;
	}
	
	private void onPauseSessionCheck() { 
		// Only the pause time is stored here; the session is closed by the next resume.
		AgentSessionIOHelper.writeSessionEnd(this, System.currentTimeMillis());
	}
}
