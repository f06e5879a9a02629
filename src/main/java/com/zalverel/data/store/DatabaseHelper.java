/*
 * Keeps the app's tarot content and user data in one SQLite database. It creates every table on
 * first use, and rebuilds the content tables on upgrade or on demand. The rebuild keeps meaning
 * rows of type personal, saved readings, favourites and card-of-day rows. Insert helpers cascade
 * from parent to child: an artist inserts its packages, each package inserts its spreads, and each
 * spread inserts its card positions, with the parent's new row id written into each child before
 * the child is inserted. Nullable booleans are stored as 0, 1 or 2 through booleanToInt and read
 * back with intToBoolean, and the pro and purchased filters in the list queries compare against
 * those codes. One instance is shared through getInstance, and methods that accept a null database
 * usually open one through TarotRegistry.
 */
package com.zalverel.data.store;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wraps one SQLite database for the app; the constructor is private, so instances only come from
 * getInstance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared instance set by the first getInstance call and null until then.
     */
    public static DatabaseHelper instance;
    /**
     * Application context kept from the constructor; it supplies Resources for the dp and px
     * conversion of spread card positions, and CardPrefs uses it during upgrade.
     */
    Context context;

    private DatabaseHelper(Context context, String dbName, int dbVersion) {
        // Passes a null CursorFactory, so plain query calls return default cursors; typed cursors
        // are asked for per query through queryWithFactory.
        super(context, dbName, null, dbVersion);
        this.context = context;
    }

    // Convert Boolean to an Integer for database storage with null values
    public static int booleanToInt(Boolean b) {
        // null becomes 0, true becomes 1 and false becomes 2, so a column can tell an unset value
        // from an explicit false; for example booleanToInt(Boolean.FALSE) stores 2 and
        // booleanToInt(null) stores 0.
        return (b == null) ? 0 : (b ? 1 : 2);
    }

    /**
     * Convert Integer from database to a Boolean object with null values
     */
    public static Boolean intToBoolean(int flag) {
        // Inverse of booleanToInt: 1 gives true and 2 gives false.
        if (flag == 1) {
            return true;
        } else if (flag == 2) {
            return false;
        } else {
            // Every other value, including the 0 written for null and out-of-range values such as
            // 3, yields null, so a caller that unboxes the result must handle null first.
            return null;
        }
    }

    /**
     * Returns the single shared DatabaseHelper, creating it on first use.
     *
     * @return An instance of this DatabaseHelper
     */
    public static synchronized DatabaseHelper getInstance(Context context, String dbName, int dbVersion) {
        // The method is synchronized, so two threads calling at once cannot both see null and
        // build two helpers. dbName and dbVersion only count on the first call; later calls return
        // the existing instance and ignore them.
        if (instance == null) {
            // The application context lives as long as the process, so the static instance does
            // not keep a single screen's context alive.
            instance = new DatabaseHelper(context.getApplicationContext(), dbName, dbVersion);
        }
        return instance;
    }

    /**
     * WARNING: Use with care!
     * <p/>
     * Drops and recreates the content tables, keeping personal meanings and saved readings
     */
    public void forceUpgrade() {
        // Works on the registry's writable database rather than a database passed in, so it can
        // only run once the registry is able to open one.
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        try {
            // All drops, the meaning cleanup and the recreates share one transaction; if any
            // statement throws, setTransactionSuccessful is skipped and endTransaction rolls the
            // whole rebuild back.
            db.beginTransaction();

            // Only content tables are dropped; card_of_day, meaning, saved_spread,
            // saved_spread_card and spread_favourite are not in this list, so the rows in them
            // survive.
            db.execSQL("DROP TABLE IF EXISTS plugin");
            db.execSQL("DROP TABLE IF EXISTS deck");
            db.execSQL("DROP TABLE IF EXISTS card");
            db.execSQL("DROP TABLE IF EXISTS image");
            db.execSQL("DROP TABLE IF EXISTS schema");
            db.execSQL("DROP TABLE IF EXISTS schema_option");
            db.execSQL("DROP TABLE IF EXISTS schema_card");
            db.execSQL("DROP TABLE IF EXISTS spread_artist");
            db.execSQL("DROP TABLE IF EXISTS spread_package");
            db.execSQL("DROP TABLE IF EXISTS spread");
            db.execSQL("DROP TABLE IF EXISTS spread_card");
            db.execSQL("DROP TABLE IF EXISTS spread_rule");
            db.execSQL("DROP TABLE IF EXISTS theme");
            db.execSQL("DROP TABLE IF EXISTS theme_variable");
            db.execSQL("DROP TABLE IF EXISTS theme_setting");

            // Remove all customized card information other than personal meanings
            db.execSQL("DELETE FROM meaning WHERE type != 'personal';");

            // Recreates the dropped tables empty. For tables that were kept, the IF NOT EXISTS
            // clause turns their CREATE into a no-op when they already exist. These column lists
            // must match the ones in onCreate and onUpgrade, because the three methods build the
            // same tables from separate copies of the statements.
            db.execSQL("CREATE TABLE IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY, type INTEGER, title TEXT, icon_resource TEXT, package_name TEXT, deck_id INTEGER, description TEXT, credits TEXT, credits_url TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS deck (_id INTEGER PRIMARY KEY, title TEXT, icon_resource TEXT, description TEXT, credits TEXT, credits_url TEXT);");

            // Card
            db.execSQL("CREATE TABLE IF NOT EXISTS card (_id INTEGER PRIMARY KEY, number INTEGER, type INTEGER, reverse INTEGER, title TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS image (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, resource TEXT)");

            // Table used to store the card of the day
            db.execSQL("CREATE TABLE IF NOT EXISTS card_of_day (_id INTEGER PRIMARY KEY, card_id INTEGER, year INTEGER, day INTEGER, reverse INTEGER);");

            // Card meanings - used both for personal and general meanings on cards
            db.execSQL("CREATE TABLE IF NOT EXISTS meaning (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, text TEXT);");

            // Spread Artist
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_artist (_id INTEGER PRIMARY KEY, orderfield INTEGER, name TEXT, resource TEXT, subtitle TEXT, website TEXT, description TEXT);");

            // Spread Collection
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_package (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, artist INTEGER, sku TEXT, price TEXT, purchased INTEGER, title TEXT, subtitle TEXT, resource TEXT, description TEXT);");

            // Spread
            db.execSQL("CREATE TABLE IF NOT EXISTS spread (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, package INTEGER, ref INTEGER, visible INTEGER, timestamp INTEGER, title TEXT, share_title TEXT, subtitle TEXT, icon_resource INTEGER, resource TEXT, background TEXT, use_reverse INTEGER, use_majors_only INTEGER, use_blank INTEGER, card_size INTEGER, show_labels INTEGER, sku TEXT, price TEXT, purchased INTEGER, premium_text TEXT, initial_text TEXT, in_spread_text TEXT, popup_text TEXT)");

            // Card positions on a spread
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_card (_id INTEGER PRIMARY KEY, spread_id INTEGER, x INTEGER, y INTEGER, rotation INTEGER, position INTEGER, position_title TEXT, calculate TEXT, vars TEXT, subtitle TEXT, description TEXT)");

            // Spread Rules (Matchers)
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_rule (_id INTEGER PRIMARY KEY, schema_option_id INTEGER, link_word TEXT, title TEXT, text TEXT, resource TEXT, matcher TEXT, percent INTEGER, g_small INTEGER, g_medium INTEGER, g_large INTEGER, min_cards INTEGER)");

            // Deck
            db.execSQL("CREATE TABLE IF NOT EXISTS schema (_id INTEGER PRIMARY KEY, ref INTEGER, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, visible INTEGER, title TEXT, subtitle TEXT, mode INTEGER, scale INTEGER, textSize INTEGER, icons INTEGER, resource TEXT, ad_text TEXT, ad_resource TEXT, ad_url TEXT, intent_text TEXT, intent_version INTEGER, root_intent TEXT, intent TEXT, intent_test TEXT, activity INTEGER, description TEXT)");

            // Deck options
            // These are referred to as Schema Options in relation to the Schemata (decks) they are attached to
            db.execSQL("CREATE TABLE IF NOT EXISTS schema_option (_id INTEGER PRIMARY KEY, schema_id INTEGER, title TEXT, subtitle TEXT, resource TEXT, fullResource TEXT, wikipedia TEXT, ad_url TEXT, description TEXT)");

            // Relate cards to Deck Options
            db.execSQL("CREATE TABLE IF NOT EXISTS schema_card (_id INTEGER PRIMARY KEY, card_id INTEGER, schema_option_id INTEGER)");

            // Save a spread configuration and associated meaning
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread (_id INTEGER PRIMARY KEY, spread_id INTEGER, timestamp INTEGER, question TEXT, title TEXT, notes TEXT)");

            // Table used to store information about an individual card in a saved spread
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread_card (_id INTEGER PRIMARY KEY, saved_spread_id INTEGER, position INTEGER, position_text TEXT, reverse INTEGER, card_id INTEGER)");

            // Table used to store information about Theme packs
            db.execSQL("CREATE TABLE IF NOT EXISTS theme (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, type INTEGER, api INTEGER, resource TEXT, background TEXT, font TEXT);");

            // Table used to store information about Theme variables to change
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_variable (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, value TEXT)");

            // Table used to store information about Theme settings
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_setting (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, options TEXT, default_value TEXT)");

            // Marked successful only after every statement has run, so the commit happens at
            // endTransaction in the finally block.
            db.setTransactionSuccessful();

            // Runs after the transaction is marked; if tracking throws, the exception is logged,
            // but the marked transaction still commits at endTransaction.
            TarotRegistry.eventTracker.trackEvent("Database", "Force-Upgrade-API", "" + Build.VERSION.SDK_INT);
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers get no return value or exception to show
            // whether the rebuild happened.
            ViewUtils.logError(this, "forceUpgrade", e);
        } finally {
            // Always ends the transaction: it commits when marked successful and rolls back
            // otherwise.
            db.endTransaction();
        }
    }

    /**
     * SQLiteOpenHelper calls this when the database is first created. It creates every table,
     * including spread_favourite, inside one transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The creates share one transaction, so a failure part way through leaves none of them
            // behind.
            db.beginTransaction();

            // Keep these column lists identical to the ones in forceUpgrade and onUpgrade, which
            // rebuild the same tables from their own copies of these statements.
            db.execSQL("CREATE TABLE IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY, type INTEGER, title TEXT, icon_resource TEXT, package_name TEXT, deck_id INTEGER, description TEXT, credits TEXT, credits_url TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS deck (_id INTEGER PRIMARY KEY, title TEXT, icon_resource TEXT, description TEXT, credits TEXT, credits_url TEXT);");

            // Card
            db.execSQL("CREATE TABLE IF NOT EXISTS card (_id INTEGER PRIMARY KEY, number INTEGER, type INTEGER, reverse INTEGER, title TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS image (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, resource TEXT)");

            // Table used to store the card of the day
            db.execSQL("CREATE TABLE IF NOT EXISTS card_of_day (_id INTEGER PRIMARY KEY, card_id INTEGER, year INTEGER, day INTEGER, reverse INTEGER);");

            // Card meanings - used both for personal and general meanings on cards
            db.execSQL("CREATE TABLE IF NOT EXISTS meaning (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, text TEXT);");

            // Deck
            db.execSQL("CREATE TABLE IF NOT EXISTS schema (_id INTEGER PRIMARY KEY, ref INTEGER, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, visible INTEGER, title TEXT, subtitle TEXT, mode INTEGER, scale INTEGER, textSize INTEGER, icons INTEGER, resource TEXT, ad_text TEXT, ad_resource TEXT, ad_url TEXT, intent_text TEXT, intent_version INTEGER, root_intent TEXT, intent TEXT, intent_test TEXT, activity INTEGER, description TEXT)");

            // Deck options
            db.execSQL("CREATE TABLE IF NOT EXISTS schema_option (_id INTEGER PRIMARY KEY, schema_id INTEGER, title TEXT, subtitle TEXT, resource TEXT, fullResource TEXT, wikipedia TEXT, ad_url TEXT, description TEXT)");

            // Relate cards to Deck Options
            db.execSQL("CREATE TABLE IF NOT EXISTS schema_card (_id INTEGER PRIMARY KEY, card_id INTEGER, schema_option_id INTEGER)");

            // Spread Artist
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_artist (_id INTEGER PRIMARY KEY, orderfield INTEGER, name TEXT, resource TEXT, subtitle TEXT, website TEXT, description TEXT);");

            // Spread Collection
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_package (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, artist INTEGER, sku TEXT, price TEXT, purchased INTEGER, title TEXT, subtitle TEXT, resource TEXT, description TEXT);");

            // Spread Favorites
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_favourite (_id INTEGER PRIMARY KEY, orderfield INTEGER);");

            // Spread
            db.execSQL("CREATE TABLE IF NOT EXISTS spread (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, package INTEGER, ref INTEGER, visible INTEGER, timestamp INTEGER, title TEXT, share_title TEXT, subtitle TEXT, icon_resource INTEGER, resource TEXT, background TEXT, use_reverse INTEGER, use_majors_only INTEGER, use_blank INTEGER, card_size INTEGER, show_labels INTEGER, sku TEXT, price TEXT, purchased INTEGER, premium_text TEXT, initial_text TEXT, in_spread_text TEXT, popup_text TEXT)");

            // Spread Rules (Matchers)
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_rule (_id INTEGER PRIMARY KEY, schema_option_id INTEGER, link_word TEXT, title TEXT, text TEXT, resource TEXT, matcher TEXT, percent INTEGER, g_small INTEGER, g_medium INTEGER, g_large INTEGER, min_cards INTEGER)");

            // Card positions on a spread
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_card (_id INTEGER PRIMARY KEY, spread_id INTEGER, x INTEGER, y INTEGER, rotation INTEGER, position INTEGER, position_title TEXT, calculate TEXT, vars TEXT, subtitle TEXT, description TEXT)");

            // Save a spread configuration and associated meaning
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread (_id INTEGER PRIMARY KEY, spread_id INTEGER, timestamp INTEGER, question TEXT, title TEXT, notes TEXT)");

            // Table used to store information about an individual card in a saved spread
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread_card (_id INTEGER PRIMARY KEY, saved_spread_id INTEGER, position INTEGER, position_text TEXT, reverse INTEGER, card_id INTEGER)");

            // Table used to store information about Theme packs
            db.execSQL("CREATE TABLE IF NOT EXISTS theme (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, type INTEGER, api INTEGER, resource TEXT, background TEXT, font TEXT);");

            // Table used to store information about Theme variables to change
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_variable (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, value TEXT)");

            // Table used to store information about Theme settings
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_setting (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, options TEXT, default_value TEXT)");

            // Reached only if every CREATE succeeded; endTransaction then commits them together.
            db.setTransactionSuccessful();

            // Tracked after success is marked, so a tracking failure is logged but does not undo
            // the created tables.
            TarotRegistry.eventTracker.trackEvent("Database", "Create-API", "" + Build.VERSION.SDK_INT);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so the method returns normally even when table
            // creation failed.
            ViewUtils.logError(this, "onCreate", e);
        } finally {
            // Always pairs with the beginTransaction at the top of the try.
            db.endTransaction();
        }
    }

    /**
     * Drops and recreates the content tables, keeping personal meanings and saved readings
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Records whether beginTransaction was reached. The steps before it run outside this
        // transaction and may throw, and endTransaction is only valid once a transaction has
        // begun.
        boolean transactionStarted = false;
        try {
            // These pre-rebuild steps depend on TarotRegistry.cardCount and TarotRegistry.ready as
            // they stand when the database is opened. With cardCount 0, ready false and an old
            // version below 382, saving is switched on through CardPrefs.
            if (TarotRegistry.cardCount == 0) {
                if (!TarotRegistry.ready) {
                    if (oldVersion < 382) {
                        CardPrefs.setAllowSave(context, true);
                    }
                }
            } else if (TarotRegistry.cardCount == 1) {
                // With cardCount 1 and an old version below 387, personal meanings and saved
                // reading cards get their card ids lowered by one before the rebuild. For example,
                // an upgrade from 386 shifts card_id 10 to 9, while an upgrade from 387 leaves it
                // alone.
                if (oldVersion < 387) {
                    shiftCardIds(db);
                }
            }

            if (oldVersion < 425) {
                // saved_spread is never dropped, so the later CREATE IF NOT EXISTS cannot add the
                // question column to an existing table. This ALTER adds it for databases older
                // than 425.
                db.execSQL("ALTER TABLE saved_spread ADD COLUMN question TEXT");
            }

            // The drops, the meaning cleanup, the renumbering and the recreates below share this
            // one transaction.
            db.beginTransaction();
            transactionStarted = true;

            // Drops the same content tables as forceUpgrade; the user tables are left out of this
            // list.
            db.execSQL("DROP TABLE IF EXISTS plugin");
            db.execSQL("DROP TABLE IF EXISTS deck");
            db.execSQL("DROP TABLE IF EXISTS card");
            db.execSQL("DROP TABLE IF EXISTS image");
            db.execSQL("DROP TABLE IF EXISTS schema");
            db.execSQL("DROP TABLE IF EXISTS schema_option");
            db.execSQL("DROP TABLE IF EXISTS schema_card");
            db.execSQL("DROP TABLE IF EXISTS spread_artist");
            db.execSQL("DROP TABLE IF EXISTS spread_package");
            db.execSQL("DROP TABLE IF EXISTS spread");
            db.execSQL("DROP TABLE IF EXISTS spread_card");
            db.execSQL("DROP TABLE IF EXISTS spread_rule");
            db.execSQL("DROP TABLE IF EXISTS theme");
            db.execSQL("DROP TABLE IF EXISTS theme_variable");
            db.execSQL("DROP TABLE IF EXISTS theme_setting");

            // Remove all customized card information other than personal meanings
            db.execSQL("DELETE FROM meaning WHERE type != 'personal';");

            // Renumber the spread ids of readings saved by versions before 200
            if (TarotRegistry.cardCount == 0 && oldVersion < 200) {
                // Order matters. Moving 1 to 3 first frees id 1, so the next step can move 0 to 1
                // without merging them. In the reverse order, rows that started at 0 and at 1
                // would both end at 3.
                db.execSQL("UPDATE saved_spread SET spread_id=3 WHERE spread_id=1");
                db.execSQL("UPDATE saved_spread SET spread_id=1 WHERE spread_id=0");
            }

            // The recreate order differs from onCreate. That does not matter, because none of
            // these CREATE statements declares a foreign key to another table.
            db.execSQL("CREATE TABLE IF NOT EXISTS plugin (_id INTEGER PRIMARY KEY, type INTEGER, title TEXT, icon_resource TEXT, package_name TEXT, deck_id INTEGER, description TEXT, credits TEXT, credits_url TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS deck (_id INTEGER PRIMARY KEY, title TEXT, icon_resource TEXT, description TEXT, credits TEXT, credits_url TEXT);");

            // Card
            db.execSQL("CREATE TABLE IF NOT EXISTS card (_id INTEGER PRIMARY KEY, number INTEGER, type INTEGER, reverse INTEGER, title TEXT);");

            db.execSQL("CREATE TABLE IF NOT EXISTS image (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, resource TEXT)");

            // Table used to store the card of the day
            db.execSQL("CREATE TABLE IF NOT EXISTS card_of_day (_id INTEGER PRIMARY KEY, card_id INTEGER, year INTEGER, day INTEGER, reverse INTEGER);");

            // Card meanings - used both for personal and general meanings on cards
            db.execSQL("CREATE TABLE IF NOT EXISTS meaning (_id INTEGER PRIMARY KEY, card_id INTEGER, type TEXT, text TEXT);");

            // Spread Artist
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_artist (_id INTEGER PRIMARY KEY, orderfield INTEGER, name TEXT, resource TEXT, subtitle TEXT, website TEXT, description TEXT);");

            // Spread Collection
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_package (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, artist INTEGER, sku TEXT, price TEXT, purchased INTEGER, title TEXT, subtitle TEXT, resource TEXT, description TEXT);");

            // Spread Favorites
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_favourite (_id INTEGER PRIMARY KEY, orderfield INTEGER);");

            // Spread
            db.execSQL("CREATE TABLE IF NOT EXISTS spread (_id INTEGER PRIMARY KEY, orderfield INTEGER, pro INTEGER, package INTEGER, ref INTEGER, visible INTEGER, timestamp INTEGER, title TEXT, share_title TEXT, subtitle TEXT, icon_resource INTEGER, resource TEXT, background TEXT, use_reverse INTEGER, use_majors_only INTEGER, use_blank INTEGER, card_size INTEGER, show_labels INTEGER, sku TEXT, price TEXT, purchased INTEGER, premium_text TEXT, initial_text TEXT, in_spread_text TEXT, popup_text TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS spread_card (_id INTEGER PRIMARY KEY, spread_id INTEGER, x INTEGER, y INTEGER, rotation INTEGER, position INTEGER, position_title TEXT, calculate TEXT, vars TEXT, subtitle TEXT, description TEXT)");

            // Spread Rules (Matchers)
            db.execSQL("CREATE TABLE IF NOT EXISTS spread_rule (_id INTEGER PRIMARY KEY, schema_option_id INTEGER, link_word TEXT, title TEXT, text TEXT, resource TEXT, matcher TEXT, percent INTEGER, g_small INTEGER, g_medium INTEGER, g_large INTEGER, min_cards INTEGER)");

            db.execSQL("CREATE TABLE IF NOT EXISTS schema (_id INTEGER PRIMARY KEY, ref INTEGER, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, visible INTEGER, title TEXT, subtitle TEXT, mode INTEGER, scale INTEGER, textSize INTEGER, icons INTEGER, resource TEXT, ad_text TEXT, ad_resource TEXT, ad_url TEXT, intent_text TEXT, intent_version INTEGER, root_intent TEXT, intent TEXT, intent_test TEXT, activity INTEGER, description TEXT)");

            db.execSQL("CREATE TABLE IF NOT EXISTS schema_option (_id INTEGER PRIMARY KEY, schema_id INTEGER, title TEXT, subtitle TEXT, resource TEXT, fullResource TEXT, wikipedia TEXT, ad_url TEXT, description TEXT)");

            // Relate cards to Deck Options
            db.execSQL("CREATE TABLE IF NOT EXISTS schema_card (_id INTEGER PRIMARY KEY, card_id INTEGER, schema_option_id INTEGER)");

            // Save a spread configuration and associated meaning
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread (_id INTEGER PRIMARY KEY, spread_id INTEGER, timestamp INTEGER, question TEXT, title TEXT, notes TEXT)");

            // Table used to store information about an individual card in a saved spread
            db.execSQL("CREATE TABLE IF NOT EXISTS saved_spread_card (_id INTEGER PRIMARY KEY, saved_spread_id INTEGER, position INTEGER, position_text TEXT, reverse INTEGER, card_id INTEGER)");

            // Table used to store information about Theme packs
            db.execSQL("CREATE TABLE IF NOT EXISTS theme (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, pro INTEGER, sku TEXT, price TEXT, purchased INTEGER, type INTEGER, api INTEGER, resource TEXT, background TEXT, font TEXT);");

            // Table used to store information about Theme variables to change
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_variable (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, value TEXT)");

            // Table used to store information about Theme settings
            db.execSQL("CREATE TABLE IF NOT EXISTS theme_setting (_id INTEGER PRIMARY KEY, theme_id INTEGER, name TEXT, options TEXT, default_value TEXT)");

            // Marked successful only after every drop and create ran; otherwise endTransaction
            // rolls them back together.
            db.setTransactionSuccessful();

            // Tracked inside the marked transaction; a failure here is logged and the rebuild
            // still commits.
            TarotRegistry.eventTracker.trackEvent("Database", "Upgrade-API", "" + Build.VERSION.SDK_INT);
        } catch (Exception e) {
            // Errors are logged and swallowed, so the helper treats the upgrade as done whatever
            // happened here.
            ViewUtils.logError(this, "onUpgrade", e);
        } finally {
            // Skipped when the failure came before beginTransaction, for example from the ALTER or
            // the id shift.
            if (transactionStarted) {
                db.endTransaction();
            }
        }
    }

    /**
     * Shifts the card ids of personal meanings and saved spread cards down by one
     *
     * @param db Database to update
     */
    public void shiftCardIds(SQLiteDatabase db) {
        // Update personal notes
        Cursor c = db.query(true, "meaning", null, "type=?",
                new String[]{"personal"}, null, null, null, null);

        // Each personal meaning row gets card_id minus one, with one UPDATE per row keyed by its
        // _id; a card_id of 0 becomes -1. Every call shifts again, which is why onUpgrade only
        // calls this for old versions below 387.
        while (c.moveToNext()) {
            int zeroCardId = c.getInt(c.getColumnIndex("card_id"));
            db.execSQL("UPDATE meaning SET card_id=" + (zeroCardId - 1)
                    + " WHERE _id=" + c.getInt(c.getColumnIndex("_id")));
        }

        // Closed before c is reused for the second query.
        c.close();

        // Update previous readings
        c = db.query(true, "saved_spread_card", null, null, null, null, null, null, null);
        // Every saved_spread_card row is shifted the same way, with no type filter, one UPDATE per
        // row.
        while (c.moveToNext()) {
            int zeroCardId = c.getInt(c.getColumnIndex("card_id"));
            db.execSQL("UPDATE saved_spread_card SET card_id=" + (zeroCardId - 1)
                    + " WHERE _id=" + c.getInt(c.getColumnIndex("_id")));
        }

        // Closes the second cursor; the UPDATE statements ran while it was open and did not depend
        // on it.
        c.close();
    }

    /**
     * Removes the favourite entry whose _id is the spread id; deleting an id that is not a
     * favourite changes nothing.
     */
    public void deleteSpreadFavourite(SQLiteDatabase database, long _id) {
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        database.delete("spread_favourite", "_id=?", new String[]{String.valueOf(_id)});
    }

    /**
     * Opens the writable database when none is passed in, so it can be called outside a batch.
     */
    public void addSpreadFavourite(SQLiteDatabase database, long _id, int order) {
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // The favourite row's _id is the spread's own id, which is how getFavouriteSpreads and
        // isFavorite join back to spread. A spread that is already a favourite makes the insert
        // hit the primary key, and SQLiteDatabase.insert reports that by returning -1 rather than
        // throwing.
        values.put("_id", _id);
        values.put("orderfield", order);
        database.insert("spread_favourite", null, values);
    }

    /**
     * Inserts the card row, then its image rows, meaning rows and schema_card links, all keyed by
     * the row id that the card insert returned. It does not open a database on null and starts no
     * transaction itself, so a caller that needs all-or-nothing must wrap the call.
     */
    public int addCard(SQLiteDatabase database, Card item) {
        int result = -1;
        try {

            ContentValues values = new ContentValues();
            // An explicit value for an INTEGER PRIMARY KEY column becomes the row id, so a
            // successful insert returns item.getCardId().
            values.put("_id", item.getCardId());

            values.put("title", item.getName());
            values.put("number", item.getImageIndex());
            values.put("reverse", item.isEnabled());
            values.put("type", item.getType());

            //Create & manage the card profile in the database
            result = (int) database.insert("card", null, values);

            // Primary fields become image rows, with the key stored as type and the value as
            // resource; loadCard later reads them back into the card with putField.
            Map<String, String> primaryFields = item.getPrimaryFields();
            for (String key : primaryFields.keySet()) {
                String val = primaryFields.get(key);

                ContentValues imageValues = new ContentValues();
                imageValues.put("card_id", result);
                imageValues.put("type", key);
                imageValues.put("resource", val);

                database.insert("image", null, imageValues);
            }

            // Secondary fields become meaning rows with type and text. Unless their type is
            // personal, forceUpgrade and onUpgrade delete them on the next rebuild.
            Map<String, String> secondaryFields = item.getSecondaryFields();
            for (String key : secondaryFields.keySet()) {
                String val = secondaryFields.get(key);

                ContentValues meaningValues = new ContentValues();
                meaningValues.put("card_id", result);
                meaningValues.put("type", key);
                meaningValues.put("text", val);

                database.insert("meaning", null, meaningValues);
            }

            //Create & manage the schema options attached to this card
            for (DeckInfo schema : item.getAllCards()) {
                ContentValues schemaOptionValues = new ContentValues();
                schemaOptionValues.put("card_id", result);
                schemaOptionValues.put("schema_option_id", schema.id);

                database.insert("schema_card", null, schemaOptionValues);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; result keeps whatever the card insert returned
            // before the failure.
            ViewUtils.logError(this, "addCard", e);
        }

        return result;
    }

    /**
     * Writes one deck row, taking _id from spreadKey and the other columns from the record fields
     * in the order listed. Returns the new row id, or -1 if the insert failed or threw.
     */
    public int addDeck(SQLiteDatabase database, SpreadRecord item) {
        int result = -1;
        try {

            ContentValues values = new ContentValues();
            values.put("_id", item.spreadKey);
            values.put("title", item.name);
            values.put("icon_resource", item.description);
            values.put("description", item.imageName);
            values.put("credits", item.category);
            values.put("credits_url", item.code);

            result = (int) database.insert("deck", null, values);
        } catch (Exception e) {
            ViewUtils.logError(this, "addDeck", e);
        }

        return result;
    }

    /**
     * Adds a card_of_day row for the given year and day without checking for an existing one.
     * Repeated calls for the same date add more rows, and getCardOfDay uses whichever row its
     * query returns first.
     */
    public int setCardOfDay(Card cardOfDay, int year, int day) {
        int result = -1;
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("card_id", cardOfDay.getCardId());
            values.put("year", year);
            values.put("day", day);
            // Written here and read back in getCardOfDay, where any value above zero means
            // flagged.
            values.put("reverse", cardOfDay.isFlagged());

            result = (int) db.insert("card_of_day", null, values);
        } catch (Exception e) {
            ViewUtils.logError(this, "setCardOfDay", e);
        }

        return result;

    }

    /**
     * Stores one plugin row under the given _id. Returns the insert's row id, or -1 when the
     * insert fails or an exception is logged.
     */
    public long addPlugin(SQLiteDatabase database, Plugin item) {
        long result = -1;
        try {

            ContentValues values = new ContentValues();
            values.put("_id", item.id);
            values.put("type", item.type);
            values.put("title", item.title);
            values.put("icon_resource", item.iconResource);
            values.put("package_name", item.packageName);
            values.put("deck_id", item.deckId);
            values.put("description", item.description);
            values.put("credits", item.credits);
            values.put("description", item.fullDescription);

            result = (int) database.insert("plugin", null, values);
        } catch (Exception e) {
            ViewUtils.logError(this, "addPlugin", e);
        }

        return result;
    }

    /**
     * Insert a deck schema and its schema options
     *
     * @param database SQLite DB object
     * @param option   Deck to insert
     * @return ID of the inserted deck
     */
    public long addSchema(SQLiteDatabase database, Deck option) {
        // Opens the writable database when none is passed in.
        long result = -1;
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        try {

            ContentValues values = new ContentValues();
            // pro and purchased use the three-state encoding, so getProSchemas can match pro=1 for
            // premium decks and purchased 1 or 2.
            values.put("pro", booleanToInt(option.premium));
            values.put("sku", option.name);
            values.put("price", option.displayName);
            values.put("purchased", booleanToInt(option.isUnlocked()));
            values.put("title", option.description);
            values.put("subtitle", option.subtitle);
            values.put("mode", option.displayMode);
            values.put("scale", option.sortIndex);
            values.put("textSize", option.position);
            // icons is written as plain 1 or 0, not through booleanToInt, so it never holds the
            // null code.
            values.put("icons", option.visible ? 1 : 0);
            values.put("ref", option.count);
            values.put("visible", option.active);
            values.put("resource", option.drawableName);
            values.put("activity", option.type);
            values.put("description", option.group);
            values.put("ad_text", option.backName);
            values.put("ad_resource", option.shortName);
            values.put("ad_url", option.longName);
            values.put("intent_text", option.url);
            values.put("intent_version", option.level);
            values.put("root_intent", option.badge);
            values.put("intent", option.color);
            values.put("intent_test", option.tag);

            // The schema row goes in first because each option row needs its row id as schema_id.
            result = (int) database.insert("schema", null, values);

            // Each option from getCards becomes one schema_option row; getSchemaOptions reads them
            // back in _id order, which is this insertion order.
            for (DeckInfo schemaOption : option.getCards()) {
                ContentValues schemaOptionValues = new ContentValues();
                schemaOptionValues.put("schema_id", result);
                schemaOptionValues.put("title", schemaOption.title);
                schemaOptionValues.put("subtitle", schemaOption.subtitle);
                schemaOptionValues.put("resource", schemaOption.resource);
                schemaOptionValues.put("fullResource", schemaOption.fullResource);
                schemaOptionValues.put("wikipedia", schemaOption.wikipedia);
                schemaOptionValues.put("ad_url", schemaOption.adUrl);
                schemaOptionValues.put("description", schemaOption.description);

                database.insert("schema_option", null, schemaOptionValues);
            }

            // The new id is written back to the deck; updateDeck later uses deckId to find this
            // row.
            option.deckId = result;
        } catch (Exception e) {
            ViewUtils.logError(this, "addSchema", e);
        }

        return result;
    }

    public long addSpread(SQLiteDatabase database, Spread item) {
        long result = -1;
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        try {
            Resources res = context.getResources();

            //Create & manage the spread record itself
            ContentValues values = new ContentValues();
            // A positive id is kept as the row id. Zero or a negative id leaves _id out, so SQLite
            // assigns the next free one.
            if (item.id > 0) {
                values.put("_id", item.id);
            }
            values.put("orderfield", item.order);
            // pro comes from reverseAllowed through booleanToInt. getSpreads with activated
            // matches pro=2, so it picks spreads whose reverseAllowed is false.
            values.put("pro", booleanToInt(item.reverseAllowed));
            values.put("package", item.collectionId);
            values.put("sku", item.sku);
            values.put("price", item.price);
            values.put("purchased", booleanToInt(item.isUnlocked()));
            values.put("premium_text", item.premiumText);
            values.put("visible", item.visible ? 1 : 0);
            values.put("timestamp", item.timestamp);
            values.put("title", item.title);
            values.put("share_title", item.shareTitle);
            values.put("subtitle", item.subtitle);
            values.put("icon_resource", item.iconResId);
            values.put("resource", item.resource);
            values.put("background", item.background);
            values.put("card_size", item.cardSize);
            values.put("show_labels", item.showLabels);
            values.put("initial_text", item.initialText);
            values.put("in_spread_text", item.inSpreadText);
            values.put("popup_text", item.popupText);
            // The three override flags keep their null state, so a spread can leave reverse,
            // majors-only or blank undecided (stored as 0) rather than false (stored as 2).
            values.put("use_reverse", booleanToInt(item.reverseOverride));
            values.put("use_majors_only", booleanToInt(item.majorsOverride));
            values.put("use_blank", booleanToInt(item.blankOverride));

            // The spread row is inserted before its slots, because each slot needs the spread's
            // row id as spread_id.
            result = (int) database.insert("spread", null, values);

            // Slot positions are numbered from 1 here, while addReading numbers saved reading
            // cards from 0.
            int position = 1;
            for (SpreadSlot slot : item.loadSlots()) {
                ContentValues slotValues = new ContentValues();
                slotValues.put("spread_id", result);
                // Coordinates are stored in dp so they do not depend on this device's screen
                // density; getSpreadCards converts them back to px when loading.
                slotValues.put("x", ViewUtils.pxToDp(res, slot.x));
                slotValues.put("y", ViewUtils.pxToDp(res, slot.y));
                slotValues.put("rotation", slot.rotation);
                slotValues.put("position", position);
                slotValues.put("position_title", slot.positionName);
                slotValues.put("subtitle", slot.subtitle);
                slotValues.put("description", slot.titleOverride);
                slotValues.put("calculate", slot.linkSource);
                slotValues.put("vars", slot.icon);

                database.insert("spread_card", null, slotValues);
                position++;
            }

            // Written back so the caller and the package cascade see the stored id.
            item.id = result;
        } catch (Exception e) {
            ViewUtils.logError(this, "addSpread", e);
        }

        return result;
    }

    public long addSpreadArtist(SQLiteDatabase database, Collection2 item) {
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        try {

            ContentValues values = new ContentValues();
            // A positive id is kept as the row id; otherwise SQLite assigns one.
            if (item.id > 0) {
                values.put("_id", item.id);
            }
            values.put("orderfield", item.order);
            values.put("name", item.name);
            values.put("resource", item.resource);
            values.put("subtitle", item.subtitle);
            values.put("description", item.description);
            values.put("website", item.website);

            // The artist id must be set before the loop, because each package copies it into
            // artistId before its own insert.
            item.id = (int) database.insert("spread_artist", null, values);

            for (Product spreadPackage : item.getDecks()) {
                spreadPackage.artistId = item.id;
                // addSpreadPackage has no catch of its own, so an exception there ends this loop,
                // is logged below, and any later packages are not inserted.
                addSpreadPackage(database, spreadPackage);
            }
        } catch (Exception e) {
            ViewUtils.logError(this, "addSpreadArtist", e);
        }

        // Returns the id set by the insert, which is -1 if the insert failed.
        return item.id;
    }

    /**
     * Has no try block, so exceptions reach the caller; addSpreadArtist catches them.
     */
    public long addSpreadPackage(SQLiteDatabase database, Product item) {
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // A positive productId is kept as the row id; otherwise SQLite assigns one.
        if (item.productId > 0) {
            values.put("_id", item.productId);
        }
        values.put("pro", booleanToInt(item.premium));
        values.put("artist", item.artistId);
        values.put("orderfield", item.order);
        values.put("title", item.title);
        values.put("resource", item.resource);
        values.put("subtitle", item.subtitle);
        values.put("description", item.description);
        values.put("sku", item.sku);
        values.put("price", item.price);
        values.put("purchased", booleanToInt(item.purchased));

        // The stored row id becomes productId before the loop, because each spread copies it into
        // collectionId, which addSpread writes to the package column.
        item.productId = database.insert("spread_package", null, values);

        // Each child spread is inserted with the package's id; getSpreadsInPackage later selects
        // spreads by that package column.
        for (Spread spread : item.getSpreads()) {
            spread.collectionId = item.productId;
            addSpread(database, spread);
        }

        return item.productId;
    }

    /**
     * Insert a new spread rule record into the database
     *
     * @param database DB to use
     * @param rule     Rule to insert
     * @return ID of updated record
     */
    public long addSpreadRule(SQLiteDatabase database, SchemaOption rule) {
        // Opens the writable database when none is passed in.
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }

        long result = -1;
        try {

            ContentValues values = new ContentValues();
            // A positive id is kept as the row id; otherwise SQLite assigns one.
            if (rule.id > 0) {
                values.put("_id", rule.id);
            }
            values.put("schema_option_id", rule.schemaOptionId);
            values.put("title", rule.title);
            values.put("text", rule.text);
            values.put("resource", rule.resource);
            values.put("matcher", rule.matcherName);
            values.put("percent", rule.percent);

            values.put("g_small", rule.smallGroupSize);
            values.put("g_medium", rule.mediumGroupSize);
            values.put("g_large", rule.largeGroupSize);
            values.put("min_cards", rule.minCards);
            values.put("link_word", rule.linkWord);

            // The rule's id is overwritten with the stored row id, or -1 if the insert failed.
            result = (int) database.insert("spread_rule", null, values);
            rule.id = result;
        } catch (Exception e) {
            ViewUtils.logError(this, "addSpreadRule", e);
        }

        return result;
    }

    /**
     * Opens the writable database when none is passed in.
     */
    public long addTheme(SQLiteDatabase database, Theme item) {
        long result = -1;
        if (database == null) {
            database = TarotRegistry.openWritableDatabase();
        }
        try {
            ContentValues values = new ContentValues();
            // _id is always taken from themeId, so the theme keeps its given id even when that id
            // is zero.
            values.put("_id", item.themeId);
            // pro comes from the dirty flag through booleanToInt; getThemes with a database
            // matches pro=1, which is dirty true.
            values.put("pro", booleanToInt(item.dirty));
            values.put("sku", item.sku);
            values.put("price", item.price);
            values.put("purchased", booleanToInt(item.isPurchased()));
            values.put("title", item.title);
            values.put("subtitle", item.subtitle);
            values.put("type", item.backgroundType);
            values.put("api", item.api);
            values.put("resource", item.resource);
            values.put("resource", item.resource);
            values.put("background", item.backgroundName);
            values.put("font", item.fontName);

            result = (int) database.insert("theme", null, values);

            // Override keys may be null, in which case no variable rows are written; otherwise
            // each key and its getOverride value become one theme_variable row.
            Set<String> objects = item.getOverrideKeys();
            if (objects != null) {
                for (String key : objects) {
                    ContentValues themeValues = new ContentValues();
                    themeValues.put("theme_id", result);
                    themeValues.put("name", key);
                    themeValues.put("value", item.getOverride(key));

                    database.insert("theme_variable", null, themeValues);
                }
            }

            // Settings may be null too; each setting's description is stored in the options
            // column, which getThemeSettings reads back as params.
            Collection<Setting> s = item.getSettings();
            if (s != null) {
                for (Setting setting : s) {
                    ContentValues settingValues = new ContentValues();
                    settingValues.put("theme_id", result);
                    settingValues.put("name", setting.name);
                    settingValues.put("options", setting.description);
                    settingValues.put("default_value", setting.defaultValue);

                    database.insert("theme_setting", null, settingValues);
                }
            }
        } catch (Exception e) {
            ViewUtils.logError(this, "addTheme", e);
        }

        return result;
    }

    /**
     * Gets the card with the given database ID, including its images
     *
     * @param _id Database ID
     * @return the matching Card or null if no card exists
     */
    public Card getCard(int _id) {
        // Stays null when no card row has this id.
        Card card = null;

        //Get the basic card info
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // Looks up by primary key, so at most one row matches.
        Cursor c = db.query(true, "card", null, "_id=?",
                new String[]{String.valueOf(_id)}, null, null, null, null);

        //It's possible for the card to not even exist
        if (c.moveToNext()) {
            // loadCard also queries the image table and sets the card's state to MODE_SECOND;
            // meanings and deck options are only loaded later by loadCardDetails.
            card = loadCard(_id, c.getString(c.getColumnIndex("title")), c.getInt(c.getColumnIndex("number")),
                    c.getInt(c.getColumnIndex("type")));
            // enabled is true only when reverse is exactly 1.
            card.enabled = c.getInt(c.getColumnIndex("reverse")) == 1;
        }
        c.close();

        return card;
    }

    /**
     * Gets the card of the day stored for the given year and day of year
     *
     * @param year Year of the reading
     * @param day  Day of the year
     * @return the card, or null if none is stored
     */
    public Card getCardOfDay(int year, int day) {
        // Stays null when no card of the day is stored for the date.
        Card result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        Cursor c = db.query(true, "card_of_day",
                null, "year=? AND day=?", new String[]{String.valueOf(year),
                        String.valueOf(day)}, null, null, null, null);

        // If several rows were stored for the same date, only the first one the query returns is
        // used.
        if (c.moveToNext()) {
            int iCardId = c.getColumnIndex("card_id");
            int iCardReverse = c.getColumnIndex("reverse");

            // Loads the full card with its images through getCard.
            result = getCard(c.getInt(iCardId));
            // Any positive reverse value marks the card flagged.
            result.setFlagged(c.getInt(iCardReverse) > 0);
        }
        c.close();

        return result;
    }

    public DeckInfo getSchemaOption(String deckTitle, String schemaTitle) {
        DeckInfo option = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // Joins each option to its deck, then matches both the deck's title and the option's title
        // against the arguments.
        Cursor c = db.rawQuery("SELECT * FROM schema s, schema_option so WHERE s._id=so.schema_id AND s.title = ? AND so.title=?",
                new String[]{deckTitle, schemaTitle});

        // Only the first matching option is returned; with no match the result is null.
        if (c.moveToNext()) {
            option = new DeckInfo();

            option.id = c.getLong(c.getColumnIndex("_id"));
            option.productId = c.getLong(c.getColumnIndex("schema_id"));
            option.title = c.getString(c.getColumnIndex("title"));
            option.subtitle = c.getString(c.getColumnIndex("subtitle"));
            option.wikipedia = c.getString(c.getColumnIndex("wikipedia"));
            option.resource = c.getString(c.getColumnIndex("resource"));
            option.fullResource = c.getString(c.getColumnIndex("fullResource"));
            option.description = c.getString(c.getColumnIndex("description"));
        }
        c.close();

        return option;
    }

    /**
     * Loads a spread by its database ID
     *
     * @param id Database ID of the spread
     * @return the spread, or null if none found
     */
    public Spread getSpread(long id) {
        Spread result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // The cast relies on SpreadCursor.FACTORY, which makes the database build a SpreadCursor
        // for this query.
        SpreadCursor cursor = (SpreadCursor) db.queryWithFactory(SpreadCursor.FACTORY, true, "spread",
                null, "_id=?", new String[]{String.valueOf(id)},
                null, null, null, null);

        if (cursor.moveToNext()) {
            // No package object is passed in, unlike getSpreadsInPackage.
            result = cursor.readSpread(null);
        }
        cursor.close();

        return result;
    }

    /**
     * Opens the readable database when none is passed in.
     */
    public Product getSpreadPackage(SQLiteDatabase database, long id, boolean loadSpreads) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        Product result = null;
        try {
            ProductCursor2 cursor = (ProductCursor2) database.queryWithFactory(ProductCursor2.factory, true, "spread_package",
                    null, "_id=?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor.moveToNext()) {
                // loadSpreads is passed straight to buildProduct; getSpreadPackages always passes
                // true.
                result = cursor.buildProduct(null, loadSpreads);
            }

            cursor.close();
        } catch (Exception e) {
            // Exceptions are logged and the method returns null, the same result as an unknown id.
            ViewUtils.logError(this, "getSpreadPackage", e);
        }

        return result;
    }

    /**
     * Gets all saved spreads of a particular type
     *
     * @param spreadId  Spread ID to match
     * @param startTime Earliest possible time
     * @param endTime   Latest possible time
     * @return matching saved spreads, newest first
     */
    public List<SavedReading> getSavedSpreads(int spreadId, long startTime, long endTime) {
        List<SavedReading> spreads = new ArrayList<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // Both time bounds are exclusive, so a reading stamped exactly at startTime or endTime is
        // left out.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, "spread_id=? AND timestamp>? AND timestamp<?",
                new String[]{String.valueOf(spreadId), String.valueOf(startTime), String.valueOf(endTime)}, null, null,
                "timestamp DESC", null);

        while (cursor.moveToNext()) {
            spreads.add(cursor.getReading());
        }
        cursor.close();

        return spreads;
    }

    /**
     * allowCache takes cards from the registry's card manager instead of loading them from the
     * database; a card missing from the cache is skipped with a warning.
     */
    public List<Card> getSavedSpreadCards(long id, boolean allowCache) {
        List<Card> results = new ArrayList<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        Cursor c = db.query(true, "saved_spread_card", null, "saved_spread_id=?",
                new String[]{String.valueOf(id)}, null, null, "position", null);

        //Load the individual cards and fill in this spread
        int pos = 0;
        while (c.moveToNext()) {
            int cardId = c.getInt(c.getColumnIndex("card_id"));

            Card nextCard;
            if (allowCache) {
                nextCard = TarotRegistry.cardManager.getCard(cardId);
                if (nextCard == null) {
                    ViewUtils.logWarning(this, "getSavedSpreadCards", "could not find card in cache: " + cardId);
                    continue;
                }
            } else {
                nextCard = getCard(cardId);
            }

            // Every returned card is marked and takes its reverse flag and position text from its
            // saved row.
            nextCard.setMarked(true);
            nextCard.setFlagged(c.getInt(c.getColumnIndex("reverse")) == 1);
            nextCard.setPosition(pos, c.getString(c.getColumnIndex("position_text")));

            results.add(nextCard);
            pos++;
        }
        c.close();

        return results;
    }

    public List<Deck> getProSchemas(SQLiteDatabase database, boolean activated) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }
        List<Deck> results = new ArrayList<>();

        // The purchased codes follow booleanToInt. activated true asks for 1 (purchased) and false
        // asks for 2 (explicitly not purchased), so rows holding 0 match neither call.
        int status = activated ? 1 : 2;
        ProductCursor c = (ProductCursor) database.queryWithFactory(ProductCursor.FACTORY, true, "schema", null,
                "visible=? AND pro=? AND purchased=?",
                new String[]{String.valueOf(1),
                        String.valueOf(1), String.valueOf(status)}, null, null, "_id", null);

        while (c.moveToNext()) {
            results.add(c.readProduct());
        }
        c.close();
        return results;
    }

    /**
     * Gets the list of spread packages
     *
     * @param database  Database reference
     * @param premium   Only display packages with a sku if true, packages without one if false
     * @param activated With premium, additionally only display packages with a pro value of 2
     * @return all packages
     */
    public List<Product> getSpreadPackages(SQLiteDatabase database, boolean premium, boolean activated) {
        List<Product> packages = new ArrayList<>();

        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        // Filter to only return packages which are premium items, if necessary
        String query;
        String[] args = null;

        // Example: premium and activated give "sku IS NOT NULL AND pro=?" bound to "2". premium
        // without activated gives "sku IS NOT NULL" with no args. premium false ignores activated
        // and gives "sku IS NULL".
        if (premium) {
            query = "sku IS NOT NULL";
            if (activated) {
                query += " AND pro=?";
                args = new String[]{String.valueOf(2)};
            }
        } else {
            query = "sku IS NULL";
        }

        // Rows come back in orderfield order, and each package is built with its spreads loaded.
        ProductCursor2 cursor = (ProductCursor2) database.queryWithFactory(ProductCursor2.factory, true, "spread_package",
                null, query, args,
                null, null, "orderfield", null);

        while (cursor.moveToNext()) {
            packages.add(cursor.buildProduct(null, true));
        }
        cursor.close();

        return packages;
    }

    public List<Product> getArtistSpreadPackages(SQLiteDatabase database, Collection2 artist) {
        List<Product> packages = new ArrayList<>();

        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        try {
            // A null artist queries artist id -1, and the null artist is still passed to
            // buildProduct for each row.
            String artistId = artist == null ? "-1" : String.valueOf(artist.id);
            ProductCursor2 cursor = (ProductCursor2) database.queryWithFactory(ProductCursor2.factory, true, "spread_package",
                    null, "artist=?", new String[]{artistId}, null, null, "orderfield", null);

            while (cursor.moveToNext()) {
                packages.add(cursor.buildProduct(artist, true));
            }
            cursor.close();
        } catch (Exception e) {
            // Exceptions are logged, and whatever packages were read before the failure are
            // returned.
            ViewUtils.logError(this, "getSpreadPackages", e);
        }

        return packages;
    }

    /**
     * Loads the card positions of a spread
     *
     * @param spread Spread to load positions for
     * @return positions ordered by position number
     */
    public List<SpreadSlot> getSpreadCards(Spread spread) {
        Resources res = context.getResources();

        List<SpreadSlot> results = new ArrayList<>();

        // Rows come back ordered by position, which addSpread numbers from 1.
        Cursor c = TarotRegistry.openReadableDatabase().query(true, "spread_card", null, "spread_id=?",
                new String[]{String.valueOf(spread.id)}, null, null, "position", null);

        while (c.moveToNext()) {
            SpreadSlot slot = new SpreadSlot(spread);
            slot.id = c.getLong(c.getColumnIndex("_id"));
            slot.position = c.getInt(c.getColumnIndex("position"));
            slot.positionName = c.getString(c.getColumnIndex("position_title"));
            slot.subtitle = c.getString(c.getColumnIndex("subtitle"));
            slot.titleOverride = c.getString(c.getColumnIndex("description"));
            // Stored dp values are converted back to px for this device's density, the reverse of
            // addSpread.
            slot.x = ViewUtils.dpToPx(res, c.getInt(c.getColumnIndex("x")));
            slot.y = ViewUtils.dpToPx(res, c.getInt(c.getColumnIndex("y")));
            slot.rotation = c.getInt(c.getColumnIndex("rotation"));
            slot.linkSource = c.getString(c.getColumnIndex("calculate"));
            slot.icon = c.getString(c.getColumnIndex("vars"));

            results.add(slot);
        }
        c.close();

        return results;
    }

    /**
     * Gets the visible decks
     *
     * @param includeLocked Also include premium decks that are not available
     * @return List of visible decks
     */
    public List<Deck> getVisibleSchemas(boolean includeLocked) {
        List<Deck> results = new ArrayList<>();

        ProductCursor c = getVisibleSchemaCursor();
        while (c.moveToNext()) {
            Deck dec = c.readProduct();
            //Only show unlocked premium decks if necessary
            if (includeLocked || (!dec.premium || dec.isAvailable())) {
                results.add(c.readProduct());
            }
        }
        // Closes the cursor that getVisibleSchemaCursor handed over.
        c.close();

        return results;
    }

    public Map<String, Setting> getThemeSettings(Theme theme) {
        Map<String, Setting> results = new HashMap<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        Cursor c = db.query(true, "theme_setting", null, "theme_id=?",
                new String[]{String.valueOf(theme.themeId)}, null, null, null, null
        );

        while (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("_id"));
            String name = c.getString(c.getColumnIndex("name"));
            String params = c.getString(c.getColumnIndex("options"));
            String defValue = c.getString(c.getColumnIndex("default_value"));

            // Each row becomes a Setting through the registry's readingFactory, which gets the row
            // id, the theme, the name, the stored options and the default value.
            Setting theSetting = TarotRegistry.readingFactory.createReading(id, theme, name, params, defValue);
            // Keyed by name, so if two rows share a name, the one read later replaces the earlier
            // one.
            results.put(name, theSetting);
        }
        c.close();

        return results;
    }

    // *** Advanced statistics

    /**
     * Fills the statistics with the saved readings and the cards drawn in them
     *
     * @param stats Statistics holding the filter and receiving the results
     */
    public void tallyReport(SearchFilter stats) {
        // Refreshes the date range first so that startDate and endDate match the current period
        // before they are bound below.
        stats.updateDateRange();

        List<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // Spread id 2 holds the daily readings
        if (stats.analyzeType == 1) {
            // analyzeType 1 keeps only daily readings, 2 excludes them, and any other value adds
            // no spread filter.
            selection.append("spread_id=?");
            args.add("2");
        } else if (stats.analyzeType == 2) {
            selection.append("spread_id!=?");
            args.add("2");
        }
        // Period 6 applies no time range
        if (stats.period != 6) {
            // AND is added only when a spread filter is already present. With no spread filter and
            // period 6, the selection stays empty and every saved reading is read.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // Example: analyzeType 1 with a period other than 6 gives "spread_id=? AND timestamp>?
            // AND timestamp<?" with args ["2", startDate, endDate]; both bounds are exclusive.
            selection.append("timestamp>? AND timestamp<?");
            args.add(String.valueOf(stats.startDate));
            args.add(String.valueOf(stats.endDate));
        }
        // An empty list becomes null because no placeholders are left to bind.
        String[] selectionArgs = !args.isEmpty() ? args.toArray(new String[args.size()]) : null;

        List<SavedReading> readings = new ArrayList<>();
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, selection.toString(), selectionArgs, null, null, null, null);
        while (cursor.moveToNext()) {
            readings.add(cursor.getReading());
        }
        cursor.close();

        // cardMatches is replaced only when readings exist; with none, the counters and any
        // earlier map are left as they were.
        if (!readings.isEmpty()) {
            stats.cardMatches = new HashMap<>();
            for (SavedReading reading : readings) {
                // Readings whose spread id is not 2 count as personal.
                if (reading.getSpread().id != 2L) {
                    stats.personalCount++;
                }
                // Cards are loaded for each reading before counting. Each reading adds all its
                // cards to matchCount, so two readings of three cards add 6.
                reading.loadCards();
                List<Card> cards = reading.getSpread().getCards();
                stats.matchCount += cards.size();
                for (Card card : cards) {
                    // Cards serve as HashMap keys, so Card's equals and hashCode decide which
                    // draws share one CardMatch.
                    CardMatch stat = stats.cardMatches.get(card);
                    if (stat == null) {
                        stat = new CardMatch(card);
                        stats.cardMatches.put(card, stat);
                    }
                    stat.addReading(reading);
                }
            }
        }
    }

    /**
     * Gets the pro themes with the given purchase state
     *
     * @return matching themes
     */
    public List<Theme> getThemes(SQLiteDatabase database, boolean activated) {
        List<Theme> results = new ArrayList<>();

        // Opens the readable database when none is passed in.
        if (database == null)
            database = TarotRegistry.openReadableDatabase();

        // pro=1 means the theme was stored with dirty true. activated asks for purchased 1,
        // otherwise 2, and rows holding 0 match neither call.
        int status = activated ? 1 : 2;
        ThemeCursor c = (ThemeCursor) database.queryWithFactory(ThemeCursor.factory, true, "theme", null,
                "pro=? AND purchased=?",
                new String[]{String.valueOf(1), String.valueOf(status)}, null, null, "_id", null);

        while (c.moveToNext()) {
            results.add(c.buildTheme());
        }

        c.close();

        return results;
    }

    public List<Spread> getSpreads(SQLiteDatabase database, boolean premium, boolean activated) {
        List<Spread> results = new ArrayList<>();

        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        // Every branch keeps the visible placeholder first. premium with activated binds
        // ["1","2"]; every other case binds just ["1"].
        String query = "visible=? AND ";
        String[] args = null;

        // Filter to only return spreads which are premium items, if necessary
        if (premium) {
            query += "sku IS NOT NULL";
            if (activated) {
                query += " AND pro=?";
                args = new String[]{String.valueOf(1), String.valueOf(2)};
            }
        } else {
            query += "sku IS NULL";
        }
        if (args == null)
            args = new String[]{String.valueOf(1)};

        SpreadCursor cursor = (SpreadCursor) database.queryWithFactory(SpreadCursor.FACTORY, true, "spread", null,
                query, args,
                null, null, "orderfield", null);

        while (cursor.moveToNext()) {
            results.add(cursor.readSpread(null));
        }
        cursor.close();

        return results;
    }

    public List<Spread> getFavouriteSpreads(SQLiteDatabase database) {
        List<Spread> results = new ArrayList<>();

        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        // Joins spreads to their favourite rows through the shared _id, keeps visible spreads and
        // orders them by the favourite's orderfield. A hidden spread stays a favourite but is not
        // listed.
        SpreadCursor cursor = (SpreadCursor) database.rawQueryWithFactory(SpreadCursor.FACTORY,
                "SELECT DISTINCT * FROM spread s, spread_favourite sf WHERE s._id=sf._id AND s.visible = ? ORDER BY sf.orderfield",
                new String[]{"1"}, null);

        while (cursor.moveToNext()) {
            results.add(cursor.readSpread(null));
        }
        cursor.close();

        return results;
    }

    /**
     * Load card meanings and deck options from the database if not yet loaded
     *
     * @param c Card to check and load from DB
     */
    public void loadCardDetails(SQLiteDatabase database, Card c) {
        // Locks on the card itself so that two threads cannot both load its details and add each
        // meaning and option twice.
        synchronized (c) {
            // MODE_THIRD marks a card whose meanings and options are already loaded; cards built
            // by loadCard start in MODE_SECOND.
            if (c.state != Card.MODE_THIRD) {
                if (database == null)
                    database = TarotRegistry.openReadableDatabase();

                // State is set before the queries, so any later call sees the card as loaded and
                // returns at once.
                c.state = Card.MODE_THIRD;

                Cursor cursor = database.query(true, "meaning", null, "card_id=?",
                        new String[]{String.valueOf(c.cardId)}, null, null, null, null);

                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("type");
                    int data = cursor.getColumnIndex("text");

                    // Each meaning row, personal or not, is added with its type as the key.
                    c.putExtra(cursor.getString(index), cursor.getString(data));
                }
                cursor.close();

                //Load the current schemaOptions from the database
                cursor = database.rawQuery("SELECT * FROM schema_card sc, schema_option so WHERE sc.schema_option_id=so._id AND sc.card_id = ? ORDER BY sc._ID",
                        new String[]{String.valueOf(c.cardId)});

                // Options are added in schema_card _id order, the order in which addCard inserted
                // the links. The option id comes from the link row and the deck id from
                // schema_option.schema_id.
                while (cursor.moveToNext()) {
                    int optionColumn = cursor.getColumnIndex("schema_option_id");
                    int collectionColumn = cursor.getColumnIndex("schema_id");

                    DeckInfo option = new DeckInfo();
                    option.id = cursor.getLong(optionColumn);
                    option.productId = cursor.getLong(collectionColumn);
                    option.title = cursor.getString(cursor.getColumnIndex("title"));
                    option.subtitle = cursor.getString(cursor.getColumnIndex("subtitle"));
                    option.resource = cursor.getString(cursor.getColumnIndex("resource"));
                    option.fullResource = cursor.getString(cursor.getColumnIndex("fullResource"));
                    option.description = cursor.getString(cursor.getColumnIndex("description"));

                    c.addCard(option);
                }
                cursor.close();
            }
        }
    }

    /**
     * Delete a single saved spread based on the ID
     *
     * @param recordId ID of the saved spread
     * @return true if exactly one saved spread was deleted
     */
    public boolean deleteReading(long recordId) {
        boolean result;
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        try {

            // Card rows are deleted before the reading row they belong to.
            db.delete("saved_spread_card", "saved_spread_id=?",
                    new String[]{String.valueOf(recordId)});

            int count = db.delete("saved_spread", "_id=?",
                    new String[]{String.valueOf(recordId)});
            // True only when exactly one saved_spread row was removed; a missing id gives false.
            result = count == 1;
        } catch (Exception e) {
            ViewUtils.logError(this, "deleteSavedSpread", e);
            // An exception returns false right away, so no delete event is tracked.
            return false;
        }

        // Tracking runs in its own try, so a tracking failure does not change the returned result.
        try {
            TarotRegistry.eventTracker.trackEvent("Database", "Reading", "Delete");
        } catch (Exception e) {
            ViewUtils.logError(this, "deleteSavedSpread", e);
        }

        return result;
    }

    /**
     * Determine whether the spread is a favourite spread
     *
     * @param database DB reference to use
     * @param _id      Spread ID
     * @return true if present, false otherwise
     */
    public boolean isFavorite(SQLiteDatabase database, long _id) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }
        Cursor cursor = database.rawQuery("SELECT _id FROM spread_favourite WHERE _id= ?",
                new String[]{String.valueOf(_id)}
        );

        // True when at least one favourite row has this spread id.
        boolean result = cursor.moveToNext();

        cursor.close();

        return result;
    }

    public boolean updateDeck(SQLiteDatabase db, Deck schema) {
        boolean result = true;
        if (db == null) {
            db = TarotRegistry.openWritableDatabase();
        }
        try {
            // Only price and purchased are rewritten, and the row is found by deckId as set by
            // addSchema.
            ContentValues values = new ContentValues();
            values.put("price", schema.displayName);
            values.put("purchased", booleanToInt(schema.isUnlocked()));
            db.update("schema", values, "_id=?",
                    new String[]{String.valueOf(schema.deckId)});
        } catch (Exception e) {
            ViewUtils.logError(this, "updateSchemaPrice", e);
            result = false;
        }

        // Returns true even when no row matched, because only an exception sets false.
        return result;
    }

    public boolean updateSpread(SQLiteDatabase db, Spread item) {
        boolean result = true;
        if (db == null) {
            db = TarotRegistry.openWritableDatabase();
        }
        try {
            context.getResources();

            ContentValues values = new ContentValues();
            // Only price and purchased change, in the spread row found by item.id; a missing row
            // still returns true.
            values.put("price", item.price);
            values.put("purchased", booleanToInt(item.isUnlocked()));

            db.update("spread", values, "_id=?",
                    new String[]{String.valueOf(item.id)});
        } catch (Exception e) {
            ViewUtils.logError(this, "updateSpreadPrice", e);
            result = false;
        }

        return result;
    }

    public boolean updateProduct(SQLiteDatabase db, Product item) {
        boolean result = true;
        if (db == null) {
            db = TarotRegistry.openWritableDatabase();
        }
        try {
            ContentValues values = new ContentValues();
            // Only price and purchased change, in the package row found by productId.
            values.put("price", item.price);
            values.put("purchased", booleanToInt(item.purchased));

            db.update("spread_package", values, "_id=?",
                    new String[]{String.valueOf(item.productId)});
        } catch (Exception e) {
            ViewUtils.logError(this, "updateSpreadPackge", e);
            result = false;
        }

        return result;
    }

    public boolean updateTheme(SQLiteDatabase db, Theme item) {
        boolean result = true;
        if (db == null) {
            db = TarotRegistry.openWritableDatabase();
        }
        try {
            ContentValues values = new ContentValues();
            // Only price and purchased change, in the theme row found by themeId.
            values.put("price", item.price);
            values.put("purchased", booleanToInt(item.isPurchased()));
            db.update("theme", values, "_id=?",
                    new String[]{String.valueOf(item.themeId)});
        } catch (Exception e) {
            ViewUtils.logError(this, "updateThemePrice", e);
            result = false;
        }

        return result;
    }

    public Collection2 loadArtist(SQLiteDatabase database, long id) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        Collection2 result = null;
        try {

            // Looks up by primary key; returns null if the id is unknown or an exception was
            // logged.
            CollectionCursor cursor = (CollectionCursor) database.queryWithFactory(CollectionCursor.FACTORY, true, "spread_artist",
                    null, "_id=?", new String[]{String.valueOf(id)}, null, null, null, null);

            if (cursor.moveToNext()) {
                result = cursor.readCollection();
            }

            cursor.close();
        } catch (Exception e) {
            ViewUtils.logError(this, "getSpreadArtist", e);
        }

        return result;
    }

    public List<Collection2> getSpreadArtists(SQLiteDatabase database) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        List<Collection2> results = new ArrayList<>();
        try {

            // Reads all artists, ordered by orderfield.
            CollectionCursor cursor = (CollectionCursor) database.queryWithFactory(CollectionCursor.FACTORY, true, "spread_artist",
                    null, null, null, null, null, "orderfield", null);

            while (cursor.moveToNext()) {
                results.add(cursor.readCollection());
            }

            cursor.close();
        } catch (Exception e) {
            ViewUtils.logError(this, "getSpreadArtists", e);
        }

        return results;
    }

    public List<Spread> getSpreadsInPackage(SQLiteDatabase db, Product spreadPackage) {
        List<Spread> results = new ArrayList<>();

        if (db == null)
            db = TarotRegistry.openReadableDatabase();

        // Only visible spreads whose package column equals the package's productId, as the
        // addSpreadPackage cascade wrote it.
        String selection = "visible=? AND package=?";
        String[] selectionArgs = new String[]{"1", String.valueOf(spreadPackage.productId)};

        SpreadCursor cursor = (SpreadCursor) db.queryWithFactory(SpreadCursor.FACTORY, true, "spread", null,
                selection, selectionArgs, null, null, "orderfield", null);

        while (cursor.moveToNext()) {
            // Each spread is read with its package object passed in, unlike getSpread.
            results.add(cursor.readSpread(spreadPackage));
        }
        cursor.close();

        return results;
    }

    /**
     * Removes all saved spreads except the daily saved spreads
     */
    public void deleteAllReadings() {
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        try {
            // Card and reading deletes share one transaction, so a failure leaves both tables as
            // they were.
            db.beginTransaction();


            // querySavedSpreads returns the readings whose spread_id is not 2, the same set that
            // the final delete removes, so each of those readings loses its cards first.
            SavedReadingCursor c = this.querySavedSpreads();

            // Delete each individual card first
            while (c.moveToNext()) {
                db.delete("saved_spread_card", "saved_spread_id=?",
                        new String[]{String.valueOf(c.getRowId())});
            }
            c.close();

            // Then delete the main records themselves
            db.delete("saved_spread", "spread_id!=?",
                    new String[]{String.valueOf(2)});

            // Marked successful only after both delete phases ran.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            ViewUtils.logError(this, "deleteAllSavedSpreads", e);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Removes all daily saved spreads and every card of the day
     */
    public void deleteAllDayCards() {
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        try {
            db.beginTransaction();

            // queryDayCards returns the readings with spread_id 2, the same set that the
            // saved_spread delete below removes.
            SavedReadingCursor c = this.queryDayCards();

            // Delete each individual card first
            while (c.moveToNext()) {
                db.delete("saved_spread_card", "saved_spread_id=?",
                        new String[]{String.valueOf(c.getRowId())});
            }
            c.close();

            db.delete("saved_spread", "spread_id=?",
                    new String[]{String.valueOf(2)});
            // Every card_of_day row is removed, whatever its date.
            db.delete("card_of_day", null, null);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            ViewUtils.logError(this, "deleteAllSavedDayCards", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the card of the day for the date of a saved reading, and the reading with its cards
     * <p/>
     * Never use this to delete non-daily records
     *
     * @param recordId ID of the saved reading
     * @return true if the saved reading was deleted
     */
    public boolean deleteCardOfDay(long recordId) {
        boolean result = false;

        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        try {

            // The reading is loaded only to learn its date; if it is missing, the method returns
            // false and deletes nothing.
            SavedReading reading = this.getSavedSpread(recordId);
            if (reading != null) {
                // Year and day of year come from the timestamp in the device's default time zone,
                // the same key shape getCardOfDay looks up, so the card of the day for that local
                // date is found.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reading.timestamp);

                int year = calendar.get(Calendar.YEAR);
                int day = calendar.get(Calendar.DAY_OF_YEAR);

                Cursor c = db.query(true, "card_of_day", null, "year=? AND day=?",
                        new String[]{String.valueOf(year), String.valueOf(day)}, null, null, null, null);
                // Only the first matching card_of_day row is deleted, even if more were stored for
                // that date.
                if (c.moveToNext()) {
                    db.delete("card_of_day", "_id=?",
                            new String[]{String.valueOf(c.getInt(c.getColumnIndex("_id")))});
                }
                c.close();

                // The reading's card rows are deleted before the reading itself.
                db.delete("saved_spread_card", "saved_spread_id=?",
                        new String[]{String.valueOf(recordId)});

                int count = db.delete("saved_spread", "_id=?",
                        new String[]{String.valueOf(recordId)});
                // True only when exactly one saved_spread row was removed.
                result = count == 1;
                TarotRegistry.eventTracker.trackEvent("Database", "Reading", "Delete");

            }

        } catch (Exception e) {
            ViewUtils.logError(this, "deleteCardOfDay", e);
        }

        return result;
    }

    public SavedReading getSavedSpread(long recordId) {
        SavedReading result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Looks up by primary key; null when no row matches.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true,
                "saved_spread", null, "_id=?", new String[]{String.valueOf(recordId)},
                null, null, null, null);

        if (cursor.moveToNext()) {
            result = cursor.getReading();
        }
        cursor.close();

        return result;
    }

    /**
     * Gets the cursor for all daily saved spread records, sorted from newest to oldest
     *
     * @return database cursor
     */
    public SavedReadingCursor queryDayCards() {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // The caller owns the returned cursor and must close it, as deleteAllDayCards does.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, "spread_id=?", new String[]{"2"},
                null, null, "timestamp DESC", null);

        return cursor;
    }

    /**
     * Get the saved reading by using the timestamp of the start date
     * <p/>
     * WARNING: Assumes that no two readings could conceivably have the exact same timestamp.
     */
    public SavedReading getSavedSpreadByTimestamp(long timestamp) {
        SavedReading result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Exact match on timestamp; if several readings share it, whichever the query returns
        // first is used.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true,
                "saved_spread", null, "timestamp=?",
                new String[]{String.valueOf(timestamp)}, null, null, null, null);

        if (cursor.moveToNext()) {
            result = cursor.getReading();
        }
        cursor.close();

        return result;
    }

    public Deck getSchema(long deckId) {
        Deck result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Looks up the schema row by primary key; null when the id is unknown.
        ProductCursor cursor = (ProductCursor) db.queryWithFactory(ProductCursor.FACTORY, true, "schema",
                null, "_id=?", new String[]{String.valueOf(deckId)},
                null, null, null, null);

        if (cursor.moveToNext()) {
            result = cursor.readProduct();
        }
        cursor.close();

        return result;
    }

    public List<SavedReading> getDailySavedSpreads() {
        List<SavedReading> results = new ArrayList<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Same filter and order as queryDayCards, but read fully into a list and closed here.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, "spread_id=?", new String[]{"2"},
                null, null, "timestamp DESC", null);

        while (cursor.moveToNext()) {
            results.add(cursor.getReading());
        }
        cursor.close();

        return results;
    }

    public SavedReadingCursor getSavedSpreadCursor() {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // All saved readings, daily ones included, newest first; the caller must close the cursor.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, null, null, null, null, "timestamp DESC", null);
        return cursor;
    }

    public List<DeckInfo> getSchemaOptions(long collectionId) {
        List<DeckInfo> results = new ArrayList<>();

        // Ordered by _id, which is the insertion order addSchema used.
        Cursor c = TarotRegistry.openReadableDatabase().query(true, "schema_option", null,
                "schema_id=?",
                new String[]{String.valueOf(collectionId)}, null, null, "_id", null);

        while (c.moveToNext()) {
            DeckInfo option = new DeckInfo();
            option.id = c.getLong(c.getColumnIndex("_id"));
            option.productId = c.getLong(c.getColumnIndex("schema_id"));
            option.title = c.getString(c.getColumnIndex("title"));
            option.subtitle = c.getString(c.getColumnIndex("subtitle"));
            option.wikipedia = c.getString(c.getColumnIndex("wikipedia"));
            // adUrl is read here as well, alongside the other option fields.
            option.adUrl = c.getString(c.getColumnIndex("ad_url"));
            option.resource = c.getString(c.getColumnIndex("resource"));
            option.fullResource = c.getString(c.getColumnIndex("fullResource"));
            option.description = c.getString(c.getColumnIndex("description"));

            results.add(option);
        }
        c.close();

        return results;
    }

    /**
     * Gets only saved spreads which are not daily spreads
     * Only used for deleting all but important spreads
     *
     * @return database cursor
     */
    public SavedReadingCursor querySavedSpreads() {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Newest first; the caller must close the cursor, as deleteAllReadings does.
        SavedReadingCursor cursor = (SavedReadingCursor) db.queryWithFactory(SavedReadingCursor.FACTORY, true, "saved_spread",
                null, "spread_id!=?", new String[]{"2"},
                null, null, "timestamp DESC", null);

        return cursor;
    }

    public DeckInfo getSchemaOptionById(long cardId) {
        DeckInfo deckInfo = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // The cardId argument is matched against schema_option._id.
        DeckInfoCursor cursor = (DeckInfoCursor) db.queryWithFactory(DeckInfoCursor.FACTORY, true, "schema_option",
                null, "_id=?", new String[]{String.valueOf(cardId)},
                null, null, null, null);

        if (cursor.moveToNext()) {
            deckInfo = cursor.readDeckInfo();
        }
        cursor.close();

        return deckInfo;
    }

    public ProductCursor getVisibleSchemaCursor() {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // The caller must close the cursor; getVisibleSchemas and getDecks both do.
        ProductCursor cursor = (ProductCursor) db.queryWithFactory(ProductCursor.FACTORY, true, "schema",
                null, "visible=?", new String[]{"1"},
                null, null, "_id", null);
        return cursor;
    }

    /**
     * Gets a single spread rule from database
     *
     * @param id Database ID of the spread rule
     * @return Spread Rule, or null if none found
     */
    public SchemaOption getSpreadRule(long id) {

        SchemaOption rule = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Looks up by primary key; null when no rule has this id.
        SchemaOptionCursor cursor = (SchemaOptionCursor) db.queryWithFactory(SchemaOptionCursor.factory, true, "spread_rule",
                null, "_id=?", new String[]{String.valueOf(id)},
                null, null, null, null);

        if (cursor.moveToNext()) {
            rule = cursor.buildSchemaOption();
        }
        cursor.close();

        return rule;
    }

    public Theme getTheme(long id) {
        Theme result = null;

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Looks up by primary key; null when no theme has this id.
        ThemeCursor cursor = (ThemeCursor) db.queryWithFactory(ThemeCursor.factory, true, "theme",
                null, "_id=?", new String[]{String.valueOf(id)}, null, null, null, null);

        if (cursor.moveToNext()) {
            result = cursor.buildTheme();
        }

        cursor.close();
        return result;
    }

    /**
     * Get the list of visible schemas
     *
     * @return visible decks ordered by ID
     */
    public List<Deck> getDecks() {
        List<Deck> results = new ArrayList<>();

        // Unlike getVisibleSchemas, no lock filtering is applied, so every visible deck is
        // returned.
        ProductCursor c = getVisibleSchemaCursor();
        while (c.moveToNext()) {
            results.add(c.readProduct());
        }
        c.close();

        return results;
    }

    /**
     * Gets all spread rules, ordered by ID
     *
     * @return List of spread rules
     */
    public synchronized List<SchemaOption> getSpreadRules() {
        // Synchronized on this helper, so two of these reads cannot run at the same time.
        List<SchemaOption> rules = new ArrayList<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        SchemaOptionCursor cursor = (SchemaOptionCursor) db.queryWithFactory(SchemaOptionCursor.factory, true,
                "spread_rule", null, null,
                null, null, null, "_id", null);

        while (cursor.moveToNext()) {
            rules.add(cursor.buildSchemaOption());
        }
        cursor.close();

        return rules;
    }

    /**
     * Gets the list of theme variables from the database
     *
     * @param id ID of theme
     * @return List of variable changes to make in themes
     */
    public Map<String, String> getThemeVariables(long id) {
        Map<String, String> results = new HashMap<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        Cursor c = db.query(true, "theme_variable", null, "theme_id=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        while (c.moveToNext()) {
            int nameColumn = c.getColumnIndex("name");
            int valueColumn = c.getColumnIndex("value");

            // Later rows with the same name overwrite earlier ones in the map.
            results.put(c.getString(nameColumn), c.getString(valueColumn));
        }

        c.close();

        return results;
    }

    /**
     * Gets the ID of the last theme that has the given variable value
     *
     * @return theme ID, or -1 if none found
     */
    public long getThemeId(String name, String value) {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        Cursor c = db.query(true, "theme_variable", null, "name=? AND value=?",
                new String[]{name, value}, null, null, null, null);

        long result = -1;
        // The loop keeps overwriting result, so the theme id from the last row in query order
        // wins; with no rows it stays -1.
        while (c.moveToNext()) {
            result = c.getLong(c.getColumnIndex("theme_id"));
        }
        c.close();

        return result;
    }

    /**
     * Gets the list of themes from the database
     *
     * @return All possible themes
     */
    public List<Theme> getThemes() {
        List<Theme> results = new ArrayList<>();

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // All themes regardless of pro or purchase state, ordered by _id.
        ThemeCursor c = (ThemeCursor) db.queryWithFactory(ThemeCursor.factory, true, "theme", null, null, null, null, null, "_id", null);

        while (c.moveToNext()) {
            results.add(c.buildTheme());
        }

        c.close();

        return results;
    }

    public Cursor getMeaningCursor(int cardId) {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // Returns the open cursor; the caller must close it.
        Cursor cursor = db.query(true, "meaning", null, "card_id=?",
                new String[]{String.valueOf(cardId)}, null, null, null, null);

        return cursor;
    }

    public Cursor getCardCursor() {
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();

        // All card rows ordered by _id; the caller must close the cursor.
        Cursor cursor = db.query(true, "card", null, null, null, null, null, "_id", null);

        return cursor;
    }

    /**
     * Fetches all card objects from the database
     *
     * @return A list of Card Objects
     */
    public List<Card> getAllCards(SQLiteDatabase database) {
        if (database == null) {
            database = TarotRegistry.openReadableDatabase();
        }

        // 78 is only the starting capacity; the list grows if more rows exist.
        final ArrayList<Card> deck = new ArrayList<>(78);

        //Get the database cursor of all records in the table
        Cursor c = database.query(true, "card", null, null, null, null, null, "_id", null);

        //Parse out the result and stick it into the card array
        while (c.moveToNext()) {
            // Each row costs one more query, for that card's images, inside loadCard.
            Card card = loadCard(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("title"))
                    , c.getInt(c.getColumnIndex("number")), c.getInt(c.getColumnIndex("type")));
            card.enabled = c.getInt(c.getColumnIndex("reverse")) == 1;

            deck.add(card);
        }
        c.close();

        return deck;
    }

    /**
     * Create a card and load its images
     *
     * @param cardId Database ID of the card
     * @param title  Card title
     * @param number Card number
     * @param type   Card type
     * @return the loaded card
     */
    private Card loadCard(int cardId, String title, int number, int type) {
        Card result = new Card(cardId, title, number, type);

        //Populate the card images into the resulting card object
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        // Opens its own readable database from the registry rather than using the caller's.
        Cursor cImages = db.query(true, "image", null, "card_id=?",
                new String[]{String.valueOf(cardId)}, null, null, null, null);

        while (cImages.moveToNext()) {
            int colType = cImages.getColumnIndex("type");
            int colResource = cImages.getColumnIndex("resource");
            // Image rows become fields keyed by type, the reverse of the primary-field inserts in
            // addCard.
            result.putField(cImages.getString(colType), cImages.getString(colResource));
        }
        cImages.close();
        cImages.close();

        // MODE_SECOND marks a card with images but no meanings or options; loadCardDetails moves
        // it to MODE_THIRD.
        result.state = Card.MODE_SECOND;

        return result;
    }

    public boolean saveCardText(int cardId, String type, String value) {
        boolean result = false;

        // The card must exist; for an unknown id nothing is written and false is returned.
        Card card = getCard(cardId);
        if (card != null) {
            SQLiteDatabase db = TarotRegistry.openWritableDatabase();
            try {

                //Check if a card record exists with this ID and type
                Cursor cur = db.query(true, "meaning", null, "card_id=? AND type=?",
                        new String[]{String.valueOf(cardId), type}, null, null, null, null);

                ContentValues values = new ContentValues();
                values.put("text", value);

                // Upserts by card_id and type. An existing row for that pair gets the new text,
                // otherwise one row is inserted; saving type personal twice updates the first row
                // rather than adding a second.
                if (cur.moveToNext()) {
                    //Meaning exists, update its record
                    db.update("meaning", values, "card_id=? AND type=?",
                            new String[]{String.valueOf(cardId), type}
                    );
                    result = true;
                } else {
                    //Meaning does not exist, create a new record
                    values.put("card_id", cardId);
                    values.put("type", type);

                    // New rows get card_id and type only on this path; the update path keeps the
                    // existing ones.
                    db.insert("meaning", null, values);
                    result = true;
                }
                cur.close();
            } catch (Exception e) {
                ViewUtils.logError(this, "setCardMeaning", e);
                result = false;
            }
        }

        return result;
    }

    /**
     * Update a saved reading
     *
     * @param item Entry containing updated and matching data
     */
    public long updateSavedSpread(SavedReading item) {
        long result = -1;

        SQLiteDatabase db = TarotRegistry.openWritableDatabase();
        // beginTransaction comes before the try, so the endTransaction in finally always pairs
        // with it.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("question", item.question);
            values.put("title", item.title);
            values.put("notes", item.notes);

            // The row is found by rowId, and only question, title and notes change; spread_id and
            // timestamp stay as first saved.
            db.update("saved_spread", values, "_id=?", new String[]{String.valueOf(item.rowId)});

            List<SpreadSlot> spread = item.getSpread().loadSlots();
            // All card rows are deleted and rewritten from the current slots, so a slot removed
            // from the spread also disappears from the saved reading.
            db.delete("saved_spread_card", "saved_spread_id=?",
                    new String[]{String.valueOf(item.rowId)});

            if (spread.isEmpty()) {
                ViewUtils.logWarning(this, "updateSavedSpread", "savedSpread updated with no cards. " + item.getSpread().title);
            }

            // Positions restart at 0 in slot order, matching addReading.
            int position = 0;
            for (SpreadSlot slot : spread) {
                ContentValues slotValues = new ContentValues();

                slotValues.put("saved_spread_id", item.rowId);
                slotValues.put("position", position);
                slotValues.put("position_text", slot.positionName);
                // Each slot must hold a card here; a null card throws, the transaction is not
                // marked successful, and -1 is returned with nothing changed.
                slotValues.put("reverse", slot.getCard().isFlagged());
                slotValues.put("card_id", slot.getCard().getCardId());

                db.insert("saved_spread_card", null, slotValues);
                position++;
            }

            // The row id is returned only on this success path; any exception leaves -1.
            result = item.rowId;

            db.setTransactionSuccessful();
            TarotRegistry.eventTracker.trackEvent("Database", "Reading", "Update");
        } catch (Exception e) {
            ViewUtils.logError(this, "updateSavedSpread", e);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    public long addReading(SavedReading item) {
        long result = -1;
        // A positive rowId means the reading is already stored, so it is updated in place instead
        // of being inserted again.
        if (item.rowId > 0) {
            result = updateSavedSpread(item);
        } else {
            SQLiteDatabase db = TarotRegistry.openWritableDatabase();
            db.beginTransaction();
            try {
                //Create & manage the saved spread record itself
                ContentValues values = new ContentValues();
                values.put("spread_id", item.getSpread().id);
                values.put("timestamp", item.timestamp);
                values.put("question", item.question);
                values.put("title", item.title);
                values.put("notes", item.notes);

                // The new row id links each of the card rows below to this reading.
                result = (int) db.insert("saved_spread", null, values);

                List<SpreadSlot> spread = item.getSpread().loadSlots();

                if (spread.isEmpty()) {
                    ViewUtils.logWarning(this, "saveSavedSpread", "savedSpread saved with no cards. " + item.getSpread().title);
                }

                // Slots without a card are skipped and do not use up a position, so positions stay
                // contiguous: cards in slots 1 and 3 of three are stored as positions 0 and 1.
                int position = 0;
                for (SpreadSlot slot : spread) {

                    Card c = slot.getCard();
                    if (c != null) {

                        ContentValues slotValues = new ContentValues();
                        slotValues.put("saved_spread_id", result);
                        slotValues.put("position", position);
                        slotValues.put("position_text", slot.positionName);
                        slotValues.put("reverse", c.isFlagged());
                        slotValues.put("card_id", c.getCardId());

                        db.insert("saved_spread_card", null, slotValues);
                        position++;
                    }
                }

                // Marked successful only after the reading row and every card row are inserted; on
                // an exception endTransaction rolls them all back.
                db.setTransactionSuccessful();
                TarotRegistry.eventTracker.trackEvent("Database", "Reading", "Save");
            } catch (Exception e) {
                ViewUtils.logError(this, "saveSavedSpread", e);
            } finally {
                db.endTransaction();
            }
        }

        return result;
    }
}
