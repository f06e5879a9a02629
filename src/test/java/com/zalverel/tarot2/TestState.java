package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.DatabaseHelper;
import com.zalverel.tarotcore.TarotAppController;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps its database, deck and globals in statics, which outlive one test's
 * application in the same JVM. forgetProcess drops them, as a new process would start without
 * them; startFresh then runs the data layer's first start as the splash screen does.
 */
public final class TestState {

    private TestState() {
    }

    public static void forgetProcess() {
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TarotRegistry.database = null;
        TarotAppController.packageName = null;
    }

    public static void startFresh(Context context) {
        TarotRegistry.initDatabase(context);
        TarotRegistry.reloadCards(context);
    }
}
