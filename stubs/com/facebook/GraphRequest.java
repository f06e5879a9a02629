/*
 * Stand-in for the Facebook SDK's GraphRequest (reading a Graph object by id). There is no network
 * here: running the request answers its callback, on the main thread, with the object a test's own
 * call to setObject gave for that id, else with an error response.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    private static final Map<String, JSONObject> objects = new HashMap<>();

    private final String graphPath;
    private final Callback callback;

    private GraphRequest(String graphPath, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** For tests: the Graph object answered for this id from now on (null: an error again). */
    public static void setObject(String graphPath, JSONObject object) {
        objects.put(graphPath, object);
    }

    /** A request for the object at graphPath. */
    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(graphPath, callback);
    }

    /** Runs the request; the callback is answered later on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = objects.get(graphPath);
                callback.onCompleted(object != null ? new GraphResponse(object)
                        : new GraphResponse("no Facebook service in this build, cannot read " + graphPath));
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
