/*
 * Maps a query row onto a new Deck, with FACTORY making queries return this cursor type. Many
 * columns feed fields with other names, so the table and the Deck fields are linked only by the
 * assignments below. The caller must position the cursor on a row first.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class ProductCursor extends SQLiteCursor{

	public static SQLiteDatabase.CursorFactory FACTORY = new SQLiteDatabase.CursorFactory() {
		@SuppressWarnings("deprecation")
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {
			return new ProductCursor(db, masterQuery, editTable, query);
		}
		
	};
	
	/** From the docs:
	 * 
	 * This constructor is used by SQLiteCursorDriver and SQLiteQuery. 
	 * It does not incref the database object (db) because it should 
	 * already be incremented by the caller. Do not call 
	 * this constructor directly in your own code.
	 */
	public ProductCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}
	
	public Deck readProduct(){
		final Deck deck = new Deck();
		
		deck.deckId = getLong(getColumnIndex("_id"));
		deck.count = getInt(getColumnIndex("ref"));
		// pro and purchased pass through DatabaseHelper.intToBoolean, while visible and icons
		// below are true only when exactly 1, so a stored 2 reads as false for those two.
		deck.premium = DatabaseHelper.intToBoolean(getInt(getColumnIndex("pro")));
		deck.name = getString(getColumnIndex("sku"));
		deck.displayName = getString(getColumnIndex("price"));
		// Unlocked state is set through setUnlocked rather than a public field.
		deck.setUnlocked(DatabaseHelper.intToBoolean(getInt(getColumnIndex("purchased"))));
		deck.active = getInt(getColumnIndex("visible")) == 1;
		
		// From here column names and field names diverge: title goes to description, description
		// to group, scale to sortIndex and textSize to position, so renaming either side means
		// editing this mapping.
		deck.description = getString(getColumnIndex("title"));
		deck.subtitle = getString(getColumnIndex("subtitle"));
		deck.displayMode = getInt(getColumnIndex("mode"));
		deck.sortIndex = getInt(getColumnIndex("scale"));
		deck.position = getInt(getColumnIndex("textSize"));
		deck.visible = getInt(getColumnIndex("icons")) == 1;
		deck.type = getString(getColumnIndex("activity"));
		deck.drawableName = getString(getColumnIndex("resource"));
		deck.group = getString(getColumnIndex("description"));
		deck.backName = getString(getColumnIndex("ad_text"));
		deck.shortName = getString(getColumnIndex("ad_resource"));
		deck.longName = getString(getColumnIndex("ad_url"));
		deck.url = getString(getColumnIndex("intent_text"));
		deck.level = getInt(getColumnIndex("intent_version"));
		deck.color = getString(getColumnIndex("intent"));
		deck.badge = getString(getColumnIndex("root_intent"));
		deck.tag = getString(getColumnIndex("intent_test"));
		
		return deck;
	}
}
