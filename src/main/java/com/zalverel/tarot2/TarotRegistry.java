/*
 * Holds app-wide static state: the application context and package name, the card deck manager,
 * the resource loader, the database helper, the loaded spread options and some flags. It also
 * holds replaceable hooks, most of them with default implementations. Start-up order matters.
 * initialize sets the context, package name, deck manager and resource loader, and initDatabase
 * then opens the database and fills the deck and spread list through that deck manager, so
 * initDatabase depends on initialize having run. Whether a deck is enabled is kept in default
 * SharedPreferences under "association_" plus the deck id, and defaults to enabled.
 */
package com.zalverel.tarot2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.DatabaseHelper;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TarotRegistry {

    /**
     * Both formats take the default locale once, when the class is first loaded; later locale
     * changes do not affect them.
     */
    public final static Format dateFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
    public final static Format dateTimeFormat = new SimpleDateFormat("MMMM dd, yyyy h:mm a", Locale.getDefault());

    public static TarotDeck cardManager;


    public static int cardCount = 0;
    public static Context appContext = null;
    public static ResourceLoader resourceLoader;
    public static DatabaseHelper database = null;
    public static String packageName;
    public static boolean enabled = true;
    public static boolean trackingEnabled = true;
    public static boolean notificationsEnabled = true;

    public static ReadingFactory readingFactory;
    /**
     * The default tracker discards every event, so tracking calls do nothing until another tracker
     * is assigned.
     */
    public static EventTracker eventTracker = new EventTracker() {
        @Override
        public void trackEvent(Activity activity, String name) {
            /* intentionally empty */
        }

        @Override
        public void trackEvent(String category, String action) {
            /* intentionally empty */
        }

        @Override
        public void trackEvent(String category, String action, String value) {
            /* intentionally empty */
        }
    };

    public static EmptyListener emptyListener = new EmptyListener() {};

    public static ThemeInitializer themeInitializer = new ThemeDefaults();


    /**
     * Starts with two built-in rules; the map is public and mutable, so more rules can be added at
     * run time.
     */
    public static Map<String, SpreadRule> spreadRules = new HashMap<>(2);
    static {
        spreadRules.put("default", new MatchScorer());
        spreadRules.put("majorarcana", new MajorArcanaRule());
    }

    public static boolean ready = true;

    /**
     * The default provider deals from the shared deck manager, so initialize must have set
     * cardManager before any cards are loaded.
     */
    public static CardProvider cardProvider = new CardProvider() {
        @Override
        public List<Card> loadCards(Context context, Spread spread, long seed) {
            return cardManager.dealSpread(context, spread, seed);
        }
    };

    /**
     * A null name selects the "default" rule, and a name that is not in the map returns null.
     */
    public static SpreadRule getSpreadRule(String ruleName) {
        if (ruleName == null) {
            ruleName = "default";
        }
        return spreadRules.get(ruleName);
    }


    private static List<SchemaOption> spreads;

    public static List<SchemaOption> getSpreads() {
        return spreads;
    }

    /**
     * Returns a new list that keeps only spreads whose product's deck is enabled. The list is
     * empty while spreads have not been loaded.
     */
    public static List<SchemaOption> getAvailableSpreads(Context context) {
        List<SchemaOption> availableSpreads = new ArrayList<>();
        if (spreads != null) {
            for (SchemaOption spread : spreads) {
                if (isAssociationEnabled(context, spread.getOption().getProduct().deckId)) {
                    availableSpreads.add(spread);
                }
            }
        }
        return availableSpreads;
    }

    /**
     * Removes disabled decks from the given list in place and returns that same list, so the list
     * must support Iterator.remove.
     */
    public static List<Deck> filterAssociations(Context context, List<Deck> associations) {
        Iterator<Deck> iterator = associations.iterator();
        while (iterator.hasNext()) {
            if (!isAssociationEnabled(context, iterator.next().deckId)) {
                iterator.remove();
            }
        }
        return associations;
    }

    public static void setAssociation(Context context, long deckId, boolean isEnabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes the preference to storage before returning.
        prefs.edit().putBoolean("association_"+deckId, isEnabled).commit();
    }

    public static boolean isAssociationEnabled(Context context, long deckId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A deck that has never been set counts as enabled.
        return prefs.getBoolean("association_"+deckId, true);
    }

    /**
     * Logs and returns null if opening fails, including when the database helper has not been
     * created yet.
     */
    public static SQLiteDatabase openReadableDatabase () {
        SQLiteDatabase result = null;
        try {
            result = database.getReadableDatabase();
        } catch (Exception e) {
            ViewUtils.logError("TarotDB", "getReadableDatabase",  e);
        }
        return result;
    }

    /**
     * The guard checks database, not the fields set here, so every call replaces the deck manager
     * and loader until initDatabase has created the database.
     */
    public synchronized static void initialize(Context context) {
        // no reason to set members more than once
        if (database == null) {
            try {
                appContext = context;
                packageName = context.getPackageName();

                cardManager = new TarotDeck(context);
                resourceLoader = new ResourceLoader(context);
            } catch (Exception e) {
                ViewUtils.logError("TarotDB", "init", e);
            }
        }
    }

    public synchronized static SQLiteDatabase openWritableDatabase () {
        SQLiteDatabase result = null;
        try {
            result = database.getWritableDatabase();
        } catch (Exception e) {
            ViewUtils.logError("TarotDB", "getWritableDatabase", e);
        }
        return result;
    }

    /**
     * Only the call that creates the database helper returns true; later calls do nothing and
     * return false. This is where cards and spread options are loaded from the database into the
     * shared deck manager.
     */
    public static boolean initDatabase(Context context) {
        boolean initiated = false;
        synchronized (TarotRegistry.class) {
            if (database == null) {
                initiated = true;

                database = DatabaseHelper.getInstance(context, "tarot.db", 450);
                SQLiteDatabase db = openReadableDatabase();

                List<Card> cards = database.getAllCards(db);
                cardManager.setCards(cards);
                spreads = database.getSpreadRules();
            }
        }
        return initiated;
    }

    public static boolean areCardsLoaded() {
        synchronized (TarotRegistry.class) {
            return cardManager.hasCards();
        }
    }

    /**
     * Refills only when the deck list exists but is empty: cards come from the resource loader and
     * spread options from the database. The result is true whenever the list exists, and false
     * when the list is null or an Exception is thrown.
     */
    public synchronized static boolean reloadCards(Context context) {
        boolean result = false;
        try {
            if (cardManager.cards != null) {
                // Only regenerate if we don't have it yet
                if (cardManager.cards.isEmpty()) {
                    List<Card> cards = resourceLoader.loadCards(context);
                    cardManager.setCards(cards);
                    openReadableDatabase();
                    spreads = database.getSpreadRules();
                }

                result = true;
            } else if (database == null) {
                ViewUtils.logError("TarotDB", "load", "cardManager.cardList=null:DB=null");
            } else {
                ViewUtils.logError("TarotDB", "load", "cardManager.cardList=null:DB=not null");
            }
        } catch (Exception e) {
            ViewUtils.logError("TarotDB", "init", e);
        }
        return result;
    }

    /**
     * Card sizes for a screen's layout.
     */
    public static class AppSession {
        /**
         * A card whose long side is size, in the deck's aspect ratio, at least minWidth by
         * minHeight.
         */
        public static CardSize computeCardSize(int minWidth, int minHeight, int size) {
            // The width is the long side divided by the deck's aspect ratio, truncated. For
            // example, size 300 with ratio 1.5 passes width 200 and height 300 to clampSize along
            // with the minimums.
            return ViewUtils.clampSize(minWidth, minHeight, (int) (size / cardManager.cardAspectRatio), size);
        }
    }
}
