/*
 * Callbacks for card taps, flips, item actions and spread load or clear, plus a way to run work on
 * the UI thread.
 */
package com.zalverel.tarotcore.view;

import com.zalverel.data.store.SpreadSlot;

public interface SpreadCardsListener {
    void onSpreadCardTapped(SpreadSlot spreadCard);

    void onCardFlippedFor(CardFlipperView cardFlipperView, SpreadSlot spreadCard);

    void onCardFlipped(CardFlipperView cardFlipperView);

    void onSpreadLoaded();

    void onSpreadCleared();

    void runOnUiThread(Runnable runnable);

    void onCardItemAction(final ImageGridView imageGridView, SpreadSlot viewSlot);
}
