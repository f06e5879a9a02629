/*
 * Reads one spread row into a new Spread and links it to its owning package. FACTORY makes queries
 * return this cursor type, and the caller positions it on a row before readSpread. The package is
 * either supplied by the caller or loaded by the row's package id from the same database.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.zalverel.tarot2.TarotRegistry;

public class SpreadCursor extends SQLiteCursor {

	public static SQLiteDatabase.CursorFactory FACTORY = new SQLiteDatabase.CursorFactory() {
		@SuppressWarnings("deprecation")
		@Override
		public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery,
				String editTable, SQLiteQuery query) {
			return new SpreadCursor(db, masterQuery, editTable, query);
		}
		
	};
	
	/** From the docs:
	 * 
	 * This constructor is used by SQLiteCursorDriver and SQLiteQuery. 
	 * It does not incref the database object (db) because it should 
	 * already be incremented by the caller. Do not call 
	 * this constructor directly in your own code.
	 */
	public SpreadCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
			String editTable, SQLiteQuery query) {
		super(db, driver, editTable, query);
	}
	
	public Spread readSpread(final Product product){
		final Spread spread = new Spread();
		
		spread.id = getLong(getColumnIndex("_id"));
		spread.order = getInt(getColumnIndex("orderfield"));
		spread.sku = getString(getColumnIndex("sku"));
		// The pro column becomes reverseAllowed, which Spread.isAvailable uses to count a locked
		// spread as available when reverse cards are on.
		spread.reverseAllowed = DatabaseHelper.intToBoolean(getInt(getColumnIndex("pro")));
		
		spread.price = getString(getColumnIndex("price"));
		spread.setUnlocked(DatabaseHelper.intToBoolean(getInt(getColumnIndex("purchased"))));
		spread.premiumText = getString(getColumnIndex("premium_text"));
		
		spread.title = getString(getColumnIndex("title"));
        spread.shareTitle = getString(getColumnIndex("share_title"));
		spread.subtitle = getString(getColumnIndex("subtitle"));

		spread.timestamp = getLong(getColumnIndex("timestamp"));
		
		spread.initialText = getString(getColumnIndex("initial_text"));
		spread.inSpreadText = getString(getColumnIndex("in_spread_text"));
        spread.popupText = getString(getColumnIndex("popup_text"));

		spread.resource = getString(getColumnIndex("resource"));
		spread.background = getString(getColumnIndex("background"));
        // A nonzero stored id is used directly: Spread.getDrawableId only looks up a name when
        // iconResId is 0.
        spread.iconResId = getInt(getColumnIndex("icon_resource"));
		
		spread.visible = getInt(getColumnIndex("visible")) == 1;

		// A non-null override here wins over both the bundle argument and the saved preference in
		// isReverseSupported, usesMajorsOnly and usesBlankCards.
		spread.reverseOverride = DatabaseHelper.intToBoolean(getInt(getColumnIndex("use_reverse")));
		spread.majorsOverride = DatabaseHelper.intToBoolean(getInt(getColumnIndex("use_majors_only")));
		spread.blankOverride = DatabaseHelper.intToBoolean(getInt(getColumnIndex("use_blank")));
		
		spread.cardSize = getInt(getColumnIndex("card_size"));
		spread.showLabels = getInt(getColumnIndex("show_labels")) == 1;
		// The package id is read with getInt and widened to the long collectionId, so only ids
		// within int range come through unchanged.
		spread.collectionId = getInt(getColumnIndex("package"));
		
		// Callers that already hold the owning product pass it in and skip a query; with null, the
		// package is loaded by collectionId using this cursor's own database.
		if(product != null){
			spread.deck = product;
		} else
			spread.deck = TarotRegistry.database.getSpreadPackage(getDatabase(), spread.collectionId, false);
		
		return spread;
	}
}
