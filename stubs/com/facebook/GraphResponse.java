/*
 * Stand-in for the Facebook SDK's GraphResponse. With no Facebook service every response is an
 * error with no JSON body.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final String error;

    GraphResponse(String error) {
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return null;
    }

    @Override
    public String toString() {
        return "GraphResponse(error: " + error + ")";
    }
}
