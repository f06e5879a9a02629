/*
 * Holds one saved reading, with its question, title, notes, timestamp and Spread, and converts it
 * to and from six CSV fields. The question is kept in step in both directions: setSpread copies it
 * from the spread, and every getSpread call writes the reading's question back onto the spread. A
 * new reading starts with rowId -1 and the current time unless built from stored values; loadCards
 * fills the spread's cards from the database by row id.
 */
package com.zalverel.data.store;

import java.util.Calendar;
import java.util.List;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;

public class SavedReading {
	
	public long rowId = -1;
	
	// Timestamp
	public long timestamp;
	
	// The spread
	private Spread spread;
	
	// The reading details
	public String question;
	public String title;
	public String notes;
	
	/**
	 * Used only by fromCsv; timestamp stays 0 if the line has fewer than two fields.
	 */
	private SavedReading() {}
	
	public SavedReading(long rowId, long timestamp, String question, String title, String notes, Spread spread) {
		this(spread);
		this.question = question;
		this.title = title;
		this.notes = notes;
		this.rowId = rowId;
		this.timestamp = timestamp;
	}
	
	public SavedReading(Spread spread) { 
		
		this.spread = spread;
		timestamp = System.currentTimeMillis();
	}
	
	public void setSpread(Spread spread) {
		
		this.spread = spread;	
		this.question = spread.question;
	}

	public boolean hasNotes() {
		return !ViewUtils.isEmpty(question) || !ViewUtils.isEmpty(title) || !ViewUtils.isEmpty(notes);
	}

	public void clearNotes() {
		question = null;
		title = null;
		notes = null;
	}
	
	/**
	 * Fields are read by index: spread id, timestamp, question, title, notes, card list, and the
	 * spread must come first because the card step reads it. An unknown spread returns null, empty
	 * texts stay null, and a card list whose size differs from the slot count is ignored, leaving
	 * the spread's cards as they were.
	 */
	public static SavedReading fromCsv(String[] values) {

		SavedReading saved = new SavedReading();
		
		// Read data
		for (int i = 0; i < values.length; i++) {

			String token = values[i];
			if (i == 0) { // Read spread key

				// Detect the spread
				long key = Long.parseLong(token);
				Spread spread = TarotRegistry.database.getSpread(key);
				if (spread == null) {
					
					ViewUtils.logError("SavedSpread", "parseCSVLine", "Could not load spread: " + token);
					return null;
				}
				saved.setSpread(spread);
			} else if (i == 1) { // Read timestamp
				
				saved.timestamp = Long.parseLong(token);
			} else if (i == 2) { // Read question
				
				if (!ViewUtils.isEmpty(token)) {
					saved.question = org.apache.commons.lang3.StringEscapeUtils.unescapeCsv(token);
				}
			} else if (i == 3) { // Read title
				
				if (!ViewUtils.isEmpty(token)) {
					saved.title = org.apache.commons.lang3.StringEscapeUtils.unescapeCsv(token);
				}
			} else if (i == 4) { // Read notes

				if (!ViewUtils.isEmpty(token)) {
					saved.notes = org.apache.commons.lang3.StringEscapeUtils.unescapeCsv(token);
				}
			} else if (i == 5) { // Read cards

				// Unpack cards and set them
				List<Card> cards = Card.fromSavedCardList(token);
				
				Spread spread = saved.getSpread();
				if (cards.size() == spread.getSlotCount()) {
					spread.setCards(cards);
				}
			} else {
				ViewUtils.logError("SavedSpread", "parseCSVLine", "Invalid entry: " + i + "=" + token);
			}			
		}
		return saved;
	}
	
	/**
	 * Writes the layout fromCsv reads, with null texts as empty strings and cards as
	 * "[[12:3:1]-[7:0:0]]" built from each card's toSaveString.
	 */
	public String[] toCsvFields() {

		String[] cardStrings = new String[6];
		
		cardStrings[0] = String.valueOf(spread.id);
		cardStrings[1] = String.valueOf(timestamp);
		if (question != null) {
			cardStrings[2] = question;
		} else {
			cardStrings[2] = "";
		}
		
		if (title != null) {
			cardStrings[3] = title;
		} else {
			cardStrings[3] = "";
		}
		
		if (notes != null) {
			cardStrings[4] = notes;
		} else {
			cardStrings[4] = "";
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		boolean firstFound = true;
		for (Card card : spread.getCards()) {

			if (firstFound) {
				firstFound = false;
			} else {
				builder.append("-");
			}
			
			builder.append("[");
			builder.append(card.toSaveString());
			builder.append("]");
		}
		cardStrings[5] = builder.append("]").toString();
				
		return cardStrings;
	}
	
	/**
	 * On a count mismatch it logs, returns false and keeps the spread's current cards.
	 */
	public boolean loadCards() {
		
		boolean loaded = true;
		List<Card> loadedCards = TarotRegistry.database.getSavedSpreadCards(rowId, true);
		if (loadedCards.size() == spread.getSlotCount()) {

			spread.setCards(loadedCards);
		} else {
			ViewUtils.logError(this, "initCards", "mismatching card number spreadId=" + spread.id + ", needs=" + spread.getSlotCount() + ", found=" + loadedCards.size());
			loaded = false;
		}		
		return loaded;
	}
	
	/**
	 * ReadingStats counts spread id 2 as a double spread; going through getSpread also copies the
	 * question onto it.
	 */
	public boolean isDoubleSpread() {
		return getSpread().id == 2L;
	}
	
	/**
	 * Compares year and day of year in the default time zone.
	 */
	public boolean isToday() {

		Calendar now = Calendar.getInstance();
		Calendar last = Calendar.getInstance();
		
		last.setTimeInMillis(timestamp);		
		return (now.get(Calendar.YEAR) == last.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR));
	}
	
	public Spread getSpread() {
		
		if (spread != null) {
			spread.question = this.question;
		}
		return spread;
	}
}
