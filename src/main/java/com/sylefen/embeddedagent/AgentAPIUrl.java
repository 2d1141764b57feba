/*
 * Holds the default API base address that AgentConfigHelper copies as its starting value.
 */
package com.sylefen.embeddedagent;

public final class AgentAPIUrl  {

	public static final String EmbeddedAgent_API_URL = "https://api.agent-service.example/";

}
