package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.DatabaseHelper;

import java.lang.reflect.Field;

/**
 * Test helper: the app keeps its database and deck in statics, which outlive one test's
 * application; this drops them and starts the data layer as a first start does.
 */
public final class TestState {

    private TestState() {
    }

    public static void startFresh(Context context) {
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        TarotRegistry.database = null;
        TarotRegistry.initialize(context);
        TarotRegistry.initDatabase(context);
        TarotRegistry.reloadCards(context);
    }
}
