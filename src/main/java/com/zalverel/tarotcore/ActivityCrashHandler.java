package com.zalverel.tarotcore;

import android.app.Activity;

import com.zalverel.tarot.util.ViewUtils;

public class ActivityCrashHandler implements Thread.UncaughtExceptionHandler {
	Activity activity;

	public ActivityCrashHandler(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * Only logs the throwable. It is neither rethrown nor passed on to another handler.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ViewUtils.logError(activity, "uncaughtException", ex);
	}
}
