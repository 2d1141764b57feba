/*
 * Stores the Agent's session state under four fixed keys through AgentIOHelper's loadObject and
 * writeObject: the current session's start, end and id, and the queue of finished sessions waiting
 * to be posted. Each load casts what is stored back to the type its writer stored.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.util.LinkedList;
import java.util.Queue;

class AgentSessionIOHelper extends AgentIOHelper {

    private static final String EMBEDDED_AGENT_SESSION_START = "EmbeddedAgentSessionStart";
    private static final String EMBEDDED_AGENT_SESSION_END = "EmbeddedAgentSessionEnd";
    private static final String EMBEDDED_AGENT_SESSION_ID = "EmbeddedAgentSessionID";
    private static final String EMBEDDED_AGENT_SESSIONS = "EmbeddedAgentSessions";

    /**
     * Start and end are in milliseconds, as the session tests write them; a stored value of
     * another type makes the cast throw ClassCastException.
     */
    public static Long loadSessionStart(Context context) {
        return (Long) loadObject(context, EMBEDDED_AGENT_SESSION_START);
    }

    public static void writeSessionStart(Context context, long start) {
        writeObject(context, EMBEDDED_AGENT_SESSION_START, start);
    }

    public static Long loadSessionEnd(Context context) {
        return (Long) loadObject(context, EMBEDDED_AGENT_SESSION_END);
    }

    public static void writeSessionEnd(Context context, long end) {
        writeObject(context, EMBEDDED_AGENT_SESSION_END, end);
    }

    /**
     * Reads the same key that writeCurrentSessionID writes.
     */
    public static String loadCurrentSessionStartID(Context context) {
        return (String) loadObject(context, EMBEDDED_AGENT_SESSION_ID);
    }

    public static void writeCurrentSessionID(Context context, String uuid) {
        writeObject(context, EMBEDDED_AGENT_SESSION_ID, uuid);
    }

    // the sessions waiting to be sent, an empty queue when there are none
    @SuppressWarnings("unchecked")
    public static Queue<AgentSession> loadSessions(Context context) {
        Queue<AgentSession> sessions = (Queue<AgentSession>) loadObject(context, EMBEDDED_AGENT_SESSIONS);
        if (sessions == null) {
            // This empty queue is not stored until it is passed to writeSessions.
            return new LinkedList<AgentSession>();
        }
        return sessions;
    }

    public static void writeSessions(Context context, Queue<AgentSession> sessions) {
        writeObject(context, EMBEDDED_AGENT_SESSIONS, sessions);
    }
}
