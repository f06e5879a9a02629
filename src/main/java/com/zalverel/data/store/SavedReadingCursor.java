/*
 * A SQLiteCursor subclass built by FACTORY when that factory is passed to a query, so callers can
 * turn the current row into a SavedReading. getReading reads the _id, timestamp, question, title,
 * notes and spread_id columns and looks the spread up in the database, so the query must select
 * all of them.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.zalverel.tarot2.TarotRegistry;

public class SavedReadingCursor extends SQLiteCursor {

	public static SQLiteDatabase.CursorFactory FACTORY = new SQLiteDatabase.CursorFactory() {
		
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, 
			String editTable, SQLiteQuery query) {
			return new SavedReadingCursor(db, masterQuery, editTable, query);
		}
	};
	
	public SavedReadingCursor(SQLiteDatabase db, SQLiteCursorDriver driver, 
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}
	
	/**
	 * Return the row id
	 */
	public long getRowId() {
		return getLong(getColumnIndex("_id"));
	}
	
	public SavedReading getReading() {
		
		// spread_id is read as an int and widened to long for the lookup.
		return new SavedReading(
			getLong(getColumnIndex("_id")), 
			getLong(getColumnIndex("timestamp")),
			getString(getColumnIndex("question")),
			getString(getColumnIndex("title")),
			getString(getColumnIndex("notes")), 
			TarotRegistry.database.getSpread((long)getInt(getColumnIndex("spread_id"))));
	}	
}
