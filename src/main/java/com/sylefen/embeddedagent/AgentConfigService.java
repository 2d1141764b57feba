/*
 * Runs the agent's configuration work: creating, refreshing and enforcing the stored settings map.
 * onHandleIntent picks one of three paths: an update request reloads the saved map and runs
 * updateConfig, an app ID extra writes fixed defaults, and otherwise settings come from the app's
 * string resources. updateConfig contacts the server only when the device is marked disabled or
 * the last refresh is older than the configured frequency. It then merges the reply into the map,
 * downloads changed configuration groups and saves everything. Finally it kills the process for a
 * disabled device, or shows the upgrade dialog no more than hourly when an active version is
 * enforced.
 */
package com.sylefen.embeddedagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;
import com.sylefen.sdk.json.ConfigurationGroup;
import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.json.ConfigurationItem;
import com.sylefen.sdk.util.ActiveBuild;
import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentConfigService extends AgentService {

	@Override
	protected void onHandleIntent(final Intent intent) {

		super.onHandleIntent(intent);
		String applicationID = intent.getStringExtra("appID");
		Log.i("EA", "App47 SDK version " + EmbeddedAgent.EMBEDDED_AGENT_VERSION + " Styx <3/20/13> \nApp version: " + AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()) + "\nSDK_INT: " + String.valueOf(android.os.Build.VERSION.SDK_INT) + "\nApp id is " + applicationID);

		// check for the action
		// if it has update just skip all that and update
		// otherwise
		if (intent.getBooleanExtra("update", false)) {
			// just update
			updateConfig(AgentConfigIOHelper.loadConfig(this));
		} else if (applicationID != null) {
			// The setup paths only write the map; no server call happens until an update intent
			// arrives.
			setupConfigWithDefaults(applicationID);
		} else {
			setupConfigFromResources();
		}
	}

	// Application ID may not be set properly yet.
	public void setupConfigFromResources() {
		HashMap<Integer, String> map = AgentConfigIOHelper.loadConfig(this);
		// Fewer than four stored entries means the config is not yet set up; once four or more
		// exist, this block is skipped and later resource changes are not read.
		if (map.size() < 4) {
			// LAST_CONFIG_UPDATE
			// APPLICATION_ID
			// CONFIG_UPDATE_FREQUENCY
			// DELAY_DATA_UPLOAD_INTERVAL

			/* Resource lookup code */
			String packageName = getPackageName();
			Resources resources = getResources();

			// Application ID
			int id = resources.getIdentifier("EmbeddedAgent_applicationID", "string", packageName);

			// Without this resource the method returns before writing, so the stored map stays as
			// it was.
			if (id != 0)
				map.put(AgentConfigHelper.APPLICATION_ID, resources.getString(id));
			else {
				// Without an application ID nothing is written
				return;
			}

			// Config Update Frequency
			id = resources.getIdentifier("EmbeddedAgent_configurationUpdateFrequency", "string", packageName);

			// The frequency is in days; the default ".1" is 8,640,000 ms, so a refresh becomes due
			// once 2.4 hours have passed.
			if (id != 0)
				map.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, resources.getString(id));
			else
				map.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, AgentConfigHelper.DEFAULT_CONFIG_UPDATE_FREQUENCY);

			// Data upload interval
			id = resources.getIdentifier("EmbeddedAgent_delayDataUploadInterval", "string", packageName);
			if (id != 0)
				map.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, resources.getString(id));
			else
				map.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, AgentConfigHelper.DEFAULT_DELAY_DATA_UPLOAD_INTERVAL);

			// Should we send Actual Device Identifiers
			id = resources.getIdentifier("EmbeddedAgent_sendActualDeviceIdentifier", "string", packageName);
			if (id != 0)
				map.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, resources.getString(id));
			else
				map.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, "false");

			// Set the API endpoint
			id = resources.getIdentifier("EmbeddedAgent_configurationEndpoint", "string", packageName);
			// A configured endpoint also replaces the shared default in AgentConfigHelper, so
			// later handleDefaultURL calls in this process use it; a missing trailing slash is
			// added so that appended paths like agent join into a proper URL.
			if (id != 0) {
				String url = resources.getString(id);
				if (!url.endsWith("/"))
					url +="/"; // ensure a trailing slash
				
				Log.i("EA", "Agent will use the following URL going forward: "+url);
				AgentConfigHelper.EmbeddedAgent_API_URL = url;
				
				map.put(AgentConfigHelper.API_URL, url);
			} else {
				handleDefaultURL(map);
			}
			
			//find out if we are setting as test or production
			id = resources.getIdentifier("allowed_udids", "array", packageName);
			// The mere presence of an allowed_udids array resource selects Test; its contents are
			// not read here.
			if (id != 0) {
				map.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_TEST);
			}
			else { //if there is no allowed_udids then we are in production
				map.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);
			}

			AgentConfigIOHelper.writeConfig(this, map);
		}
	}

	/**
	 * Uses AgentConfigHelper's current default, which may already be a resource endpoint set
	 * earlier in this process.
	 */
	private void handleDefaultURL(final HashMap<Integer, String> map) {
		Log.i("EA","Agent did not find URL in provided resource file, using default URL: "+AgentConfigHelper.EmbeddedAgent_API_URL);
		map.put(AgentConfigHelper.API_URL, AgentConfigHelper.EmbeddedAgent_API_URL);
	}

	// Use the given applicationID
	public void setupConfigWithDefaults(String applicationID) {
		// Used as backup method in case they didn't set up a resources file
		HashMap<Integer, String> map = AgentConfigIOHelper.loadConfig(this);
		// Unlike the resource path, this overwrites these entries on every call, even when a
		// config exists, and does not set API_URL; updateConfig fills that in later.
		map.put(AgentConfigHelper.APPLICATION_ID, applicationID);
		// 0.5 days is 43,200,000 ms, so checkUpdateTime asks the server again after twelve hours.
		map.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, "0.5");
		map.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, "5");
		map.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, "false");
		map.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);

		// Write the result
		AgentConfigIOHelper.writeConfig(this, map);

	}

	public void updateConfig(HashMap<Integer, String> map) {

		//if there is no setting of url then set to default from AgentConfigHelper
		if (map.get(AgentConfigHelper.API_URL) == null) {
			handleDefaultURL(map);
		}
		
		// firstRun chooses POST registration over PUT update and gates storing agent_id;
		// agentHasRun clears it only after the map has been written.
		boolean firstRun = AgentIOHelper.firstTimeCheck(this);

		// Ask the server when the device is disabled or the last check is too old
		if (!deviceEnabled(map) || checkUpdateTime(map)) {
			JSONObject data = null;
			if (firstRun) {
				Log.i("EA","Agent run for the first time, making POST request for update");
				data = AgentConfigConnection.makeInitialRequest(this, map);
			} else {
				
				data = AgentConfigConnection.makeUpdateRequest(this, map);
			}

			// A null reply leaves the map unsaved, but the disabled and upgrade checks below still
			// run on the old values.
			if (data != null) {
				try {
					long localTime = System.currentTimeMillis();
					// Update what the time was when we grabbed all of this

					String item = null;
					// getString throws when one of these required keys is missing, which jumps to
					// the outer catch and skips the save below.
					map.put(AgentConfigHelper.AGENT_ENABLED, data.getString("agent_enabled"));
					// agent_id is only taken from the first-run reply; later PUT URLs are built
					// from it.
					if (firstRun)
						map.put(AgentConfigHelper.AGENT_ID, data.getString("agent_id"));

					map.put(AgentConfigHelper.AGENT_LOG_LEVEL, data.getString("agent_log_level"));
					map.put(AgentConfigHelper.REALTIME_DATA_ENDPOINT, data.getString("realtime_data_endpoint"));
					map.put(AgentConfigHelper.SESSION_DATA_ENDPOINT, data.getString("session_data_endpoint"));
					// Local time of this refresh, which checkUpdateTime later compares against.
					map.put(AgentConfigHelper.LAST_CONFIG_UPDATE, String.valueOf(localTime));
					map.put(AgentConfigHelper.SERVER_TIME_EPOCH, data.getString("server_time_epoch"));
					// The offset comes from ConfigurationHelper comparing the server epoch with
					// the same localTime saved above.
					handleOffSet(map, data.getString("server_time_epoch"), localTime);
					
					
					
					boolean enforceActiveVersion = false;
					// A missing or non-boolean enforce_active_version leaves enforcement off.
					try {							
						enforceActiveVersion = data.getBoolean("enforce_active_version");
					}
					catch (JSONException e) { 
					}
					
					map.put(AgentConfigHelper.APP_VERSION, AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()));
					map.put(AgentConfigHelper.ENFORCE_ACTIVE_VERSION, Boolean.toString(enforceActiveVersion));						
					//the enforce active version will be false if this doesn't exist
					if (enforceActiveVersion) {
						String runningEnvironment = map.get(AgentConfigHelper.APP_ENVIRONMENT);
						String runningVersion = map.get(AgentConfigHelper.APP_VERSION);
						
						Log.d("EA", "ENFORCE_ACTIVE_VERSION is true, APP_ENV is "+runningEnvironment+" and running app version is "+runningVersion);
						// Version details are stored only when version_management parses;
						// otherwise old values stay, and forceUpgrade needs both ACTIVE_VERSION
						// and ACTIVE_VERSION_URL present.
						ActiveBuild activeApp =  getActiveBuild(data);
						if (activeApp != null) {
							
							map.put(AgentConfigHelper.ACTIVE_VERSION, activeApp.getActiveVersion());
							map.put(AgentConfigHelper.ACTIVE_VERSION_URL, activeApp.getFileURL());
							map.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE, activeApp.getMessage());
							map.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT, String.valueOf(activeApp.getIgnoreUpgradeLimit()));
						}
					}

					// device_enabled is optional; when it is absent, the stored flag keeps its
					// previous value.
					try {
						item = data.getString("device_enabled");
					} catch (JSONException e) {
						item = null;
					}

					if (item != null) {
						map.put(AgentConfigHelper.DEVICE_ENABLED, item);
					}
					// configuration_groups is required: invalid JSON inside it is ignored, but a
					// missing key throws to the outer catch.
					item = data.getString("configuration_groups");
					

					if (item != null) {
						try {
							JSONArray json = new JSONArray(item);
							Log.i("EA", data.toString(2));
							
							updateConfigGroups(map, json);
						} catch (JSONException e) {
							// Not proper JSON
						}
					}

					AgentConfigIOHelper.writeConfig(this, map);

					if (firstRun) {
						AgentIOHelper.agentHasRun(this);
						// This count is set after the save, so it reaches storage only if a later
						// write in this call saves the map.
						map.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, String.valueOf(0));
					}

				}  catch (Exception e) {
					Log.w("Exception caught trying updateConfig", e);
					
				}

			} else {
				Log.e("EA", "Problem with config connection, no response");
			}
		}
		// A disabled device gets a notification and the whole app process is killed, so nothing
		// after this runs.
		if (!deviceEnabled(map)) {
			notifyUser("no permission to run this application");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else if (forceUpgrade(map)){
			Log.d("EA", "ForceUpgrade was true, notifying user");
			String lastNotifyTimeString = map.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME);
			long lastNotifyTime = lastNotifyTimeString == null ? 0 : Long.valueOf(lastNotifyTimeString);
			Log.d("EA", "ForceUpgrade lastNotifyTime is "+lastNotifyTime);
			// The dialog is shown only if more than 3,600,000 ms have passed since the last one; a
			// missing timestamp counts as 0, so the first check passes.
			if (System.currentTimeMillis() - lastNotifyTime > 3600000){ //1 hr in ms
				// Saving the new time before the dialog keeps the one-hour gap in force for the
				// next call.
				Log.d("EA", "ForceUpgrade lastNotifyTime is over 1hr ago, going to notify user");
				
				//update the config for next time
				updateNotifyUserOfUpgradeTime(map);
				int ignoreLimit = Integer.valueOf(map.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT));
				String currentIgnoreCountString = map.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT);
				int currentIgnoreCount = currentIgnoreCountString == null ? 0 : Integer.valueOf(currentIgnoreCountString);
				Log.d("EA", "currentIgnoreCount is "+ currentIgnoreCount+ " and ignoreLimit is "+ignoreLimit);
				// With a limit of 2, counts 0, 1 and 2 call notifyUser with false and step the
				// count to 1, 2 and 3; at 3 it is called with true and the count resets to 0.
				if (currentIgnoreCount <= ignoreLimit){
					// the user may still ignore the upgrade, count it
					notifyUser(map, false);
					updateUserUpgradeCount(map, ++currentIgnoreCount);
				}
				// ignore limit reached, the upgrade must happen now
				else {
					notifyUser(map, true);
					updateUserUpgradeCount(map, 0);
				}
			}
			else {
				Log.d("EA", "ForceUpgrade lastNotifyTime is less than 1 hr, not going to do anything");
			}	
		}
	}
	
	private void updateNotifyUserOfUpgradeTime(HashMap<Integer, String> map) {
		map.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME, String.valueOf(System.currentTimeMillis()));
		AgentConfigIOHelper.writeConfig(this, map);
	}
	
	 /**
	  * The flag is negated into the intent: showNoButton false sends NO_BUTTON_OPTION true, and
	  * true sends false.
	  */
	 private void notifyUser(HashMap<Integer, String> map, boolean showNoButton) {
	        Intent intent = getUpgradeActivityIntent(map.get(AgentConfigHelper.ACTIVE_VERSION_URL), map.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE), !showNoButton);
	        startActivity(intent);
	 }
	 
	 
	private Intent getUpgradeActivityIntent(String fileURL, String customMessage, boolean showNoButton) {
        Intent intent = new Intent(this, UpgradeDialogActivity.class);
        // NEW_TASK is required because the activity is started from a service rather than from an
        // activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("DOWNLOAD_URL", fileURL);
        intent.putExtra("CUSTOM_MESSAGE", customMessage);
        intent.putExtra("NO_BUTTON_OPTION", showNoButton);

        return intent;
    }

	/**
	 * Each count change is written at once so that it persists beyond this process.
	 */
	private void updateUserUpgradeCount(HashMap<Integer, String> map, int updateCount) {
		map.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, String.valueOf(updateCount));
		AgentConfigIOHelper.writeConfig(this, map);
	}

	/**
	 * Used only for the disabled-device case; the notification shows the app icon and is removed
	 * when tapped.
	 */
	private void notifyUser(String message) {
		

		// Create a notification

		// First get a notification manager
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Create the notification
		Notification notification = new Notification(getApplicationInfo().icon, message, System.currentTimeMillis());

		// Set up the flags and stuff for the notification
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Send our notification to be handled by the OS/system
		handleNotification(message, manager, notification);
	}

	private void handleNotification(String message, NotificationManager manager, Notification notification) {
		// Generate an intent. When the notification is pressed this will happen
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(this, getApplication().getClass()), 0);

		Resources resources = getResources();
		// The title comes from the app_name string resource looked up by name; the notification ID
		// is fixed, so a repeat replaces the earlier one.
		int id = resources.getIdentifier("app_name", "string", getPackageName());
		notification.setLatestEventInfo(this, resources.getText(id), message, intent);
		manager.notify(47, notification);
	}
	
	/**
	 * Any failure, including a missing or non-object version_management, is logged and gives null.
	 */
	private ActiveBuild getActiveBuild(JSONObject data) {
		try {
			JSONObject versionInfo = (JSONObject) data.get("version_management");
			return ActiveBuild.manufacture(versionInfo);			
		}
		catch (Exception e) {
			Log.d("EA", "An exception occurred when trying to manufacture an active build: " + e.getLocalizedMessage());
		}
		return null;
	}
	

	private static void handleOffSet(Map<Integer, String> map, final String epoch, final long currentEpoch) throws JSONException {
		// Work out the difference between server and local time

		ConfigurationHelper helper = new ConfigurationHelper();
		// A non-numeric server_time_epoch throws NumberFormatException, not JSONException, so it
		// reaches updateConfig's general catch.
		String epochOffset = helper.getOffsetAsString(Long.valueOf(epoch), currentEpoch);
		map.put(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET, epochOffset);
	}

	private boolean checkUpdateTime(Map<Integer, String> map) {
		String updateFrequency = map.get(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY);
		String loadedUpdateTime = map.get(AgentConfigHelper.LAST_CONFIG_UPDATE);
		boolean update = false;
		// With no recorded refresh, an update is always due.
		if (loadedUpdateTime == null) {
			return true;
		}

		// Days are converted to ms: "0.5" times 86,400,000 is 43,200,000, so a refresh 43,200,001
		// ms old is due. A missing frequency also forces an update.
		if (updateFrequency != null) {
			// frequency is given in days
			float desiredUpdateFreq = Float.parseFloat(updateFrequency) * 1000 * 60 * 60 * 24;
			float lastUpdateTime = Float.parseFloat(loadedUpdateTime);
			if ((System.currentTimeMillis() - lastUpdateTime) > desiredUpdateFreq) {
				update = true;
			}
		}
		else {
			update = true;
		}
		return update;
	}

	/**
	 * A missing flag means enabled; "yes", "true" and "enabled" match in any case and "1" exactly,
	 * while any other value disables.
	 */
	private boolean deviceEnabled(Map<Integer, String> map) {
		String enabled = map.get(AgentConfigHelper.DEVICE_ENABLED);
		if (enabled == null)
			return true;
		else if (enabled.toLowerCase().equals("yes") || (enabled.toLowerCase().equals("true")) || (enabled.toLowerCase().equals("enabled")) || (enabled.equals("1")))
			return true;
		else
			return false;
	}

	private boolean forceUpgrade(Map<Integer, String> config) {
		// Prompting needs enforcement on plus a stored version and download URL;
		// Boolean.parseBoolean treats null or anything but "true" as false.
		return (Boolean.parseBoolean(config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION)) && (config.get(AgentConfigHelper.ACTIVE_VERSION)!=null) && (config.get(AgentConfigHelper.ACTIVE_VERSION_URL)!=null));
	}

	private void updateConfigGroups(HashMap<Integer, String> config, JSONArray groupsToCheck) {
		JSONArray oldConfigGroups = AgentConfigIOHelper.loadConfigGroups(EmbeddedAgent.getContext());
		boolean updatedGroup = false;
		Log.d("EA", "old config group is " + oldConfigGroups.toString());
		Log.d("EA", "incoming new config group is " + groupsToCheck.toString());
		for (int i = 0; i < groupsToCheck.length(); i++) {

			// Start with false
			boolean needToUpdate = false;

			try {
				String groupID = groupsToCheck.getJSONObject(i).getString("id");

				// A group is fetched when ConfigurationGroup reports it expired against the stored
				// list, or when no stored entry with this id has a name.
				if (isGroupExpired(groupsToCheck.getJSONObject(i), oldConfigGroups)) {
					needToUpdate = true;
				}

				// Check if there is a name key
				else if (!storedGroupHasName(oldConfigGroups, groupID)) {
					// Probably means that an old download did not occur
					needToUpdate = true;
				}

				// this group was old, update it
				if (needToUpdate) {
					Log.d("EA", "group was old, updating config");
					String groupName = configGroupRequest(config, groupID);
					// The name is attached only when the download and the file write both
					// succeeded, so a failed group stays nameless.
					if (groupName != null) {
						groupsToCheck.getJSONObject(i).put("name", groupName);
						updatedGroup = true;
					}
				}
			} catch (JSONException e) {
				Log.e("EA", "Problem with ConfigGroup JSON");
				EmbeddedAgentLogger.privateLogError("Problem with ConfigGroup JSON in AgentConfigService.updateConfigGroups Exception is " + e.getMessage());
			}

		}

		// If we updated something we need to merge all the old config groups
		// with the new ones
		if (updatedGroup) {
			try {
				// update old to new
				for (int i = 0; i < oldConfigGroups.length(); i++) {
					// Will get its matching new object and update as appropriate
					String groupID = oldConfigGroups.getJSONObject(i).getString("id");
					// Update the names not downloaded now based on groupID
					for (int j = 0; j < groupsToCheck.length(); j++) {
						if (groupsToCheck.getJSONObject(j).getString("id").equals(groupID) && !groupsToCheck.getJSONObject(j).has("name")) {
							// getString throws if the old entry has no name, which ends the whole
							// merge loop; the list is still written afterwards.
							groupsToCheck.getJSONObject(j).put("name", oldConfigGroups.getJSONObject(i).getString("name"));
						}
					}
				}
				Log.d("EA", "done updating new group w/names: " + groupsToCheck.toString());
			}
			catch (JSONException e) {
				Log.w("EA", "Normal behavior: Exception caught trying updateConfigGroups", e);
			}
			Log.d("EA", "new config group is " + groupsToCheck.toString());
			AgentConfigIOHelper.writeConfigGroups(EmbeddedAgent.getContext(), groupsToCheck);
		}
	}

	private boolean isGroupExpired(JSONObject checkThisObject, JSONArray oldConfigGroups) throws JSONException {
		return new ConfigurationGroup(checkThisObject).hasGroupExpired(oldConfigGroups);
	}

	/**
	 * Only the first stored entry with this id is checked; no match returns false.
	 */
	private boolean storedGroupHasName(JSONArray oldConfigGroups, String groupID) throws JSONException {
		for (int i = 0; i < oldConfigGroups.length(); i++) {
			if (oldConfigGroups.getJSONObject(i).getString("id").equals(groupID)) {
				return oldConfigGroups.getJSONObject(i).has("name");
			}
		}
		return false;
	}
	
	private String configGroupRequest(HashMap<Integer, String> config, String groupID) {
		JSONObject groupData;
		Log.d("EA", "Downloading as JSON group " + groupID);
		groupData = AgentConfigConnection.makeConfigGroupRequest(config, groupID);
		try {
			// The file is keyed by the group's name from the reply, and that name is returned only
			// if reading the file back succeeds.
			if (groupData != null) {
				Log.d("EA", "config group request is " + groupData);
				// This gets written out to file
				AgentConfigIOHelper.writeConfigGroup(this, buildConfigurationItems(groupData), groupData.getString("name"));
				if (AgentConfigIOHelper.loadConfigGroup(this, groupData.getString("name")) != null) {
					return groupData.getString("name");
				}

			}
		}
		catch (JSONException e) {
			Log.e("EA", "Not proper JSON " + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Returns what convertToLocalConfiguration produces from the reply, after an
	 * AgentIOHelperAdapter for this service is attached.
	 */
	private JSONObject buildConfigurationItems(JSONObject jsonData) throws JSONException {
		ConfigurationItem item = new ConfigurationItem(jsonData);
		item.setAgentIOHelperAdapter(new AgentIOHelperAdapter(this));

		return item.convertToLocalConfiguration();
	}
}
