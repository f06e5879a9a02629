package com.zalverel.tarot2;

/**
 * Marker type with no methods. TarotRegistry holds an empty anonymous instance.
 */
public interface EmptyListener {
    /* intentionally empty */
}
