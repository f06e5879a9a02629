package com.zalverel.tarot.google;

import com.zalverel.tarot.TarotCardsExtension;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotApplication;
import com.zalverel.tarotcore.TutorialPresenter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TrackerApplication extends TarotApplication {

    Tracker tracker;

    /**
     * Hands the app's parts on before anything else runs: the Google screen host (journal and
     * about menus), analytics, the tutorial dialogs, then the app's globals and the view factory.
     * Switches on the jobs behind the build switches: Analyse, featured artists, a card placed by
     * hand and the card information menu.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TarotAppController.defaultStateListener = new GoogleMenuExtension();
        TarotRegistry.eventTracker = new GoogleAnalyticsTracker();
        TarotAppController.navigationListener = new TutorialPresenter();
        TarotAppController.historyCheckEnabled = true;
        TarotAppController.reverseEnabled = true;
        TarotAppController.cacheEnabled = true;
        TarotAppController.forceUpdate = true;
        TarotAppController.initApp(this);
        TarotAppController.settingsManager.viewFactory = new TarotCardsExtension();
    }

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
