package com.sylefen.sdk.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration group as the agent service lists it: its id and when it was last updated
 */
public class ConfigurationGroup {

    private final String id;
    private final String updatedAt;

    public ConfigurationGroup(JSONObject group) throws JSONException {
        // Both fields are required; a group without either throws instead of being built.
        id = group.getString("id");
        updatedAt = group.getString("updated_at");
    }

    /**
     * @param storedGroups the groups stored locally
     * @return false only when a stored group with this id has the same updated_at
     */
    public boolean hasGroupExpired(JSONArray storedGroups) throws JSONException {
        for (int i = 0; i < storedGroups.length(); i++) {
            JSONObject stored = storedGroups.getJSONObject(i);
            // A changed updated_at alone makes the group expired; an empty storedGroups expires
            // every group.
            if (id.equals(stored.optString("id")) && updatedAt.equals(stored.optString("updated_at"))) {
                return false;
            }
        }
        return true;
    }
}
