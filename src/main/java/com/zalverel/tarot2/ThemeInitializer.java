/*
 * Sets default values on a Theme, given a context.
 */
package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.Theme;

public interface ThemeInitializer {
    void applyDefaults(Context context, Theme theme);
}
