package com.selmetec.android.services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a call to the server: HTTP status (0 when there was no answer, -1 on an error),
 * the error text and the body of a successful answer.
 */
public class AsyncResponse {

    private int status;
    private String statusMessage;
    private String stringData;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    /**
     * The body as a JSON object, null when there is no body or it is not an object.
     */
    public JSONObject getObjectData() {
        if (stringData == null) {
            return null;
        }
        try {
            return new JSONObject(stringData);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The body as a JSON array, null when there is no body or it is not an array.
     */
    public JSONArray getArrayData() {
        if (stringData == null) {
            return null;
        }
        try {
            return new JSONArray(stringData);
        } catch (JSONException e) {
            return null;
        }
    }

    public static boolean isOk(AsyncResponse response) {
        return response != null && (response.status == 200 || response.status == 201);
    }
}
