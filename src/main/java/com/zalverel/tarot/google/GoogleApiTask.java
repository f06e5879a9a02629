/*
 * Runs subclass work against a Google Drive API client on the AsyncTask background thread. The
 * constructor builds a client for Drive with file scope. doInBackground connects it, blocks on a
 * one-count latch until either the connected or the failed callback fires, calls runInBackground
 * only while connected, and always disconnects afterwards.
 */
package com.zalverel.tarot.google;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class GoogleApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /** The Drive API client. */
    private GoogleApiClient apiClient;

    public GoogleApiTask(Context context) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE).build();
    }

    /**
     * Override this method for the work performed while this task is running.
     * This is where API requests should be made.
     */
    protected abstract Result runInBackground(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        Result result = null;
        Log.d("TAG", "in background");
        // A new latch on each run; either callback releases it, so the await returns on success or
        // failure alike.
        final CountDownLatch latch = new CountDownLatch(1);

        apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int cause) {
            }

            @Override
            public void onConnected(Bundle connectionHint) {
                latch.countDown();
            }
        });

        apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                latch.countDown();
            }
        });

        apiClient.connect();

        try {
            // Blocks this worker thread until a callback fires; on interrupt the client is
            // disconnected and the task yields null.
            latch.await();
        } catch (InterruptedException e) {
            // Disconnect and return null here.
            apiClient.disconnect();
            return null;
        }

        // Api client is connected.
        if (apiClient.isConnected()) {
            try {
                result = runInBackground(params);
            } finally {
                // The finally block disconnects even if runInBackground throws.
                apiClient.disconnect();
            }
        }

        return result;
    }
}
