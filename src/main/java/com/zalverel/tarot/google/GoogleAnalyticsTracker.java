/*
 * Sends screen views and events to the analytics Tracker kept by TrackerApplication. If a positive
 * dimension index was given at construction, each hit also carries that custom dimension value.
 */
package com.zalverel.tarot.google;

import android.app.Activity;
import android.content.Context;

import com.zalverel.tarot2.EventTracker;
import com.zalverel.tarot2.TarotRegistry;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsTracker implements EventTracker {
    /**
     * An index of 0, the default from the no-argument constructor, means no custom dimension is
     * added.
     */
    int dimensionIndex = 0;
    String dimensionValue;

    public GoogleAnalyticsTracker() {

    }

    public GoogleAnalyticsTracker(int dimensionIndex, String dimensionValue) {
        this.dimensionIndex = dimensionIndex;
        this.dimensionValue = dimensionValue;
    }

    @Override
    public void trackEvent(Activity activity, String screenName) {
        // The activity's Application must be a TrackerApplication, or this cast throws.
        Tracker tracker = ((TrackerApplication) activity.getApplication()).getTracker();
        // The screen name is set on the shared tracker itself, not on the hit.
        tracker.setScreenName(screenName);
        tracker.c(true);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // Adds the dimension only for a positive index.
        if (dimensionIndex>0) builder.setCustomDimension(dimensionIndex, dimensionValue);
        tracker.send(builder.build());
    }

    @Override
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        // Uses the global app context, which must be the TrackerApplication for the cast to
        // succeed.
        Context context = TarotRegistry.appContext;
        Tracker tracker = ((TrackerApplication) context).getTracker();

        HitBuilders.EventBuilder hitBuilder = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        // A null label is left off the hit rather than sent.
        if (label!=null) hitBuilder = hitBuilder.setLabel(label);
        if (dimensionIndex>0) hitBuilder.setCustomDimension(dimensionIndex, dimensionValue);


        tracker.send(hitBuilder.build());
    }
}
