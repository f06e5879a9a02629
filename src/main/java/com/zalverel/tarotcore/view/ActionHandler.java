package com.zalverel.tarotcore.view;

import android.app.Activity;

/**
 * Opens the store page and navigates between screens.
 */
public interface ActionHandler {

	void perform(Activity activity);
	void navigate(Activity activity, Class intentClass, String key, String payload);

}
