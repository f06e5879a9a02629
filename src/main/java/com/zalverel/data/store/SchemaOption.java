/*
 * Describes one schema option, hands match counting to a named SpreadRule, and tracks how many
 * matches a reading scored. countMatches and countMatchesWith return 0 when no rule was resolved.
 * getOption loads its DeckInfo on first use and keeps it. getMatchingCards tests each slot's card
 * against that DeckInfo. setProgress records the score as a fraction.
 */
package com.zalverel.data.store;

import android.content.Context;

import com.zalverel.tarot2.SpreadRule;
import com.zalverel.tarot2.TarotRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaOption {
	public long id;
	public String title;
	public long schemaOptionId;
	public String text;
	public String resource;
	public String matcherName;
	public SpreadRule matcher;
	public int percent;
	public int smallGroupSize;
	public int mediumGroupSize;
	public int largeGroupSize;
	public int minCards = 2;
	public int correctCount = 0;
	public double progress = 0;
	public String linkWord;
	
	private DeckInfo option;
	
	public int countMatches(Context context, Spread spread) {
		if (matcher != null)
			return matcher.evaluate(context, this, spread);
		else
			return 0;
	}

	public int countMatchesWith(Context context, Map<Card, CardMatch> matches, int total) {
		if (matcher != null)
			return matcher.evaluateWithCounts(context, this, matches, total);
		else
			return 0;
	}

	/**
	 * Queries only when the id is positive and nothing is cached yet. A null result is not cached,
	 * so the next call queries again.
	 */
	public DeckInfo getOption() {
		if (option == null && schemaOptionId > 0) 
			option = TarotRegistry.database.getSchemaOptionById(schemaOptionId);
		return option;
	}

	public List<SpreadSlot> getMatchingCards(Spread spread) {
		List<SpreadSlot> result = new ArrayList<SpreadSlot>();
		for (SpreadSlot slot : spread.loadSlots()) 
			if (slot.getCard().containsCard(getOption())) 
				result.add(slot);
		
		return result;
	}
	
	/**
	 * Double division, so total 0 gives NaN or Infinity instead of throwing. Example: 3 of 4 gives
	 * 0.75.
	 */
	public void setProgress(int count, int total) {
		this.correctCount = count;
		this.progress = (double)count / total;
	}

}
