package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;

/**
 * Base of the Agent's services: each request is handled on the service's own worker thread
 */
abstract class AgentService extends IntentService {

	/**
	 * Android builds each service through this no-argument constructor.
	 */
	public AgentService() {
		// The name of the worker thread of every Agent service.
		super("EmbeddedAgent");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// the services read the Agent's context, which a restarted process has not set yet
		if (EmbeddedAgent.getContext() == null) {
			EmbeddedAgent.setContext(getApplicationContext());
		}
	}
}
