package com.zalverel.data.store;

import java.util.ArrayList;
import java.util.List;

public class CardMatch {
	
	// The card being counted
	public Card card;
	
	// The score
	public int score = 0;
	
	// The readings containing the card
	public List<SavedReading> readings = new ArrayList<SavedReading>();
	
	public CardMatch(Card card) {
		this.card = card;
	}
	
	/**
	 * Each reading adds one to score: three readings give a score of 3.
	 */
	public void addReading(SavedReading reading) {
		
		readings.add(reading);
		score++;
	}
}
