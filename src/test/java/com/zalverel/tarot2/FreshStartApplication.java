package com.zalverel.tarot2;

import com.zalverel.tarot.google.TrackerApplication;

/**
 * Test helper: the manifest's application, started as in a new process (see TestState).
 */
public class FreshStartApplication extends TrackerApplication {

    @Override
    public void onCreate() {
        TestState.forgetProcess();
        super.onCreate();
    }
}
