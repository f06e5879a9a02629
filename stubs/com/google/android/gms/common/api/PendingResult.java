/*
 * Stand-in for Play services' PendingResult. The local stand-in does its work at once, so the
 * result is ready: await() returns it, and setResultCallback hands it to the callback later on
 * the calling thread's looper, or at once on a thread without one.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Waits for the result. */
    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            callback.onResult(result);
            return;
        }
        new Handler(looper).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
