package com.sylefen.sdk.json;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ConfigurationHelper {

    /**
     * @param serverEpochSeconds the agent service's clock, in seconds
     * @param localMillis the local clock at the same moment, in millis
     * @return the seconds to add to the local epoch seconds to get the service's
     */
    public String getOffsetAsString(long serverEpochSeconds, long localMillis) {
        // Integer division drops the millis: server 1,000,003,600 and local 1,000,000,000,500 ms
        // give 1,000,003,600 - 1,000,000,000 = 3600.
        return String.valueOf(serverEpochSeconds - localMillis / 1000);
    }

    /**
     * @return the bytes at the given URL, or null on failure
     */
    public byte[] downloadFileToBytes(String url) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            // Any other status gives null, like an exception.
            if (response.getStatusLine().getStatusCode() == 200) {
                return EntityUtils.toByteArray(response.getEntity());
            }
        }
        catch (Exception e) {
            Log.w("EA", "Normal behavior: Exception caught trying downloadFileToBytes", e);
        }
        finally {
            // Runs after success, failure and a non-200 status alike, closing the client's
            // connections.
            client.getConnectionManager().shutdown();
        }
        return null;
    }
}
