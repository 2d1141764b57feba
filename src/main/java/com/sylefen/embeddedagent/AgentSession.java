/*
 * Holds a finished session's id, start, length and optional location until it can be sent;
 * instances are Java-serialized into the stored session queue and turned into the service's JSON
 * by toJSON.
 */
package com.sylefen.embeddedagent;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A finished session, kept in the queue of sessions to send
 */
class AgentSession implements Serializable {

    /**
     * Kept fixed so that queues already written to storage still deserialize after the class
     * changes; a new value makes those stored sessions unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long duration;
    private long startTime;
    /**
     * Seconds since the epoch, passed through to start_time_epoch as given, unlike startTime,
     * which toJSON formats with longToDate.
     */
    private long startTimeEpochSeconds;
    private String uuid;
    private double[] location;

    public long getDuration() {
        return duration;
    }

    /**
     * @param duration the length of the session, in seconds
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStartTimeEpochSeconds(long startTimeEpochSeconds) {
        this.startTimeEpochSeconds = startTimeEpochSeconds;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setLocation(double[] location) {
        this.location = location;
    }

    /**
     * @return the session as the agent service takes it
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("duration", duration);
        json.put("start_time", AgentEnvironmentHelper.longToDate(startTime));
        json.put("start_time_epoch", startTimeEpochSeconds);
        if (location != null) {
            // Only the first two elements are sent; an array shorter than two throws
            // ArrayIndexOutOfBoundsException.
            json.put("location", new JSONArray().put(location[0]).put(location[1]));
        }
        return json;
    }
}
