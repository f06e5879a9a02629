/*
 * Declares the events a reading screen reports: a card picked at an offset; a reading opened or
 * timed in elapsed seconds; a card's details or the whole deck shown; and a card changed, marked
 * or cleared, each with a final-result flag. It also answers page-count, reset and current-reading
 * queries for a Context. Next to bindFlipper, which takes a CardFlipperView, getCard looks up a
 * SavedReading by position and slot id.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.view.CardFlipperView;

import java.util.List;

public interface ReadingController {

	void onCardPicked(Activity aActivity, SavedReading aCard, int aOffset);
	void onReadingOpened(Activity aActivity, Spread aReadingSpread);
	void onReadingTimed(Activity aActivity, Spread aReadingSpread, long aElapsedSeconds);
	void onCardDetailsShown(Activity aActivity, Spread aReadingSpread, SavedReading aSelectedCard, SpreadSlot aUiSlot);
	void onCardsShown(Activity aActivity, Spread aReadingSpread, List<Card> aDeck, long aElapsedSeconds, boolean aIsShuffled);
	void onCardChanged(BaseActivity aActivity, Spread aReadingSpread, SavedReading aCard, final boolean aFinalResult);
	void onCardMarked(BaseActivity aActivity, Spread aReadingSpread, SavedReading aCard, final boolean aFinalResult);
	void onCardCleared(BaseActivity aActivity, Spread aReadingSpread, SavedReading aCard, final boolean aFinalResult);
	int getPageCount(Context aContext);
	void resetReadings(Context aContext);
	Spread getCurrentReading(Context aContext);

	void bindFlipper(CardFlipperView aFlipper);
	SavedReading getCard(int aPosition, int aSlotId);

}
