/*
 * Stand-in for Play services' GoogleApiAvailability: getInstance() the instance,
 * getErrorDialog(activity, code, requestCode) a plain dialog telling the error,
 * getOpenSourceSoftwareLicenseInfo(context) the open-source licence notice shown on the Google
 * credits screen.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services is not part of this build: Drive backup and analytics run on"
                + " small local stand-ins written for this project, which include no third-party code"
                + " and so carry no further open-source licence notices.";
    }
}
