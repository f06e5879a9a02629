/*
 * Lets SQLite queries hand back rows as this cursor type, so callers can turn the current row into
 * a Product. Pass factory to a query that accepts a CursorFactory, move to a row, then call
 * buildProduct. When asked, it runs a second query on the same database to attach the product's
 * spreads.
 */
package com.zalverel.data.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.zalverel.tarot2.TarotRegistry;

import java.util.List;

public class ProductCursor2 extends SQLiteCursor {
	
    /**
     * Given to SQLiteDatabase query calls so each result cursor is a ProductCursor2 and exposes
     * buildProduct.
     */
    public static SQLiteDatabase.CursorFactory factory = new SQLiteDatabase.CursorFactory() {
        public Cursor newCursor(SQLiteDatabase db,
                SQLiteCursorDriver masterQuery, String editTable,
                SQLiteQuery query) {
            return new ProductCursor2(db, masterQuery, editTable, query);
        }
    };

	public ProductCursor2(SQLiteDatabase db, SQLiteCursorDriver editDriver,
			String editTable, SQLiteQuery query) {
		super(db, editDriver, editTable, query);
	}
	

	/**
	 * Reads only the row the cursor is positioned on, with columns looked up by name. The "pro"
	 * column feeds premium and "purchased" feeds purchased. Spreads are not partitioned here;
	 * callers run partitionSpreads afterwards.
	 */
	public Product buildProduct(Collection2 category, boolean loadPackages) {
		Product product = new Product();
		product.productId = getLong(getColumnIndex("_id"));
		product.premium = DatabaseHelper.intToBoolean(getInt(getColumnIndex("pro")));
		product.artistId = getLong(getColumnIndex("artist"));
		product.order = getInt(getColumnIndex("orderfield"));

		product.title = getString(getColumnIndex("title"));
		product.resource = getString(getColumnIndex("resource"));
		product.subtitle = getString(getColumnIndex("subtitle"));
		product.description = getString(getColumnIndex("description"));
		product.sku = getString(getColumnIndex("sku"));
		product.price = getString(getColumnIndex("price"));
		product.purchased = DatabaseHelper.intToBoolean(getInt(getColumnIndex("purchased")));
		product.category = category;
		
		if (loadPackages) {
			// load the spreads in this package
			List<Spread> spreads = TarotRegistry.database.getSpreadsInPackage(getDatabase(), product);			
			product.setSpreads(spreads);
		}
		
		return product;
	}

}
