/*
 * Lets SQLite queries return rows as this cursor type and turns the current row into a Theme.
 * Building a theme also runs two further database lookups, one for its override variables and one
 * for its settings. A built theme can therefore go straight to loadTheme.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class ThemeCursor extends SQLiteCursor {
	
	public static SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
		       public Cursor newCursor(SQLiteDatabase db,
		               SQLiteCursorDriver masterQuery, String editTable,
		               SQLiteQuery query) {
		           return new ThemeCursor(db, masterQuery, editTable, query);
		       }
		};
	
	public ThemeCursor(SQLiteDatabase db, SQLiteCursorDriver editDriver,
			String editTable, SQLiteQuery query) {
		super(db, editDriver, editTable, query);
	}
	
	/**
	 * Reads only the current row. The "type" column goes straight into backgroundType, so it holds
	 * the codes 1, 2 or 3 that Theme uses.
	 */
	public Theme buildTheme() {
		Theme theme = new Theme();

		theme.themeId = getLong(getColumnIndex("_id"));
		theme.dirty = DatabaseHelper.intToBoolean(getInt(getColumnIndex("pro")));
		theme.sku = getString(getColumnIndex("sku"));
		theme.price = getString(getColumnIndex("price"));
		theme.setPurchased(DatabaseHelper.intToBoolean(getInt(getColumnIndex("purchased"))));
		theme.title = getString(getColumnIndex("title"));
		theme.subtitle = getString(getColumnIndex("subtitle"));
		theme.backgroundType = getInt(getColumnIndex("type"));
		theme.api = getInt(getColumnIndex("api"));
		theme.resource = getString(getColumnIndex("resource"));
		theme.backgroundName = getString(getColumnIndex("background"));
		theme.fontName = getString(getColumnIndex("font"));
		// Overrides and settings load after the row fields, so title and themeId are already set
		// when this theme is passed to the settings lookup.
		theme.loadOverrides();
		theme.loadSettings();
		
		return theme;
	}

}
