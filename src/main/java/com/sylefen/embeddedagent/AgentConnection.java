/*
 * Static HTTP helpers for the agent's server calls. A JSON object is wrapped as a UTF-8 entity and
 * attached to a POST or PUT request. The request runs on a fresh client, and the reply is read
 * back as text or as its "data" object. Each step turns failure into a null return instead of an
 * exception, so every result must be null-checked before the next step uses it.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AgentConnection {
    protected static HttpResponse makeConnection(HttpUriRequest request) {
        return makeConnection(request, null);
    }

    protected static HttpResponse makeConnection(HttpUriRequest request, HttpParams httpParams) {
        HttpResponse response;

        try {
            // A new client is created for each call, so no connection state carries over between
            // requests; the agent version is set in its user-agent header before the request runs.
            HttpClient httpClient = new DefaultHttpClient(httpParams);
            HttpProtocolParams.setUserAgent(httpClient.getParams(), "App47 Android Agent version " + EmbeddedAgent.EMBEDDED_AGENT_VERSION);
            response = httpClient.execute(request);
        }
        catch (UnknownHostException e) {
            // An unresolvable host or a refused connection is the expected offline case and
            // returns null without logging; any other failure is logged first.
            return null;
        } catch (HttpHostConnectException e) {
            return null;
        }
        catch (Exception e) {
            Log.w("EA", "Not to worry: Exception caught trying to make a connection, returning null", e);
            return null;
        }

        return response;
    }

    /**
     * Serializes the whole object with toString and marks it as UTF-8 JSON; a null object lands in
     * the catch and yields null.
     */
    protected static HttpEntity JSONToEntity(JSONObject object) {
        HttpEntity entity;

        try {
            StringEntity stringEntity = new StringEntity(object.toString(), "UTF-8");
            stringEntity.setContentType("application/json; charset=UTF-8");
            entity = stringEntity;
        }
        catch (Exception e) {
            Log.w("EA", "Normal: Exception caught trying JSONToEntity, returning null", e);
            return null;
        }

        return entity;
    }

    /**
     * Reads the entire entity body into a string and closes its stream; an IOException gives null,
     * but a null response or entity is not caught here and reaches the caller as a
     * NullPointerException.
     */
    protected static String responseToString(HttpResponse response) {
        InputStream responseStream;

        try {

            HttpEntity entity = response.getEntity();
            responseStream = entity.getContent();
            String returnString = AgentStreamHelper.convertStreamToString(responseStream);

            responseStream.close();

            return returnString;
        }
        catch (IOException e) {
            Log.w("EA", "Normal behavior: Exception caught trying responseToString", e);
        }

        return null;
    }

    protected static JSONObject responseToJSON(HttpResponse response) {
        String responseBody = "";
        JSONObject object = null;

        try {
            responseBody = responseToString(response);
            // The body must be a JSON object holding an object under "data", e.g.
            // {"data":{"id":1}} returns {"id":1}; a body lacking "data", or not JSON at all,
            // throws JSONException.
            object = new JSONObject(responseBody).getJSONObject("data");
        }
        catch(NullPointerException e) {
            // A null response or an unreadable body ends here as null.
            return null;
        }
        catch(JSONException e) {
            // The raw body is printed so an unexpected server reply can be inspected.
            System.err.println(responseBody);
            return null;
        }
        catch (Exception e) {
            Log.w("EA", "Not to worry: Exception caught trying responseToJSON, returning null", e);
        }

        return object;
    }

    protected static HttpPost buildPostRequest(String url, HttpEntity entity) {
        HttpPost request = new HttpPost(url);
        request.setEntity(entity);
        return request;
    }
    protected static HttpPut buildPutRequest(String url, HttpEntity entity) {
        HttpPut request = new HttpPut(url);
        request.setEntity(entity);
        return request;
    }
}
