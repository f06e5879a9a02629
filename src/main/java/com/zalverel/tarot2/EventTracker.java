/*
 * Reports analytics events: a screen for an activity, or a category and action with an optional
 * value.
 */
package com.zalverel.tarot2;

import android.app.Activity;

public interface EventTracker {
    void trackEvent(Activity activity, String screenName);

    void trackEvent(String category, String action);

    void trackEvent(String category, String action, String value);
}
