/*
 * Stand-in for Google Analytics' entry point: one instance that hands out Trackers. Nothing is
 * sent anywhere; the trackers keep the hits (see Tracker.sentHits).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A tracker configured by the given XML resource (the configuration is not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public static class Logger {
        private int logLevel;

        public void setLogLevel(int level) {
            logLevel = level;
        }
    }
}
