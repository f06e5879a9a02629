/*
 * Stand-in for Play services' ConnectionResult, the reason a client could not connect. The local
 * stand-in client always connects, so none is made; a failure would have no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    /** Whether the user can resolve the failure: never here. */
    public boolean hasResolution() {
        return false;
    }

    /** The error code. */
    public int getErrorCode() {
        return errorCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult(" + errorCode + ")";
    }
}
