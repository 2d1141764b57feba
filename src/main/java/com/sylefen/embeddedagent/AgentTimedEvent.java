package com.sylefen.embeddedagent;

import android.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentTimedEvent extends AgentEvent {
	
	public AgentTimedEvent (JSONObject event) {
		super(event);
	}
	
	public AgentTimedEvent(Map<Integer, String> config, String name, List<String> locations, double[] location) throws JSONException {
	    super(config, name, locations, location);
	    put("start_time_raw", System.currentTimeMillis());
	    // -1 marks the event as still running; isFinished treats any duration of 0 or more as
	    // done.
	    put("duration", -1);
	}
	
	/**
	 * Return a long containing the duration of this Timed Event
	 * (could be negative when the event has not yet finished)
	 * @return	the duration of the event, or -1 if something weird happens
	 */
	public long getDuration() {
		try {
			return getLong("duration");
		}
		catch (JSONException e) {
			return -1;
		}
	}
	
	/**
	 * This event is finished. Set the duration as the time since started, in seconds
	 */
	public void finish() {
		try {
			// Stored as fractional seconds: started at 1000 ms and finished at 3500 ms gives 2.5.
			// getDuration reads it through getLong and so returns 2.
			put("duration", (System.currentTimeMillis() - (double) getStartTime()) / 1000);
		}
		catch (JSONException e) {
			Log.w("EA", "Normal behavior: Exception caught trying finish", e);
		}
	}
	
	/**
	 * @return true when this Timed Event is considered finished, false otherwise
	 */
	public boolean isFinished() {
	    // A missing or non-numeric duration counts as unfinished.
	    return optDouble("duration", -1) >= 0;
	}
}
