package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event as it is stored and sent: a JSON object
 */
class AgentEvent extends JSONObject {

	/**
	 * Rebuilds a stored event
	 */
	public AgentEvent(JSONObject event) {
		// Copies every key of the stored event, so fields that the other constructor never writes,
		// such as start_time_raw, come back too.
		Iterator<String> keys = event.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				put(key, event.get(key));
			}
			catch (JSONException e) {
				// A key whose value cannot be put is skipped; the rest of the event is still
				// rebuilt.
				Log.w("EA", "Normal behavior: Exception caught trying AgentEvent", e);
			}
		}
	}

	public AgentEvent(Map<Integer, String> config, String name, List<String> locations, double[] location) throws JSONException {
		this(config, name, locations, null, location);
	}

	public AgentEvent(Map<Integer, String> config, String name, List<String> locations, Map<String, String> extras, double[] location) throws JSONException {
		long now = System.currentTimeMillis();
		put("uuid", AgentSessionHelper.generateUUID());
		put("name", name);
		put("locations", new JSONArray());
		if (locations != null) {
			addTags(locations);
		}
		put("start_time", AgentEnvironmentHelper.longToDate(now));
		// Seconds on the service's clock: now 1,000,000,500 ms with an offset of 3600 gives
		// 1,000,000 + 3600 = 1,003,600.
		put("start_time_epoch", (now / 1000) + AgentConfigHelper.getSafeEpochOffset(config));
		if (location != null) {
			// Only the first two values of location are sent.
			put("location", new JSONArray().put(location[0]).put(location[1]));
		}
		if (extras != null) {
			put("extras", new JSONObject(extras));
		}
	}

	public String getUuid() {
		return optString("uuid");
	}

	/**
	 * Adds locations to this event
	 */
	public void addTags(List<String> tags) {
		// Relies on the "locations" array that the building constructor puts before it calls this.
		JSONArray locations = optJSONArray("locations");
		for (String tag : tags) {
			locations.put(tag);
		}
	}

	/**
	 * @return the time in millis when this event started, as a Timed Event records it
	 */
	public long getStartTime() {
		// 0 when the event has no start_time_raw.
		return optLong("start_time_raw");
	}
}
