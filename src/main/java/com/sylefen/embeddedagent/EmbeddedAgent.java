package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sylefen.sdk.json.ConfigurationHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For all your Embedded Agent needs!
 */
public class EmbeddedAgent {
	
	/**
	 * Private constants
	 */
	/**
	 * The version to use for this release of the Embedded Agent
	 */
    static final String EMBEDDED_AGENT_VERSION = "1.5.5";
    /**
     * Field names inside a configuration group item.
     */
    private static final String VALUE = "value";
    private static final String TYPE = "type";
	/**
	 * The Context to make the requests with
	 */
	private static Context appContext;
	/**
	 * Shared by every public method. It stays null until configureAgent, onPause or onResume has
	 * run.
	 */
	static Context getContext() {return appContext;}
	static void setContext(Context c) {appContext = c;}
	
	/**
	 * Configures the Agent to initialize from the bundled resources file. <br>This call is recommended to be executed in
	 * the <code>onLaunch</code> or <code>onCreate</code> method in the first <code>Activity</code>.
	 * @param context	Application context
	 */
	public static void configureAgent(Context context) {
	    Log.d("EA", "Configuring Agent from resources");
	    setContext(context);
		// startService only queues the work, so configuration finishes after this method returns.
		Intent intent = new Intent(getContext(), AgentConfigService.class);
		context.startService(intent);
	}
	
	/**
	 * Configures the Agent based on the provided appID, using default values. <br>This call is recommended to be executed in
     * the <code>onLaunch</code> or <code>onCreate</code> method in the first <code>Activity</code> if there is no
     * resource bundle in the app's package and appID is known.
	 * @param context	Application context
	 * @param appID		ID belonging to the developer's app used for API calls
	 */
	public static void configureAgentWithAppID(Context context, String appID) {
	    Log.d("EA", "Configure Agent with AppID and defaults");
		setContext(context);
		Intent intent = new Intent(getContext(), AgentConfigService.class);
		// Same service as configureAgent; this extra is the only difference between the two paths.
		intent.putExtra("appID", appID);
		context.startService(intent);
	}
	
	/**
	 * Call onPause when the application pauses. <br>This call is recommended to be executed in
	 * <code>onPause</code> method in all <code>Activities</code>.
	 */
	public static void onPause(Context context) {
	    setContext(context);
		AgentSessionHelper.onPauseSessionCheck(getContext());
		// Writing an empty object drops all active timed events, so none survive a pause.
		AgentEventsIOHelper.writeActiveTimedEvents(getContext(), new JSONObject());
	}
	
	/**
	 * Call onResume when the application resumes. <br>This call is recommended to be executed in
	 * <code>onResume</code> method in all <code>Activities</code>.
	 */
	public static void onResume(Context context) {
	    setContext(context);
	    // we want to set the handler for the current thread to catch thrown exceptions
	    AgentUncaughtExceptionHandler eh = new AgentUncaughtExceptionHandler(
	                                            context, 
	                                            Thread.currentThread().getUncaughtExceptionHandler());
	    // Only the calling thread gets this handler.
	    Thread.currentThread().setUncaughtExceptionHandler(eh);
	    // General configuration check for App ID configuration updates
        AgentConfigHelper.checkForConfigUpdates(getContext());
        // check the current session for updates, in case something has changed
		AgentSessionHelper.onResumeSessionCheck(getContext());
	}
	
	/**
	 * Starts a Timed Event with the provided name and locations
	 * @param name The name of this event (non-nil)
	 * @param locations A list containing the locations of this event (can be null)
	 * @return 	The uuid of the started event
	 */
	public static String startTimedEvent (String name, List<String> locations) {
	    return AgentEventHelper.startTimedEvent(getContext(), name, locations);
	}
	
	/**
	 * Starts a Timed Event with the provided name and locations
	 * @param name The name of this event (non-nil)
	 * @param locations The locations of this event
     * @return  The uuid of the started event
	 */
	public static String startTimedEvent (String name, String... locations) {
	    // With no locations, varargs gives an empty list rather than null. A call with just a name
	    // picks the single-argument overload instead.
	    return AgentEventHelper.startTimedEvent(getContext(), name, Arrays.asList(locations));
	}
	
	/**
     * Starts a Timed Event with the provided name
     * @param name The name of this event (non-nil)
     * @return  The uuid of the started event
     */
	public static String startTimedEvent (String name) {
	    // Passes null locations, unlike the varargs form, which passes an empty list.
	    return AgentEventHelper.startTimedEvent(getContext(), name, null);
	}
	
	/**
	 * Ends a previously Started Timed Event with a given name.
	 * @param name The name of the event to end (non-nil)
	 * @param locations The locations of this event (can be null)
	 */
	public static void endTimedEvent (String name, List<String> locations) {
	    AgentEventHelper.endTimedEvent(getContext(), name, locations);
	}
	
	/**
	 * Ends a previously Started Timed Event with a given name.
	 * @param name The name of the event to end (non-nil)
	 * @param locations The locations of this event
	 */
	public static void endTimedEvent (String name, String... locations) {
	    AgentEventHelper.endTimedEvent(getContext(), name, Arrays.asList(locations));
	}
	
	/**
     * Ends a previously Started Timed Event with a given name.
     * @param name The name of the event to end (non-nil)
     */
    public static void endTimedEvent (String name) {
        AgentEventHelper.endTimedEvent(getContext(), name, null);
    }
	
	/**
	 * Sends an Event with the provided name and locations.
	 * @param name The name of this event (non-nil)
	 * @param locations The locations this event is applicable to
	 */
    public static void sendEvent (String name, List<String> locations) {
        AgentEventHelper.sendEvent(getContext(), name, locations, null);
    }
    
    /**
     * Sends an Event with the provided name and locations.
     * @param name The name of this event (non-nil)
     * @param locations The locations this event is applicable to
     * @param extras A map containing extra keys and values
     */
    public static void sendEvent (String name, List<String> locations, Map<String, String> extras) {
        AgentEventHelper.sendEvent(getContext(), name, locations, extras);
    }
	
	/**
	 * Sends an Event with the provided name and locations.
	 * @param name The name of this event (non-nil)
	 * @param locations The locations this event is applicable to
	 */
    public static void sendEvent (String name, String... locations) {
        AgentEventHelper.sendEvent(getContext(), name, Arrays.asList(locations), null);
    }
    
    /**
     * Sends an Event with the provided name.
     * @param name The name of this event (non-nil)
     */
    public static void sendEvent (String name) {
        AgentEventHelper.sendEvent(getContext(), name, null, null);
    }
    
    /**
     * Sends an Event with the provided name and extras.
     * @param name The name of this event (non-nil)
     * @param extras A map containing extra keys and values
     */
    public static void sendEvent (String name, Map<String, String> extras) {
        AgentEventHelper.sendEvent(getContext(), name, null, extras);
    }

	
    /**
     * Sends a Generic Event with the provided name and locations.
     * @param name The name of this event (non-nil)
     * @param locations The locations this event is applicable to
     */
	public static void sendGenericEvent (String name, List<String> locations) {
	    // Sends exactly the same call as sendEvent with the same arguments.
	    AgentEventHelper.sendEvent(getContext(), name, locations, null);
	}
	
	/**
     * Sends a Generic Event with the provided name and locations.
     * @param name The name of this event (non-nil)
     * @param locations The locations this event is applicable to
     * @param extras A map containing extra keys and values
     */
	public static void sendGenericEvent (String name, List<String> locations, Map<String, String> extras) {
	    AgentEventHelper.sendEvent(getContext(), name, locations, extras);
	}
	
	/**
     * Sends a Generic Event with the provided name and locations.
     * @param name The name of this event (non-nil)
     * @param locations The locations this event is applicable to
     */
	public static void sendGenericEvent (String name, String... locations) {
	    AgentEventHelper.sendEvent(getContext(), name, Arrays.asList(locations), null);
    }
	
	/**
     * Sends a Generic Event with the provided name.
     * @param name The name of this event (non-nil)
     */
    public static void sendGenericEvent (String name) {
        AgentEventHelper.sendEvent(getContext(), name, null, null);
    }
    
    /**
     * Sends a Generic Event with the provided name.
     * @param name The name of this event (non-nil)
     * @param extras A map containing extra keys and values
     */
    public static void sendGenericEvent (String name, Map<String, String> extras) {
        AgentEventHelper.sendEvent(getContext(), name, null, extras);
    }

	
	/**
	 * CONFIGURATION FILE ACCESS METHODS
	 */
    
    /**
     * Gets the configuration group as a map of key-value pairs, according to the behavior specified in the configuration server.
     * @param groupName the name of the group
     * @return the configuration group as a Map, or null if there is no such group.
     */
    public static Map<String, String> configurationGroupAsMap(String groupName) {
        JSONObject object = AgentConfigIOHelper.loadConfigGroup(getContext(), groupName);
        if (object == null) {
            Log.w("EA", "Normal: Config Group " + groupName + " not found, returning null");
            // A missing group gives null, not an empty map.
            return null;
        }
        Map<String, String> map = new HashMap<String, String> ();
        // Only the group's own keys are visited, and each item is looked up again by name.
        Iterator<String> i = object.keys();
        while (i.hasNext()) {
            String key = i.next();
            JSONObject json = AgentConfigHelper.getConfigGroupItem(groupName, key);
            try {
                // Values of any type are converted with toString, so numbers and booleans come
                // back as text. Items that throw JSONException are left out.
                map.put(key, json.get(VALUE).toString());
            }
            catch (JSONException e) {
                // Don't care
            }
        }
        return map;
    }
    
    /**
     * Gets an array of all the relevant keys for the given configuration group
     * @param groupName the name of the group
     * @return the String[] array containing the keys of the given configuration group, in no particular order
     */
    public static String[] allKeysForConfigurationGroup(String groupName) {
        JSONObject object = AgentConfigIOHelper.loadConfigGroup(getContext(), groupName);
        if (object == null) {
            Log.w("EA", "Normal: Config Group " + groupName + " not found, returning null");
            return null;
        }
        Iterator<String> i = object.keys();
        // Sized from the group's length, so the iterator yields exactly that many keys, in no
        // fixed order.
        String[] keys = new String[object.length()];
        for (int x = 0; x < keys.length; x++) {
            keys[x] = i.next();
        }
        return keys;
    }
    
    /**
     * Get an array of the names of the different configuration groups 
     * @return the String[] array containing the names of the different configuration groups, or null
     * if they could not be retrieved for any reason
     */
    public static String[] configurationGroupNames() {
        JSONArray array = AgentConfigIOHelper.loadConfigGroups(getContext());
        if (array == null) {
            Log.w("EA", "Normal: No Config Groups found, returning null");
            return null;
        }
        String[] names = new String[array.length()];
        for (int x = 0; x < names.length; x++) {
            try {
                names[x] = array.getJSONObject(x).getString("name");
            }
            catch (JSONException e) {
                Log.w("EA", "problem getting name, not to worry, returning null");
                // One unreadable entry makes the whole result null rather than a partial list.
                return null;
            }
        }
        return names;
    }
    
	/**
     * Gets a string value of the configuration file according to the behavior
     * specified in the configuration server. If the key/groupName is not found, returns null.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return the string value at the key/groupName, or null on error
     */
    public static String configurationStringForKey(String key, String groupName) {
        return configurationStringForKey(key, groupName, null);
    }
    
    /**
     * Gets a string value of the configuration file according to the behavior
     * specified in the configuration server.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the default value to return if the key/group name pair cannot be found
     * @return the string value at the key/groupName, or the default ifNone on error
     */
    public static String configurationStringForKey(String key, String groupName, String ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        // Any failure, including a null item, falls through to ifNone. A value whose type is not
        // "String" also gives ifNone.
        try {
            String val = object.getString(VALUE);
            if (object.getString(TYPE).equals("String") && val != null) {
                return val;
            }
        }
        catch (Exception e) {
            // Don't care
        }
        return ifNone;
    }
    
    /**
     * Gets a float value of the configuration file according to the 
     * behavior specified in the configuration server. If the key/groupName is not found, returns null
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return the float value at the key/groupName, or null on error
     */
    public static Float configurationNumberForKey(String key, String groupName) {
        return configurationNumberForKey(key, groupName, null);
    }
    
    /**
     * Gets a float value of the configuration file according to the 
     * behavior specified in the configuration server.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the default value to return if the key/group name pair cannot be found
     * @return the float value at the key/groupName, or the default ifNone value on error
     */
    public static Float configurationNumberForKey(String key, String groupName, Float ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        try {
            // Parsing happens before the type check, so text that is not a float gives ifNone
            // whatever the type. "3.5" with type "Number" gives 3.5f.
            Float flt = Float.parseFloat(object.getString(VALUE));
            if (object.getString(TYPE).equals("Number") && flt != null) {
                return flt;
            }
        }
        catch (Exception e) {
            // Don't care
        }
        return ifNone;
    }
    
    /**
     * Gets a Date value of the configuration file according to the behavior 
     * specified in the configuration server. If the key/groupName is not found, returns null
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return the DateTime value at the key/groupName, or null on error
     */
    public static Date configurationDateForKey(String key, String groupName) {
        return configurationDateForKey(key, groupName, null);
    }
    
    /**
     * Gets a Date value of the configuration file according to the behavior 
     * specified in the configuration server.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the value to return if the key cannot be found or there is an error. 
     * If ifNone is not passed in, then null will be returned for any errors
     * @return the DateTime value at the key/groupName, or the default value on error
     */
    public static Date configurationDateForKey(String key, String groupName, Date ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        try {
            // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe.
            // The pattern puts a colon before the fraction of a second and ends with a zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSSS z");
            Date date = sdf.parse(object.getString(VALUE));
            if (object.getString(TYPE).equals("Date") && date != null) {
                return date;
            }
        } 
        catch (Exception e) {
            // Don't care
        }
        return ifNone;
    }

    /**
     * Gets a boolean value of the configuration file according to the behavior 
     * prescribed by the configuration server. If there is no such key/groupName pair, then 
     * null is returned.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return the boolean value at the key/groupName, or null on error
     */
    public static Boolean configurationBoolForKey(String key, String groupName) {
        return configurationBoolForKey(key, groupName, null);
    }
    
    /**
     * Gets a boolean value of the configuration file according to the behavior 
     * prescribed by the configuration server. If there is no such key/groupName pair, then 
     * the value of ifNone is returned.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the value to return if the key cannot be found or there is an error.
     * @return the boolean value at the key/groupName, or the default ifNone value on error
     */
    public static Boolean configurationBoolForKey(String key, String groupName, Boolean ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        try {
            String strval = object.getString(VALUE);
            String stype = object.getString(TYPE);
            // "1", "true" or "yes" (the words in any case) give true, and any other text gives
            // false, not ifNone. Only type "Yes/No" is accepted.
            boolean value = strval.equals("1") || strval.toLowerCase().equals("true") || strval.toLowerCase().equals("yes");
            if (stype.equals("Yes/No") && strval != null) {
                return value;
            }
        } 
        catch (Exception e) {
            // Don't care
        }
        return ifNone;
    }
    
    /**
     * Gets an Object of the configuration file at the given key/group name
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return the object at the key/groupName, or the default (null) on error
     */
    public static Object configurationObjectForKey(String key, String groupName) {
        return configurationObjectForKey(key, groupName, null);
    }
    
    /**
     * Gets an Object of the configuration file at the given key/group name, 
     * without checking its type.
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the value to return if the key cannot be found or there is an error.
     * @return the object at the key/groupName, or the default ifNone on error
     */
    public static Object configurationObjectForKey(String key, String groupName, Object ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        try {
            // No type check, so whatever JSON value is stored comes back. A JSON null arrives as
            // JSONObject.NULL, which is not Java null, and is returned as is.
            Object value = object.get(VALUE);
            if (value != null) {
                return value;
            }
        } 
        catch (Exception e) {
            // Don't care about an error
        }
        return ifNone;
    }
    
    /**
     * Gets a byte[] for the file at the given key/group name, from local storage if present,
     * otherwise downloaded
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @return a byte[] containing the data at the value URL in the key/groupName, or null on error
     */
    public static byte[] configurationFileForKey(String key, String groupName) {
        return configurationFileForKey(key, groupName, null);
    }
    
    /**
     * Gets a byte[] array for the file at the given key/group name, from local storage if present,
     * otherwise downloaded
     * @param key the key to get the value of
     * @param groupName the group name to search for the key
     * @param ifNone the default value to return if the key cannot be found or an error occurs
     * @return a byte[] containing the data at the value URL in the key/groupName, or ifNone on error
     */
    public static byte[] configurationFileForKey(String key, String groupName, byte[] ifNone) {
        JSONObject object = AgentConfigHelper.getConfigGroupItem(groupName, key);
        try {
        // here, we will name our file after the ID
            String filename = object.getString("id");
            // append part of the updated_at value so a changed file gets a new name
            filename += object.getString("updated_at").substring(5,19).replace(" ","_");
            if (filename == null) {
                return ifNone;
            }
            // The item's value is used as the download URL.
            return findOrDownloadFile(filename, object.getString(VALUE), ifNone);
        }
        catch (Exception e) {
            // Don't care about error
        }
        return ifNone;
    }

    /**
     * A helper method that looks for a locally stored file with the given name. If the file does not
     * exist locally, it downloads the data from the given URL
     * @param fileName the name of the local file to find
     * @param url the location to download the file from
     * @param ifNone the default value to return if an error occurs
     * @return the data located in this file, or the default ifNone value on error
     */
    private static byte[] findOrDownloadFile(String fileName, String url, byte[] ifNone) {
        // A local copy wins whenever present. Downloaded bytes are returned but not written to the
        // local file by this method.
        byte[] file = AgentIOHelper.loadFile(getContext(), fileName);
        if (file == null) {
            byte[] data = new ConfigurationHelper().downloadFileToBytes(url);
            if (data != null) {
                return data;
            }
        }
        else {
            return file;
        }
        return ifNone;
    }

}
