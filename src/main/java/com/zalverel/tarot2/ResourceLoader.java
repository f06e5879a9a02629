package com.zalverel.tarot2;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.DatabaseHelper;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

/**
 * Fills the empty database with the content the app ships: the themes, the association set, the
 * cards of res/xml/cards.xml and the spreads. TarotRegistry.reloadCards calls it whenever the card
 * table is empty, that is on the first start and after an upgrade has dropped the content tables.
 * The free content is written with pro and purchased as 2 and 1; the sold theme, association set
 * and packages stay locked until bought.
 */
public class ResourceLoader {

    /**
     * Association set: title, subtitle, icon, description and rule text of each option. The
     * cards link to an option by its title (the schema tags of cards.xml).
     */
    static final String[][] elements = {
            {"Fire", "Wands", "element_fire", "Energy, will and ambition.", "Fire leads this reading: act on your plans and keep the spark alive."},
            {"Water", "Cups", "element_water", "Feelings, love and intuition.", "Water leads this reading: the heart and relationships are the real question."},
            {"Air", "Swords", "element_air", "Thought, truth and conflict.", "Air leads this reading: think clearly and say what needs to be said."},
            {"Earth", "Pentacles", "element_earth", "Work, money and the body.", "Earth leads this reading: look after practical matters and build slowly."}
    };

    /**
     * Nothing to prepare; loadCards takes its context per call.
     */
    public ResourceLoader(Context acontext) {
    }

    /**
     * Writes all content in one transaction and returns the cards read back from the database. A
     * failure rolls everything back and reaches the caller.
     */
    public List<Card> loadCards(Context acontext) throws XmlPullParserException, IOException {
        DatabaseHelper database = TarotRegistry.database;
        SQLiteDatabase db = TarotRegistry.openWritableDatabase();

        db.beginTransaction();
        try {
            addThemes(database, db);
            // The schema options must exist before the cards, whose schema tags look them up.
            addAssociations(database, db);
            TarotRegistry.cardManager.loadCards(acontext, db, R.xml.cards);
            addSpreads(acontext.getResources(), database, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return database.getAllCards(db);
    }

    /**
     * Theme 0 (Default), theme 1 (Night) and the sold theme 2 (Midnight), all dark, each naming its
     * own card back and offering the backs through its cardback setting; CardBackTheme finds a
     * back's theme by the cardback variable.
     */
    private void addThemes(DatabaseHelper database, SQLiteDatabase db) {
        Theme light = new Theme();
        light.themeId = 0;
        light.title = "Default";
        light.subtitle = "Purple";
        light.backgroundType = 2;
        light.setPurchased(true);
        // The card panels draw on a dark overlay in the theme's text colour, so themes are dark
        light.putOverride("darkTheme", "true");
        light.putOverride("cardback", "cardback");
        light.putOverride("backgroundColor", "#2E2447");
        light.putSetting("cardback", new Setting("cardback", "cardback,cardback_dark", "cardback"));
        database.addTheme(db, light);

        Theme dark = new Theme();
        dark.themeId = 1;
        dark.title = "Night";
        dark.subtitle = "Dark";
        dark.backgroundType = 2;
        dark.setPurchased(true);
        dark.putOverride("darkTheme", "true");
        dark.putOverride("cardback", "cardback_dark");
        dark.putOverride("backgroundColor", "#1D1A2B");
        dark.putOverride("textColor", "#F2C94C");
        dark.putSetting("cardback", new Setting("cardback", "cardback,cardback_dark", "cardback_dark"));
        database.addTheme(db, dark);

        // Theme 2 is sold (pro and sku, not purchased): it stays locked until bought.
        Theme midnight = new Theme();
        midnight.themeId = 2;
        midnight.title = "Midnight";
        midnight.backgroundType = 2;
        midnight.dirty = true;
        midnight.sku = "theme_midnight";
        midnight.price = "$0.99";
        midnight.putOverride("darkTheme", "true");
        midnight.putOverride("cardback", "cardback_midnight");
        midnight.putOverride("backgroundColor", "#0B1030");
        midnight.putSetting("cardback", new Setting("cardback", "cardback,cardback_dark,cardback_midnight", "cardback_midnight"));
        database.addTheme(db, midnight);
    }

    /**
     * One schema with an option per element and a rule per option.
     */
    private void addAssociations(DatabaseHelper database, SQLiteDatabase db) {
        Deck schema = new Deck();
        // description is the schema title that the cards refer to
        schema.description = "Elements";
        // The rules' sentence and browse link name the set by its name, looked up by its title
        schema.name = "Elements";
        schema.subtitle = "Fire, Water, Air and Earth";
        schema.group = "The four elements, one for each suit of the minor arcana.";
        schema.drawableName = "elements";
        schema.setUnlocked(true);
        for (String[] element : elements) {
            DeckInfo option = new DeckInfo();
            option.title = element[0];
            option.subtitle = element[1];
            option.resource = element[2];
            option.fullResource = element[2];
            option.description = element[3];
            schema.addCard(option);
        }
        database.addSchema(db, schema);

        // Read back for the ids the options were given
        List<DeckInfo> options = database.getSchemaOptions(schema.deckId);
        for (int i = 0; i < options.size(); i++) {
            SchemaOption rule = new SchemaOption();
            rule.schemaOptionId = options.get(i).id;
            rule.title = elements[i][0];
            rule.text = elements[i][4];
            rule.resource = elements[i][2];
            rule.matcherName = "default";
            rule.minCards = 2;
            rule.linkWord = elements[i][0];
            database.addSpreadRule(db, rule);
        }

        // A second set is sold (premium, its name is the sku, not unlocked): locked until bought.
        Deck planets = new Deck();
        planets.description = "Planets";
        planets.subtitle = "The planets of the major arcana";
        planets.drawableName = "elements";
        planets.premium = true;
        planets.name = "schema_planets";
        planets.displayName = "$0.99";
        DeckInfo sun = new DeckInfo();
        sun.title = "Sun";
        sun.subtitle = "Major arcana";
        sun.resource = "element_fire";
        sun.fullResource = "element_fire";
        sun.description = "Light, success and joy.";
        planets.addCard(sun);
        database.addSchema(db, planets);
    }

    /**
     * Package 1 (artist -1, so it shows in the spread list) with spreads 1, 2, 3 and 55555.
     */
    private void addSpreads(Resources res, DatabaseHelper database, SQLiteDatabase db) {
        Product spreads = new Product();
        spreads.productId = 1;
        spreads.artistId = -1;
        spreads.order = 1;
        spreads.title = "Spreads";
        spreads.subtitle = "Readings for every day";
        spreads.purchased = true;

        Spread single = newSpread(1, "Single Card", "One card for a quick answer", "Think of your question and draw one card.", false, 3);
        addSlot(res, single, 0, 0, "Your card", "The answer to your question");
        single.id = 1;
        spreads.addSpread(single);

        Spread day = newSpread(2, "Card of the Day", "One card to guide your day", "Draw the card that sets the tone for today.", false, 3);
        addSlot(res, day, 0, 0, "Today", "What the day holds");
        day.id = 2;
        spreads.addSpread(day);

        Spread three = newSpread(3, "Three Cards", "Past, present and future", "Think of your question and choose three cards.", true, 2);
        addSlot(res, three, 0, 0, "Past", "What led here");
        addSlot(res, three, 123, 0, "Present", "Where you stand now");
        addSlot(res, three, 246, 0, "Future", "Where this is going");
        three.id = 3;
        three.resource = "spread_three_cards";
        spreads.addSpread(three);

        Spread share = newSpread(4, "Shared Card", "A card to share", "A card chosen to share.", false, 3);
        addSlot(res, share, 0, 0, "Card", null);
        share.id = 55555;
        spreads.addSpread(share);

        database.addSpreadPackage(db, spreads);
        addLockedSpreads(res, database, db);
    }

    /**
     * The paid content: package 2 of spread artist 1, sold whole or by spread, and package 3 in
     * the spread list, whose spread is sold alone. Nothing is purchased (pro and purchased 1 or 2).
     */
    private void addLockedSpreads(Resources res, DatabaseHelper database, SQLiteDatabase db) {
        Collection2 artist = new Collection2();
        artist.id = 1;
        artist.name = "Guest Artist";
        artist.subtitle = "Spreads drawn by a guest artist";
        artist.description = "A guest artist's own spreads.";
        Product guest = new Product();
        guest.productId = 2;
        guest.order = 2;
        guest.title = "Guest Spreads";
        guest.description = "A spread by the guest artist.";
        guest.premium = true;
        guest.sku = "package_guest";
        guest.price = "$1.99";
        guest.addSpread(newLockedSpread(res, 5, "Crossroads", "spread_crossroads", "$0.99"));
        artist.addDeck(guest);
        database.addSpreadArtist(db, artist);

        Product premium = new Product();
        premium.productId = 3;
        premium.artistId = -1;
        premium.order = 3;
        premium.title = "More Spreads";
        premium.premium = true;
        premium.addSpread(newLockedSpread(res, 6, "Two Paths", "spread_two_paths", "$0.99"));
        database.addSpreadPackage(db, premium);
    }

    private Spread newLockedSpread(Resources res, int id, String title, String sku, String price) {
        Spread spread = newSpread(id, title, "Two cards side by side", "Think of a choice and draw two cards.", true, 2);
        addSlot(res, spread, 0, 0, "This way", "Where the first path leads");
        addSlot(res, spread, 123, 0, "That way", "Where the second path leads");
        spread.id = id;
        spread.resource = "spread_two_cards";
        spread.sku = sku;
        spread.price = price;
        spread.setUnlocked(false);
        return spread;
    }

    /**
     * The caller sets spread.id after adding the slots: with an id, addSlot would first look the
     * slots up in the database.
     */
    private Spread newSpread(int order, String title, String subtitle, String text, boolean visible, int cardSize) {
        Spread spread = new Spread();
        spread.order = order;
        spread.title = title;
        spread.subtitle = subtitle;
        spread.initialText = text;
        spread.visible = visible;
        spread.cardSize = cardSize;
        spread.setUnlocked(true);
        return spread;
    }

    /**
     * x and y are in dp; addSpread stores slot positions through pxToDp.
     */
    private void addSlot(Resources res, Spread spread, int x, int y, String name, String subtitle) {
        SpreadSlot slot = new SpreadSlot(spread);
        slot.x = ViewUtils.dpToPx(res, x);
        slot.y = ViewUtils.dpToPx(res, y);
        slot.positionName = name;
        slot.subtitle = subtitle;
        spread.addSlot(slot);
    }
}
