package com.zalverel.tarotcore.view;

import android.app.Activity;

/**
 * A test on an activity.
 */
public interface LicenseFailureHandler {

	boolean check(Activity activity);

}
