/*
 * Accumulates statistics over saved readings: counts of double and single spreads, the earliest
 * and latest timestamps, and the number of "personal" meaning rows across all cards.
 * countPersonalNotes feeds every saved reading through addReading and then queries each card's
 * meanings; the counters are not reset, so a second call adds to the earlier totals.
 */
package com.zalverel.data.store;

import android.database.Cursor;

import com.zalverel.tarot2.TarotRegistry;

public class ReadingStats {
	
	public long timeSum = 0;
	public long firstTimestamp = 0;
	public long lastTimestamp = 0;
	public int singleCount = 0;
	public int multiCount = 0;
	public int personalNoteCount = 0;
	
	public void countPersonalNotes() {
		
		// Analyze database
		SavedReadingCursor rc = TarotRegistry.database.getSavedSpreadCursor();
		while (rc.moveToNext()) {
			
			SavedReading reading = rc.getReading();
			addReading(reading);
		}
		rc.close();
		
		// Then calculate the personal notes left
		Cursor cursor = TarotRegistry.database.getCardCursor();
		while (cursor.moveToNext()) {

			int cardId = cursor.getInt(cursor.getColumnIndex("_id"));
			
			Cursor info = TarotRegistry.database.getMeaningCursor(cardId);
			while (info.moveToNext()) {
				
				String infoType = info.getString(info.getColumnIndex("type"));
				if ("personal".equalsIgnoreCase(infoType)) {

					personalNoteCount++;
				}				
			}
			info.close();
		}
		cursor.close();
	}
	
	public void addReading(SavedReading reading) {

		if (reading.isDoubleSpread()) {
			multiCount++;
		} else {
			singleCount++;
		}
		
		// Set the range
		if (firstTimestamp == 0) {
			firstTimestamp = lastTimestamp = reading.timestamp;
		} else if (reading.timestamp < firstTimestamp) {
			firstTimestamp = reading.timestamp;
		} else if (reading.timestamp > lastTimestamp) {
			lastTimestamp = reading.timestamp;
		}		
	}
}
