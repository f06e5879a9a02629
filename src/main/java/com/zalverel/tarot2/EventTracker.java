package com.zalverel.tarot2;

import android.app.Activity;

/**
 * Analytics hook. TarotRegistry installs a do-nothing tracker until another is assigned.
 */
public interface EventTracker {
    void logScreenView(Activity activity, String screenName);

    void logEvent(String category, String action);

    void logEventWithValue(String category, String action, String value);
}
