package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.zalverel.tarot2.TarotRegistry;

/**
 * Maps a collection row to Collection2. Pass FACTORY when querying so rows come back as this type.
 */
public class CollectionCursor extends SQLiteCursor {

	public static SQLiteDatabase.CursorFactory FACTORY = new SQLiteDatabase.CursorFactory() {
		@SuppressWarnings("deprecation")
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {
			return new CollectionCursor(db, masterQuery, editTable, query);
		}
		
	};
	
	/** From the docs:
	 * 
	 * This constructor is used by SQLiteCursorDriver and SQLiteQuery. 
	 * It does not incref the database object (db) because it should 
	 * already be incremented by the caller. Do not call 
	 * this constructor directly in your own code.
	 */
	public CollectionCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}
	
	/**
	 * Each call runs a further query for the collection's decks, so reading many rows costs one
	 * extra query per row.
	 */
	public Collection2 readCollection(){
		final Collection2 collection = new Collection2();
		
		collection.id = getLong(getColumnIndex("_id"));
		collection.order = getInt(getColumnIndex("orderfield"));
		collection.name = getString(getColumnIndex("name"));
		collection.resource = getString(getColumnIndex("resource"));
		collection.subtitle = getString(getColumnIndex("subtitle"));
		collection.description = getString(getColumnIndex("description"));
		collection.website = getString(getColumnIndex("website"));
		// Passes this cursor's own database, so the nested query runs on the same database object
		// while this cursor stays open.
		collection.setDecks(TarotRegistry.database.getArtistSpreadPackages(getDatabase(), collection));
		
		return collection;
	}
}
