/*
 * Stand-in for Play services' GoogleApiClient. It reaches no Google service: the APIs it is built
 * with are local stand-ins (Drive keeps its files on this machine), so connect() always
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
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        connectionCallbacks.add(callbacks);
    }

    /** Registers a connection failure listener; a connection never fails here. */
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    /** Connects. */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
            callbacks.onConnected(null);
        }
    }

    /** Disconnects. */
    public void disconnect() {
        connected = false;
    }

    /** Whether connected. */
    public boolean isConnected() {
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
        public Builder addApi(Api api) {
            return this;
        }

        /** Asks for a scope. */
        public Builder addScope(Scope scope) {
            return this;
        }

        /** Adds a connection callback. */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            client.registerConnectionCallbacks(callbacks);
            return this;
        }

        /** Adds a connection failure listener. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.registerConnectionFailedListener(listener);
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient build() {
            return client;
        }
    }
}
