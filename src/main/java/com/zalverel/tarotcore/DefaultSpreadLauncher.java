package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.ChooseCardActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.view.CardFlipperView;

import java.util.Calendar;
import java.util.List;

/**
 * The ReadingController that SpreadManager starts with. A reading goes through ThinkActivity
 * (unless shuffling is skipped), ChooseCardActivity (unless card selection is skipped), then
 * SingleCardActivity for a one-card spread or BetaSpreadActivity. The spread travels in the
 * intent extras as Spread.saveToBundle writes it, with the seed under "seed".
 */
public class DefaultSpreadLauncher implements ReadingController {

	/** Reopens a saved reading; position is its place in the caller's list, or -1. */
	@Override
	public void onCardPicked(Activity activity, SavedReading reading, int position) {
		Intent intent = new Intent(activity, reading.getSpread().isSingleCard() ? SingleCardActivity.class : BetaSpreadActivity.class);
		intent.putExtra("saved_spread", reading.rowId);
		intent.putExtra("position", position);
		activity.startActivityForResult(intent, 2);
	}

	@Override
	public void onReadingOpened(Activity activity, Spread spread) {
		if (TarotPreferences.isSkipShuffle(activity))
			onReadingTimed(activity, spread, 0L);
		else
			start(activity, ThinkActivity.class, spread, 0L);
	}

	/** Called once the deck is shuffled, with the seed of the shuffle. */
	@Override
	public void onReadingTimed(Activity activity, Spread spread, long seed) {
		if (TarotPreferences.isSkipCardSelect(activity))
			onCardsShown(activity, spread, null, seed, false);
		else
			start(activity, ChooseCardActivity.class, spread, seed);
	}

	/** Opens the card pager of a reading at the slot's card. */
	@Override
	public void onCardDetailsShown(Activity activity, Spread spread, SavedReading savedReading, SpreadSlot slot) {
		Intent intent = new Intent(activity, CardViewPagerActivity.class);
		Bundle extras = new Bundle();
		spread.saveToBundle(extras);
		if (savedReading != null)
			extras.putLong("saved_spread", savedReading.rowId);
		extras.putInt("position", spread.getCards().indexOf(slot.getCard()));
		intent.putExtras(extras);
		activity.startActivity(intent);
	}

	/** Opens the reading screen. Empty slots are drawn from the seed when there is one. */
	@Override
	public void onCardsShown(Activity activity, Spread spread, List<Card> cards, long seed, boolean savedReading) {
		if (seed != 0L && !spread.isFull(true))
			spread.drawCards(activity, seed);
		start(activity, spread.isSingleCard() ? SingleCardActivity.class : BetaSpreadActivity.class, spread, seed);
	}

	@Override
	public void onCardChanged(BaseActivity activity, Spread spread, SavedReading reading, boolean finalResult) {
	}

	@Override
	public void onCardMarked(BaseActivity activity, Spread spread, SavedReading reading, boolean finalResult) {
	}

	@Override
	public void onCardCleared(BaseActivity activity, Spread spread, SavedReading reading, boolean finalResult) {
	}

	/** The deck type cards are drawn from: 0, all cards as the card preferences filter them. */
	@Override
	public int getPageCount(Context context) {
		return 0;
	}

	/**
	 * Saves a day card in the journal for each day from the auto day card start date to today that
	 * has none yet.
	 */
	@Override
	public void resetReadings(Context context) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(TarotPreferences.getAutoDayCardStartDate(context));
		while (day.getTimeInMillis() <= System.currentTimeMillis()) {
			int year = day.get(Calendar.YEAR);
			int dayOfYear = day.get(Calendar.DAY_OF_YEAR);
			if (getCard(dayOfYear, year) == null) {
				Spread spread = TarotRegistry.database.getSpread(2L);
				spread.setCard(1, TarotRegistry.cardManager.pickRandomCard(year, dayOfYear, CardPrefs.isReverseDay(context), getPageCount(context)));
				SavedReading reading = new SavedReading(spread);
				reading.timestamp = day.getTimeInMillis();
				TarotRegistry.database.addReading(reading);
			}
			day.add(Calendar.DATE, 1);
		}
	}

	/** Today's day card: spread 2 holding the card of the day. */
	@Override
	public Spread getCurrentReading(Context context) {
		Spread spread = TarotRegistry.database.getSpread(2L);
		spread.setCard(1, TarotRegistry.cardManager.getTodayCard(CardPrefs.isReverseDay(context), getPageCount(context)));
		return spread;
	}

	/** A tap on a card that flips on tap. */
	@Override
	public void bindFlipper(CardFlipperView flipper) {
		flipper.requestFlip(true, true);
	}

	/** The day card saved in the journal for the given day of the year, or null. */
	@Override
	public SavedReading getCard(int day, int year) {
		Calendar date = Calendar.getInstance();
		for (SavedReading reading : TarotRegistry.database.getDailySavedSpreads()) {
			date.setTimeInMillis(reading.timestamp);
			if (date.get(Calendar.DAY_OF_YEAR) == day && date.get(Calendar.YEAR) == year)
				return reading;
		}
		return null;
	}

	private static void start(Activity activity, Class<?> screen, Spread spread, long seed) {
		Intent intent = new Intent(activity, screen);
		Bundle extras = new Bundle();
		spread.saveToBundle(extras);
		extras.putLong("seed", seed);
		intent.putExtras(extras);
		activity.startActivity(intent);
	}
}
