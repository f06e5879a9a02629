package com.zalverel.tarotcore.view;

/**
 * Hooks a card text view hands to the sections it builds. None are needed yet, so an empty
 * implementation serves as the default.
 */
public interface CardTextCallbacks {
}
