/*
 * Builds DeckInfo objects from query rows. FACTORY is passed to a query so the returned cursor is
 * this type, and the caller then positions it on a row before calling readDeckInfo. Each call
 * makes a new DeckInfo from the current row only.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class DeckInfoCursor extends SQLiteCursor{
	public static SQLiteDatabase.CursorFactory FACTORY = new SQLiteDatabase.CursorFactory() {
		@SuppressWarnings("deprecation")
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {
			return new DeckInfoCursor(db, masterQuery, editTable, query);
		}
	};

	public DeckInfoCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}

	public DeckInfo readDeckInfo() {
		final DeckInfo deckInfo = new DeckInfo();

		// getColumnIndex returns -1 for an absent column, so every name read below must be in the
		// query's result set.
		deckInfo.id = getLong(getColumnIndex("_id"));
		// schema_id becomes productId, the key DeckInfo.getProduct passes to getSchema.
		deckInfo.productId = getLong(getColumnIndex("schema_id"));
		deckInfo.title = getString(getColumnIndex("title"));
		deckInfo.subtitle = getString(getColumnIndex("subtitle"));
		deckInfo.wikipedia = getString(getColumnIndex("wikipedia"));
		deckInfo.adUrl = getString(getColumnIndex("ad_url"));
		deckInfo.resource = getString(getColumnIndex("resource"));
		deckInfo.fullResource = getString(getColumnIndex("fullResource"));
		deckInfo.description = getString(getColumnIndex("description"));

		return deckInfo;
	}
}
