package com.zalverel.tarotcore;

public class TarotApplication extends android.support.c.b_2 {

    public ScreenHost getStateListener() {
        return AppConstants.defaultStateListener;
    }

    @Override
    public void onTerminate() {
        // The hook runs before the base class's own termination.
        AppConstants.startupHook(this);

        super.onTerminate();
    }
}
