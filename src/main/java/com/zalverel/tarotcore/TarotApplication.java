package com.zalverel.tarotcore;

public class TarotApplication extends android.support.c.b_2 {

    public ScreenHost getStateListener() {
        return TarotAppController.defaultStateListener;
    }

    @Override
    public void onTerminate() {
        // The hook runs before the base class's own termination.
        TarotAppController.startupHook(this);

        super.onTerminate();
    }
}
