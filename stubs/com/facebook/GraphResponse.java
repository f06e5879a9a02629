/*
 * Stand-in for the Facebook SDK's GraphResponse: the object a test gave GraphRequest.setObject, or
 * an error with no JSON body.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final String error;
    private final JSONObject object;

    GraphResponse(String error) {
        this.error = error;
        this.object = null;
    }

    GraphResponse(JSONObject object) {
        this.error = null;
        this.object = object;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    @Override
    public String toString() {
        return object != null ? "GraphResponse(" + object + ")" : "GraphResponse(error: " + error + ")";
    }
}
