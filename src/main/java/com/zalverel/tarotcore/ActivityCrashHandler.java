package com.zalverel.tarotcore;

import android.app.Activity;

import com.zalverel.tarot.util.ViewUtils;

public class ActivityCrashHandler implements Thread.UncaughtExceptionHandler {
	Activity activity;
	private final Thread.UncaughtExceptionHandler defaultHandler;

	public ActivityCrashHandler(Activity activity) {
		super();
		this.activity = activity;
		// Every screen sets its own handler, so an earlier screen's handler is passed over: a crash is
		// logged once and no closed screen is kept.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		defaultHandler = previous instanceof ActivityCrashHandler ? ((ActivityCrashHandler) previous).defaultHandler : previous;
	}

	/**
	 * Logs the throwable, then passes it on to the default handler that was set before any screen's handler.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ViewUtils.logError(activity, "uncaughtException", ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
