package com.zalverel.tarot.google;

import android.app.Activity;
import android.content.Context;

import com.zalverel.tarot2.EventTracker;
import com.zalverel.tarot2.TarotRegistry;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsTracker implements EventTracker {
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
        Tracker tracker = ((TrackerApplication) activity.getApplication()).getTracker();
        tracker.a(screenName);
        tracker.c(true);
        HitBuilders.a_2 builder = new HitBuilders.a_2();
        if (dimensionIndex>0) builder.setCustomDimension(dimensionIndex, dimensionValue);
        tracker.send(builder.build());
    }

    @Override
    public void trackEvent(String category, String action) {
        trackEvent(category, action, null);
    }

    @Override
    public void trackEvent(String category, String action, String label) {
        Context context = TarotRegistry.appContext;
        Tracker tracker = ((TrackerApplication) context).getTracker();

        HitBuilders.b_2 hitBuilder = new HitBuilders.b_2().a(category).b(action);
        if (label!=null) hitBuilder = hitBuilder.c(label);
        if (dimensionIndex>0) hitBuilder.setCustomDimension(dimensionIndex, dimensionValue);


        tracker.send(hitBuilder.build());
    }
}
