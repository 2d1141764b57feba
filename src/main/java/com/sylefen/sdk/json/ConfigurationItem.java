package com.sylefen.sdk.json;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of a downloaded configuration group
 */
public class ConfigurationItem {

    private final JSONObject groupData;
    private AgentIOHelperAdapter adapter;

    public ConfigurationItem(JSONObject groupData) {
        this.groupData = groupData;
    }

    public void setAgentIOHelperAdapter(AgentIOHelperAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * @return the group's items keyed by their key, each with its id, type, value and updated_at;
     * a File item's bytes are downloaded into local storage
     */
    public JSONObject convertToLocalConfiguration() throws JSONException {
        JSONObject local = new JSONObject();
        // A missing field throws, so one incomplete item stops the whole group.
        JSONArray items = groupData.getJSONArray("configuration_items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject localItem = new JSONObject();
            localItem.put("id", item.getString("id"));
            localItem.put("type", item.getString("type"));
            localItem.put("value", item.getString("value"));
            localItem.put("updated_at", item.getString("updated_at"));
            // Matches "File" exactly, case included.
            if (item.getString("type").equals("File")) {
                storeFile(localItem);
            }
            // A repeated key replaces the earlier item.
            local.put(item.getString("key"), localItem);
        }
        return local;
    }

    private void storeFile(JSONObject item) throws JSONException {
        // named as EmbeddedAgent.configurationFileForKey looks for it
        String fileName = item.getString("id") + item.getString("updated_at").substring(5, 19).replace(" ", "_");
        byte[] bytes = new ConfigurationHelper().downloadFileToBytes(item.getString("value"));
        // On a failed download no file is written, but the item is still kept.
        if (bytes != null) {
            // The adapter must be set before a group with a File item is converted.
            adapter.writeFile(fileName, bytes);
        }
    }
}
