/*
 * Copies a version_management object into a value holder through manufacture, the only code that
 * sets its fields.
 */
package com.sylefen.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app version that the agent service enforces, from its version_management
 */
public class ActiveBuild {

    private String activeVersion;
    private String fileURL;
    private String message;
    private int ignoreUpgradeLimit;

    public static ActiveBuild manufacture(JSONObject versionManagement) throws JSONException {
        ActiveBuild build = new ActiveBuild();
        // active_version and file_url are required: getString throws JSONException when either is
        // missing, so no build is made.
        build.activeVersion = versionManagement.getString("active_version");
        build.fileURL = versionManagement.getString("file_url");
        // These two are optional and fall back to an empty string and 0.
        build.message = versionManagement.optString("message");
        build.ignoreUpgradeLimit = versionManagement.optInt("ignore_upgrade_limit");
        return build;
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    public String getFileURL() {
        return fileURL;
    }

    public String getMessage() {
        return message;
    }

    public int getIgnoreUpgradeLimit() {
        return ignoreUpgradeLimit;
    }
}
