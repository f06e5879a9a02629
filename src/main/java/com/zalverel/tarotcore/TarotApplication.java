/*
 * Multidex application that returns the controller's shared state listener and runs the
 * controller's startup hook on termination.
 */
package com.zalverel.tarotcore;

public class TarotApplication extends android.support.multidex.MultiDexApplication {

    public ScreenHost getStateListener() {
        return TarotAppController.defaultStateListener;
    }

    @Override
    public void onTerminate() {
        TarotAppController.startupHook(this);

        super.onTerminate();
    }
}
