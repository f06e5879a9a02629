/*
 * Stand-in for the Facebook SDK's GraphRequest (reading a Graph object by id). There is no network
 * here: running the request answers its callback, on the main thread, with an error response.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    private final String graphPath;
    private final Callback callback;

    private GraphRequest(String graphPath, Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    /** A request for the object at graphPath. */
    public static GraphRequest a(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(graphPath, callback);
    }

    /** Runs the request; the callback is answered later on the main thread. */
    public void j() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new GraphResponse("no Facebook service in this build, cannot read " + graphPath));
            }
        });
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
