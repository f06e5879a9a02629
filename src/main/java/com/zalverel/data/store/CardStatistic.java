package com.zalverel.data.store;

import java.util.ArrayList;
import java.util.List;

/**
 * How often one card came up in the saved readings, and in which.
 */
public class CardStatistic {
	public final Card card;
	public final List<SavedReading> readings = new ArrayList<>();

	public CardStatistic(Card card) {
		this.card = card;
	}

	public void addReading(SavedReading reading) {
		readings.add(reading);
	}
}
