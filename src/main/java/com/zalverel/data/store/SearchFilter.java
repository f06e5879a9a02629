/*
 * Holds a card search's settings, a period index and an analysis type, the resulting date range,
 * and results derived lazily from the card-to-match map. getSortedMatches, getMatchedCards and
 * getResults each build their list once and then return the cached one; updateDateRange clears
 * them together with the match map, so call it after changing the period or custom dates, before a
 * new match map is filled. Without a match map, each derived list is empty.
 */
package com.zalverel.data.store;

import android.content.Context;
import android.content.res.Resources;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.ResourceIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class SearchFilter {

	// Date range in milliseconds
	public long startDate;
	public long endDate;
	
	// The type of cards to analyze
	public int analyzeType = 0;
	
	// Range of date to analyze
	public int period = 2;
	
	public int matchCount = 0;
	public int personalCount = 0;
	
	// The discovered card matches
	Map<Card, CardMatch> cardMatches = null;
	
	// And a sorted list
	public List<CardMatch> sortedMatches = null;
	
	// The matched cards, in match order
	List<Card> matchedCards = null;
	
	// The result spreads
	public List<ResultEntry> results = null;

	// Utility
	
	private void setEndOfDay(Calendar ca) {
		ca.set(Calendar.HOUR_OF_DAY, 23);
		ca.set(Calendar.MINUTE, 59);
		ca.set(Calendar.SECOND, 59);
	}
	
	private void setStartOfDay(Calendar ca) {		
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);	
	}
		
	public static boolean isCustomRange(int period) {
		return period == 7;
	}
	
	// Properties

	public static String[] getPeriodNames() {
		return new String[] {
			"Today",
			"Yesterday",
			"Last 7 Days",
			"Last 30 Days",
			"The Year So Far",
			"Last Year",
			"All Time",
			"Between Specific Dates"
		};
	}
	
	public static String[] getAnalyzeTypeNames(Context c) {

		Resources res = c.getResources();
		return new String[] {

			res.getString(ResourceIds.CardResourceIds.analyze_all_cards),
			res.getString(ResourceIds.CardResourceIds.analyze_day_cards),
			res.getString(ResourceIds.CardResourceIds.analyze_spread_cards)
		};
	}
	
	public CardMatch getMatch(Card card) {
		return cardMatches != null ? cardMatches.get(card) : null;
	}
	
	public int getAnalyzeType() {
		return analyzeType;
	}

	public String getAnalyzeTypeName(Context c) {
		return getAnalyzeTypeNames(c)[analyzeType];
	}
	
	public String getPeriodLabel() {
		// Period 7 shows the custom range as two formatted dates joined by " to ".
		return period != 7 ? getPeriodNames()[period] : (TarotRegistry.dateFormat.format(startDate) + " to " + TarotRegistry.dateFormat.format(endDate));
	}
	
	public String getSearchDescription(Context c) {
		return "Searching " + getAnalyzeTypeNames(c)[analyzeType].toLowerCase() + " from " + getPeriodLabel().toLowerCase() + ".";
	}
	
	/**
	 * Sorts by descending score, so scores 3, 5, 1 become 5, 3, 1; the sort is stable, so ties
	 * keep the map's iteration order.
	 */
	public List<CardMatch> getSortedMatches() {
		
		if (sortedMatches == null) {
			
			List<CardMatch> sorted = new ArrayList<CardMatch>();
			if (cardMatches != null) {
				
				sorted.addAll(cardMatches.values());
				
				Collections.sort(sorted, new Comparator<CardMatch>() {

					@Override
					public int compare(CardMatch object1, CardMatch object2) {
						return object1.score > object2.score ? -1 : object1.score < object2.score ? 1 : 0;
					}	
				});
			}
			sortedMatches = sorted;
		}
		return sortedMatches;
	}
	
	/**
	 * Scores each spread against the matches, passing the sum of all match scores (cards scored 2
	 * and 3 give 5). Spreads from premium decks that are not available are skipped unless
	 * TarotRegistry.enabled is set, and only positive scores are kept. Entries are grouped by
	 * score and appended from the highest key down, so equal scores keep the order of
	 * getAvailableSpreads.
	 */
	public List<ResultEntry> getResults(Context c) {
		
		if (results == null) {

			results = new ArrayList<ResultEntry>();
			if (cardMatches != null) {
				
				// Find how many matches there were for ranking
				int total = 0;
				for (Card card : cardMatches.keySet()) {
					total = total + cardMatches.get(card).score;
				}
				
				// Compute scores for all the schemas, keyed by score
				Map<Integer, List<ResultEntry>> sortedResults = new HashMap<Integer, List<ResultEntry>>();
				for (SchemaOption schema : TarotRegistry.getAvailableSpreads(c)) {

					// Skip locked decks unless the global flag allows them
					Deck deck = schema.getOption().getProduct();
					if (TarotRegistry.enabled || !deck.premium || deck.isAvailable()) {

						int result = schema.countMatchesWith(c, cardMatches, total);
						if (result > 0) {
							List<ResultEntry> entries = sortedResults.get(result);
							if (entries == null) {
								entries = new ArrayList<ResultEntry>();
								sortedResults.put(result, entries);
							}
							entries.add(new ResultEntry(schema, result));
						}
					}
				}
				if (!sortedResults.isEmpty()) {

					// Sort by key (the score)
					TreeSet<Integer> keys = new TreeSet<Integer>(sortedResults.keySet());
					Object[] keyArray = keys.toArray();
					
					// Build a list of entries, highest score first
					for (int i = keyArray.length - 1; i >= 0; i--) {
						results.addAll(sortedResults.get((Integer)keyArray[i]));
					}
				}
			}
		}
		return results;
	}
	
	public List<Card> getMatchedCards() {
		
		if (matchedCards == null) {
			
			matchedCards = new ArrayList<Card>();
			for (CardMatch match : getSortedMatches()) {
				matchedCards.add(match.card);
			}
		}
		return matchedCards;
	}
	
	/**
	 * Resets the counters and every cached list first, so no earlier matches remain after a period
	 * change.
	 */
	public void updateDateRange() {
	    
		// Clear any cached values
		matchCount = 0;
		personalCount = 0;
		cardMatches = null;
		sortedMatches = null;
		matchedCards = null;
		results = null;
				
		Calendar ca = Calendar.getInstance();
		
		switch (period) {
			// The end is taken before the start because both come from one calendar, which
			// setStartOfDay moves back to midnight.
			case 0: // TODAY
				ca.setTimeInMillis(System.currentTimeMillis());
				setEndOfDay(ca); 
				endDate = ca.getTimeInMillis();
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			case 1: // YESTERDAY
				ca.setTimeInMillis(System.currentTimeMillis());
				ca.add(Calendar.DAY_OF_YEAR, -1);
				setEndOfDay(ca); 
				endDate = ca.getTimeInMillis();
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			// Ends at 23:59:59 today and starts at midnight seven days earlier, so on the 10th the
			// range runs from the 3rd to the 10th, eight calendar days.
			case 2: // LAST 7
				ca.setTimeInMillis(System.currentTimeMillis());
				setEndOfDay(ca); 
				endDate = ca.getTimeInMillis();
				ca.add(Calendar.DAY_OF_YEAR, -7);
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			case 3: // LAST 30
				ca.setTimeInMillis(System.currentTimeMillis());
				setEndOfDay(ca); 
				endDate = ca.getTimeInMillis();
				ca.add(Calendar.DAY_OF_YEAR, -30);
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			case 4: // YEAR SO FAR
				ca.setTimeInMillis(System.currentTimeMillis());
				setEndOfDay(ca); 
				endDate = ca.getTimeInMillis();
				ca.set(Calendar.DAY_OF_YEAR, 1);
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			// Moves back one year, then takes 31 December at 23:59:59 as the end and 1 January of
			// that year at midnight as the start.
			case 5: // LAST YEAR
				ca.setTimeInMillis(System.currentTimeMillis());
			    ca.add(Calendar.YEAR, -1);				
				ca.set(Calendar.MONTH, Calendar.DECEMBER);
				ca.set(Calendar.DAY_OF_MONTH, 31);
				setEndOfDay(ca);
				endDate = ca.getTimeInMillis();
				ca.set(Calendar.DAY_OF_YEAR, 1);
				setStartOfDay(ca);				
				startDate = ca.getTimeInMillis();
				break;
			// Widens the dates already in startDate and endDate to whole days; each is loaded by
			// its own setTimeInMillis, so the two steps are independent.
			case 7: // BETWEEN SPECIFIC DATES
				ca.setTimeInMillis(endDate);
				setEndOfDay(ca);
				endDate = ca.getTimeInMillis();
				ca.setTimeInMillis(startDate);
				setStartOfDay(ca);
				startDate = ca.getTimeInMillis();
				break;
			// Period 6 (all time) and any other value leave startDate and endDate as they were.
			default:
				break;
		}
	}

}
