/*
 * Posts an AgentEvent as a JSON body to the realtime data endpoint; the two public methods differ
 * only in the path they pass to doRequest.
 */
package com.sylefen.embeddedagent;

import java.util.Map;

import org.apache.http.HttpResponse;

class AgentEventConnection extends AgentConnection {

    public static HttpResponse makeEventRequest(Map<Integer, String> config, AgentEvent event) {
        return doRequest(config, "event/", event);
    }

    public static HttpResponse makeTimedEventRequest(Map<Integer, String> config, AgentEvent event) {
        return doRequest(config, "timed_event/", event);
    }

    private static HttpResponse doRequest(Map<Integer, String> config, String path, AgentEvent event) {
        String url = config.get(AgentConfigHelper.REALTIME_DATA_ENDPOINT) + path + config.get(AgentConfigHelper.AGENT_ID);
        return makeConnection(buildPostRequest(url, JSONToEntity(event)));
    }
}
