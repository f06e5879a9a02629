/*
 * Lets SQLite queries return rows as this cursor type and turns the current row into a
 * SchemaOption. The rule object is looked up by the matcher name while the row is read, so the
 * option is ready for counting once built.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.zalverel.tarot2.TarotRegistry;

public class SchemaOptionCursor extends SQLiteCursor {
	
    public static SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
            return new SchemaOptionCursor(db, masterQuery, editTable, query);
        }
    };

	public SchemaOptionCursor(SQLiteDatabase db, SQLiteCursorDriver editDriver,
			String editTable, SQLiteQuery query) {
		super(db, editDriver, editTable, query);
	}
	

	/**
	 * Replaces the minCards default of 2 with the column value. correctCount and progress are not
	 * stored in the row and start at 0.
	 */
	public SchemaOption buildSchemaOption() {
		SchemaOption schemaOption = new SchemaOption();
		schemaOption.id = getLong(getColumnIndex("_id"));
		schemaOption.schemaOptionId = getLong(getColumnIndex("schema_option_id"));

		schemaOption.title = getString(getColumnIndex("title"));
		schemaOption.text = getString(getColumnIndex("text"));
		schemaOption.resource = getString(getColumnIndex("resource"));
		schemaOption.matcherName = getString(getColumnIndex("matcher"));
		// A name the registry cannot resolve leaves matcher as whatever getSpreadRule returns. If
		// that is null, the count methods return 0.
		schemaOption.matcher = TarotRegistry.getSpreadRule(schemaOption.matcherName);
		schemaOption.percent = getInt(getColumnIndex("percent"));
		schemaOption.smallGroupSize = getInt(getColumnIndex("g_small"));
		schemaOption.mediumGroupSize = getInt(getColumnIndex("g_medium"));
		schemaOption.largeGroupSize = getInt(getColumnIndex("g_large"));
		schemaOption.minCards = getInt(getColumnIndex("min_cards"));
		schemaOption.linkWord = getString(getColumnIndex("link_word"));
		
		return schemaOption;
	}

}
