package com.zalverel.tarotcore;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * The licence notice opened from the copyright line of the credits screen.
 */
public class LicenseInfo {

    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("This product is protected by copyright and distributed under licenses restricting copying, distribution, and decompilation.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
