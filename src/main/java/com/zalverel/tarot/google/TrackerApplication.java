package com.zalverel.tarot.google;

import com.zalverel.tarotcore.TarotApplication;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TrackerApplication extends TarotApplication {

    Tracker tracker;

    /**
     * Gets the default {@link Tracker} for this application.
     * @return tracker
     */
    Tracker getTracker() {
        synchronized (this) {
            if (tracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                analytics.getLogger().setLogLevel(0);
                tracker = analytics.newTracker(R.xml.app_tracker);
                tracker.c(true);
            }
            return tracker;
        }
    }
}
