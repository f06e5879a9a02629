/*
 * Stand-in for Play services' GoogleApiClient. It reaches no Google service: the APIs it is built
 * with are local stand-ins (Drive keeps its files on this machine), so e() (connect) always
 * succeeds and tells the connection callbacks at once.
 */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    /** The context the Drive stand-in keeps its files under. */
    public final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private boolean connected;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    /** Registers a connection callback. */
    public void a(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    /** Registers a connection failure listener; a connection never fails here. */
    public void a(OnConnectionFailedListener listener) {
    }

    /** Connects. */
    public void e() {
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    /** Disconnects. */
    public void g() {
        connected = false;
    }

    /** Whether connected. */
    public boolean i() {
        return connected;
    }

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        /** Adds an API. */
        public Builder a(Api api) {
            return this;
        }

        /** Asks for a scope. */
        public Builder a(Scope scope) {
            return this;
        }

        /** Adds a connection callback. */
        public Builder a(ConnectionCallbacks callbacks) {
            client.a(callbacks);
            return this;
        }

        /** Adds a connection failure listener. */
        public Builder a(OnConnectionFailedListener listener) {
            client.a(listener);
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient b() {
            return client;
        }
    }
}
