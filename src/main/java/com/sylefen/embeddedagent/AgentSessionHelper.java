package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

class AgentSessionHelper {

    // Starts the session service to close or carry on the session, and resends the kept events
    public static void onResumeSessionCheck(Context context) {
        startSessionService(context, "resume");
        AgentEventHelper.onResumeEventCheck(context);
    }

    // Starts the session service to mark the end of the session
    public static void onPauseSessionCheck(Context context) {
        startSessionService(context, "pause");
    }

    private static void startSessionService(Context context, String type) {
        // While the Agent is disabled no service starts, so neither a resume nor a pause is
        // recorded.
        if (AgentConfigHelper.agentIsEnabled(context)) {
            Intent sessionIntent = new Intent(context, AgentSessionService.class);
            // Tells the session service which check to run.
            sessionIntent.putExtra("type", type);
            context.startService(sessionIntent);
        }
    }

    public static String generateUUID() {
        // A random UUID as its 36-character string.
        return UUID.randomUUID().toString();
    }
}
