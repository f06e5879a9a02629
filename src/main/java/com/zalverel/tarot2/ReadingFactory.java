package com.zalverel.tarot2;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;

/**
 * Builds the Setting for one reading. TarotRegistry.readingFactory has no default, so it must be
 * assigned before use.
 */
public interface ReadingFactory {

    /**
     * Create instance of Setting representing a Reading
     *
     * @param contentType           content type
     * @param theme                 theme to pull from
     * @param theQuestion           reading question
     * @param spreadKey             spread key
     * @param theSeed               seed
     *
     * @return instance of Setting
     */
    Setting createReading(final int contentType, final Theme theme, final String theQuestion, final String spreadKey, final String theSeed);
}
