/*
 * Collects device and app facts for reports: the app's version name, a formatted timestamp, a
 * device identifier, total storage size and the last GPS fix. Each method catches its own failures
 * and returns a placeholder string or null, so callers get a value without handling exceptions.
 * getDeviceID reads the SEND_ACTUAL_DEVICE_ID entry of the loaded config to decide whether the raw
 * Android ID is returned or only its Base64-encoded SHA-1 digest.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.sylefen.sdk.util.Base64Encoder;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

class AgentEnvironmentHelper {
    /**
     * Method which returns the version name of an application as set in the
     * Manifest file.
     *
     * @param context
     * @return Application version name
     */
    public static String getAppVersion(Context context){
        String version;

        try {
            PackageInfo pinfo;
            // A null context or an unknown package name both fall back to the "version not found"
            // text.
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e1) {
            version = "version not found";
        }
        catch (NullPointerException e2){
            version = "version not found";
        }

        return version;
    }

    /**
     * Method to convert a long into a date format.
     *
     * @param longtime
     * @return date in format yyyy-MM-dd HH:mm:ss:SSSS z
     */
    public static String longToDate(long longtime){
        Date date = new Date(longtime);
        Calendar calendar = new GregorianCalendar();
        // Uses the default locale and time zone; SSSS pads milliseconds to four digits, so 5 ms
        // prints as 0005.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSSS z");
        sdf.setCalendar(calendar);
        calendar.setTime(date);
        return sdf.format(date);
    }

    private static String handleEncoding(byte[] bytes) {
        String encodedString;

        // if the SDK supports the native Base64 library, we'll use it.
        // otherwise, we'll use a local implementation
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // Below FROYO (API 8) android.util.Base64 does not exist, so the bundled encoder is
            // used instead.
            encodedString = String.copyValueOf(Base64Encoder.encode(bytes));
        }
        else {
            // DEFAULT mode ends the output with a newline, which getDeviceID strips afterwards.
            encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
        }

        return encodedString;
    }

    // this pulls the unique id for the device and then checks whether we should SHA-1 hash it
    public static String getDeviceID(Context context, HashMap<Integer, String> configMap) {
        String uniqueID;

        uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String sendActualDeviceID = configMap.get(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID);

        // Hashing is the default: a missing entry, or "no", "false" or "0" in any letter case,
        // hashes the ID; any other value, such as "yes", returns the raw ANDROID_ID.
        if (sendActualDeviceID == null || sendActualDeviceID.toLowerCase().equals("no") || sendActualDeviceID.toLowerCase().equals("false") || sendActualDeviceID.toLowerCase().equals("0")) {
            try {
                // SHA-1 hash here
                byte[] uniqueIDBytes = uniqueID.getBytes("UTF-8");
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] digest = md.digest(uniqueIDBytes);
                // A 20-byte SHA-1 digest encodes to 28 Base64 characters plus the trailing
                // newline.
                uniqueID = handleEncoding(digest);
            }
            catch (Exception e) {
                // If hashing fails, uniqueID keeps its unhashed value and processing continues
                // with it.
                Log.w("EA", "Normal behavior: Exception caught trying getDeviceID", e);
            }
        }

        // ANDROID_ID can be null, in which case hashing fails as well and the placeholder text is
        // returned.
        if (uniqueID != null) {
            int len = uniqueID.length() - 1;
            if (uniqueID.charAt(len) == '\n')
                uniqueID = uniqueID.substring(0, len);

            return uniqueID;
        }
        return "No Device ID";
    }

    public static String getDeviceCapacity() {
        // Sums the total (not free) bytes of the internal data partition and, when it is mounted,
        // external storage; any failure returns null.
        try {
            StatFs internalStatFs = new StatFs(Environment.getDataDirectory().getPath());
            // The cast to long comes before the multiply so block size times count cannot overflow
            // int, e.g. 4096 × 1,000,000 = 4,096,000,000.
            long internalTotal = (long) internalStatFs.getBlockSize() * internalStatFs.getBlockCount();

            if (AgentEnvironmentHelper.externalMemoryAvailable()) {
                StatFs externalStatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long externalTotal = (long) externalStatFs.getBlockSize() * externalStatFs.getBlockCount();
                return formatSize(internalTotal + externalTotal);
            }

            return formatSize(internalTotal);


        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Scales by integer division to KiB and then at most to MiB, then groups digits with commas:
     * 512 gives "512" with no suffix, while 68,719,476,736 bytes becomes 67,108,864 KiB, then
     * 65,536 MiB, giving "65,536MiB".
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KiB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MiB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Commas go in from the right every three digits: for "1234567" the offset 4 gives
        // "1234,567", then 1 gives "1,234,567", then -2 stops.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }

    private static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns only the cached last fix of the GPS provider as {latitude, longitude}, with no new
     * fix requested, or null when there is no fix or the location permission is missing.
     */
    public static double[] getGPS(Context context){
        Location loc = null;
        // Get a reference to the LocationManager
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try{
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        catch (SecurityException e){
            // Without GPS permission there is no location; carry on without it
        }

        double[] latlong = null;
        if(loc != null){
            latlong = new double[] {loc.getLatitude(), loc.getLongitude()};
        }
        return latlong;
    }
}
