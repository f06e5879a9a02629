/*
 * Holds the deck's Card objects and draws, deals or filters them, decodes card faces and backs as
 * bitmaps, loads card definitions from an XML resource into TarotRegistry.database, and gives
 * sizes and labels. setCards must run first: most methods walk this.cards or look up cardsById.
 * Filtering picks card types from the static capability flags combined with either stored
 * preferences (getDeckCards) or spread settings (getSpreadCards). Draws change the flagged,
 * marked, hidden and position state of the deck's own Card instances, so a returned pile shares
 * objects with the deck and a later draw resets them. The card of the day is stored per year and
 * day through TarotRegistry.database.
 */
package com.zalverel.tarot2;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tarot deck
 * <p>
 * Provides the means of drawing cards and or dealing a full deck of cards to a spread of variable size.
 *
 */
public class TarotDeck {

    static public String riderDeckName = "rider";
    static public String riderSmallDeckName = "rider_small";
    static public String waiteDeckName = "waite";

    /**
     * These static flags apply to every instance and steer the type filters in getSpreadCards and
     * getDeckCards.
     */
    static public boolean hasMajorsOnly = true;
    static public boolean hasSuits = true;
    static public boolean hasBlankCard = false;

    static float scaleFactor = 0.5f;

    /**
     * Holds the list passed to setCards as is.
     */
    List<com.zalverel.data.store.Card> cards;
    /**
     * Built by setCards in list order; when two cards share an id, the later one wins.
     */
    LinkedHashMap<Integer, com.zalverel.data.store.Card> cardsById;
    /**
     * Card pickers keyed by name
     */
    Map<String, CardResolver> cardPickers;

    public Context context;
    public Resources resources;
    /**
     * Card sizes returned by getCardSize
     */
    public int thumbWidth = 57;
    /**
     * Medium and large sizes keep the same shape, with large at exactly twice medium; the thumb is
     * close to half of medium.
     */
    public int thumbHeight = 98;
    public int cardWidth = 113;
    public int cardHeight = 196;
    public int largeWidth = 226;
    public int largeHeight = 392;

    /**
     * Minimum card sizes
     */
    public int minWidth = 113;
    /**
     * Floor for every type except 2 in clampSize and getDeckCardSize.
     */
    public int minHeight = 196;

    /**
     * Floor used when the type is 2.
     */
    public int majorMinWidth = 355;
    public int majorMinHeight = 616;

    /**
     * Height over width of the medium size: 196 / 113 is about 1.735.
     */
    public float cardAspectRatio = 1.735f;
    int smallTextSize = 14;
    int mediumTextSize = 18;
    int largeTextSize = 22;

    /**
     * Keyed by cacheKey, with a "-sideways" suffix for rotated backs. Only getBackBitmap fills
     * it.
     */
    Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Registers the "sum" picker, the key pickLinkedCard looks up through a slot's linkSource.
     */
    public TarotDeck(Context acontext) {
        this.context = acontext;
        this.resources = this.context.getResources();
        this.cardPickers = new HashMap<>();
        this.cardPickers.put("sum", new CardSumResolver());
    }


    /**
     * Keeps deck order; each card's type is boxed and compared with equals against the Integer
     * list.
     */
    private List<Card> filterCards(List<Integer> types) {
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < this.cards.size(); i++) {
            Card nextCard = this.cards.get(i);
            if (types.contains(nextCard.getType())) {
                out.add(nextCard);
            }
        }

        return out;
    }

    private List<Card> getCardsOfType(int type) {
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < this.cards.size(); i++) {
            Card nextCard = this.cards.get(i);
            if (type == nextCard.getType()) {
                out.add(nextCard);
            }
        }

        return out;
    }

    private List<Card> getCardsNotOfType(int type) {
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < this.cards.size(); i++) {
            Card nextCard = this.cards.get(i);
            if (nextCard.getType() != type) {
                out.add(nextCard);
            }
        }

        return out;
    }

    /**
     * A null cacheKey skips the cache for both reading and writing. The key holds only the
     * cacheKey, so once an entry exists, a later call with another id, sample size or padding
     * gets the cached bitmap. Cached bitmaps are shared, so recycling one leaves a recycled bitmap
     * in the cache.
     */
    public Bitmap getBackBitmap(int id, String deckName, String cacheKey, boolean sideways, int sampleSize, int padding, BitmapCache cache) {

        Bitmap out = null;
        Bitmap tmp = null;

        try {
            if (sideways) {
                if (cacheKey != null)
                    out = this.bitmapCache.get(cacheKey + "-sideways");

                if (out == null) {
                    // The rotated decode does not receive the BitmapCache passed in; only the
                    // unrotated path below uses it.
                    tmp = BitmapUtils.decodeRotatedWithSampleSize(this.resources, id, false, sampleSize);
                    if (padding > 0) {
                        out = BitmapUtils.addPadding(tmp, padding);
                        // addPadding returns a new bitmap, so the decoded source is recycled once
                        // it has been copied.
                        tmp.recycle();
                    } else {
                        out = tmp;
                    }
                    if (cacheKey != null)
                        this.bitmapCache.put(cacheKey + "-sideways", out);
                }
            } else {
                if (cacheKey != null)
                    out = this.bitmapCache.get(cacheKey);

                if (out == null) {
                    tmp = BitmapUtils.decodeWithSampleSize(this.resources, id, sampleSize, cache);
                    if (padding > 0) {
                        out = BitmapUtils.addPadding(tmp, padding);
                        tmp.recycle();
                    } else {
                        out = tmp;
                    }

                    if (cacheKey != null)
                        this.bitmapCache.put(cacheKey, out);
                }
            }
        } catch (OutOfMemoryError e) {
            // Out of memory: log it and ask for garbage collection rather than crash.
            ViewUtils.logError(this, "getBitmapBack", e);
            System.gc();
            // If padding failed, fall back to the unpadded bitmap
            if (out == null)
                out = tmp;
        }

        return out;
    }


    public Bitmap getCardBitmap(Card aCard, String deckname, String orientation, boolean supportReverse, boolean sideway, int sampleSize, int padding, BitmapCache cache) {
        Bitmap out = null;
        Bitmap tmp = null;

        try {
            // Without supportReverse, a card is never drawn reversed, even if it is flagged.
            boolean isflagged = supportReverse ? aCard.isFlagged() : false;
            // The image name is the card's field for this deck name plus an optional orientation
            // suffix, which is resolved as a drawable resource.
            String image = aCard.getFieldValue(deckname);
            if (orientation != null)
                image = image + orientation;

            int id = BitmapUtils.getDrawableId(this.resources, image);

            // A missing drawable gives an id of 0 or less, and the method returns null with no
            // decoding.
            if (id <= 0) return null;

            if (sideway) {
                // Sideways images return here, with no padding and no BitmapCache.
                out = BitmapUtils.decodeRotatedWithSampleSize(this.resources, id, isflagged ? true : false, sampleSize);
                return out;
            }

            if (supportReverse && isflagged) {
                // Reversed cards are decoded turned by 180 degrees, and that path does not use the
                // BitmapCache.
                tmp = BitmapUtils.decodeRotated180(resources, id, sampleSize);
            } else {
                tmp = BitmapUtils.decodeWithSampleSize(resources, id, sampleSize, cache);
            }

            if (tmp != null & padding > 0) {
                // The padded copy replaces the decoded bitmap, which is recycled.
                out = BitmapUtils.addPadding(tmp, padding);
                tmp.recycle();
            } else {
                out = tmp;
            }
        } catch (OutOfMemoryError e) {
            // Out of memory: log it and ask for garbage collection rather than crash.
            ViewUtils.logError(this, "getBitmap", e);
            System.gc();
            // If padding failed, fall back to the unpadded bitmap
            if (out == null)
                out = tmp;
        }
        return out;
    }

    /**
     * Get this card object
     *
     * @param id card id
     */
    public Card getCard(int id) {
        // Returns null for an id not loaded by setCards.
        return this.cardsById.get(id);
    }

    /**
     * Determine the card of the day
     *
     * @return the card for the given day
     */
    public Card pickRandomCard(int year, int day, boolean allowReverse, int deckType) {
        // Unseeded, so the first pick of a day is not reproducible; it is stored so that later
        // calls for that day return the same card.
        Random generator = new Random();
        // A stored card wins, so allowReverse and deckType only matter for the first pick of a
        // day.
        Card out = TarotRegistry.database.getCardOfDay(year, day);
        if (out == null) {
            if (this.cards != null && !this.cards.isEmpty()) {
                List<Card> deck = getDeckCards(deckType);

                out = deck.get(generator.nextInt(deck.size()));
                // With allowReverse, nextBoolean gives an even chance of a reversed card.
                out.setFlagged(allowReverse && generator.nextBoolean());

                TarotRegistry.database.setCardOfDay(out, year, day);
            }
        }

        if (out != null) {
            out.setMarked(false);
            // Position 0 is labeled with the day's title, such as "Tarot for <month> <day>,
            // <year>".
            out.setPosition(0, describeDate(year, day));
            // Swaps the database's card for the deck's own instance while keeping its state.
            out = refreshCardState(out);
        }

        return out;
    }

    public Card drawOneCard(Context acontext, boolean states, int deckType, long seed) {
        // The states flag is passed as random, which decides reversal only; exclude is null and
        // count is 1.
        return drawCards(acontext, states, deckType, 1, null, seed).get(0);
    }

    public Card refreshCardState(Card acard) {
        // Looks up the deck's instance by id; when it is another object, its flags are reset and
        // the marked, flagged and position state is copied over from the given card.
        Card out = this.getCard(acard.getCardId());
        if (out != acard) {
            out.resetFlags();
            out.setMarked(acard.isMarked());
            out.setFlagged(acard.isFlagged());
            out.setPosition(acard.getPosition(), acard.getPositionLabel());
        }
        return out;
    }

    /**
     * Picks a card for the slot with the picker named by its linkSource.
     *
     * @return the picked card, or null if there is no such picker
     */
    public Card pickLinkedCard(List<SpreadSlot> slots, SpreadSlot slot) {
        CardResolver resolver = this.cardPickers.get(slot.linkSource);
        // Slots whose linkSource has no registered picker get null.
        return resolver != null ? resolver.resolve(slots, slot) : null;
    }

    /**
     * Pick a random card for the current day
     *
     * @return card object for the selected card
     */
    public Card getTodayCard(boolean random, int deckType) {
        Calendar today = Calendar.getInstance();

        // Year and day of year come from the default Calendar, so the day rolls over at local
        // midnight; random is passed on as allowReverse.
        Card card = this.pickRandomCard(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR), random, deckType);

        return card;
    }

    public CardSize getCardSize(int deckType, float density) {

        CardSize out = new CardSize();

        // 1: thumb, 2: medium, 3: large
        if (deckType == 1) {
            out.width = (thumbWidth);
            out.height = (thumbHeight);
        } else if (deckType == 2) {
            out.width = (cardWidth);
            out.height = (cardHeight);
        } else if (deckType == 3) {
            out.width = (largeWidth);
            out.height = (largeHeight);
        }

        return out;

    }

    public CardSize clampSize(int type, int width, int height) {

        CardSize out = new CardSize(width, height);

        if (type == 2) {
            // Both sides are replaced when either one is too small; for example, type 2 at 400x600
            // becomes 355x616, which narrows the width because the height is short.
            if ((out.width < majorMinWidth) || (out.height < majorMinHeight)) {
                out.width = majorMinWidth;
                out.height = majorMinHeight;
            }
        } else {
            if ((out.width < minWidth) || (out.height < minHeight)) {
                out.width = minWidth;
                out.height = minHeight;
            }
        }

        return out;
    }

    /**
     * Builds the title for the given day of the year.
     *
     * @return a date
     */
    public String describeDate(int year, int day) {
        String today;

        Calendar calendar = Calendar.getInstance();
        // Only year and day of year are set; the other fields keep the current time, which does
        // not affect the month or day read below.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_YEAR, day);

        // Calendar.MONTH is zero-based, and that index is passed to getMonthName as is.
        today = "Tarot for " + ViewUtils.getMonthName(calendar.get(Calendar.MONTH));
        today += " " + calendar.get(Calendar.DAY_OF_MONTH);
        today += ", " + year;

        return today;
    }

    /**
     * Loads the cards from an XML resource into the database.
     *
     * @param resrc id of the XML resource
     */
    public List<Card> loadCards(Context acontext, SQLiteDatabase db, int resrc) throws XmlPullParserException, IOException {
        Resources res = acontext.getResources();
        XmlResourceParser xpp = res.getXml(resrc);

        String data = null;
        com.zalverel.data.store.Card card = null;
        // Steps past the first event, so the loop starts on the first tag or text event.
        xpp.next();
        int eventType = xpp.getEventType();
        String tag = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            try {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    // Nothing to read at the start of the document
                } else if (eventType == XmlPullParser.START_TAG) {
                    // data keeps the name of the latest start or end tag, and the TEXT branch
                    // checks it.
                    data = xpp.getName();
                    if (data.equalsIgnoreCase("card")) {
                        // A missing or non-numeric id or number throws, and the catch below ends
                        // parsing; cards already added stay in the database.
                        int id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
                        int num = Integer.parseInt(xpp.getAttributeValue(null, "number"));
                        String name = xpp.getAttributeValue(null, "title");
                        // Cards with no type attribute get type 0.
                        int type = 0;
                        String stype = xpp.getAttributeValue(null, "type");
                        if (stype != null) {
                            type = Integer.parseInt(stype);
                        }
                        card = new Card(id, name, num, type);
                        String creverse = xpp.getAttributeValue(null, "reversable");
                        if (creverse != null) {
                            // The "reversable" attribute sets card.enabled, which stays at its
                            // constructor value when the attribute is absent.
                            card.enabled = Boolean.parseBoolean(creverse);
                        }
                    } else if (data.equalsIgnoreCase("image")) {
                        tag = xpp.getAttributeValue(null, "type");
                        card.putField(tag, xpp.getAttributeValue(null, "resource"));
                    } else if (data.equalsIgnoreCase("schema")) {
                        String title = xpp.getAttributeValue(null, "title");
                        String option = xpp.getAttributeValue(null, "option");
                        // Schema links resolve against options already in the database; an unknown
                        // pair is logged and the card is still added.
                        DeckInfo info = TarotRegistry.database.getSchemaOption(title, option);
                        if (info != null) {
                            card.addCard(info);
                        } else {
                            ViewUtils.logError(this, "loadCardXML", "Could not find schema option: " + title + "," + option);
                        }
                    } else if (data.equalsIgnoreCase("meaning")) {
                        // The meaning's type is kept in tag so that the following text is stored
                        // under it as an extra.
                        tag = xpp.getAttributeValue(null, "type");
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    data = xpp.getName();
                    // The end tag is matched case-sensitively, while start tags are matched
                    // ignoring case.
                    if (data.equals("card")) {
                        // The card is inserted only at its closing tag, after all its images,
                        // schemas and meanings are attached.
                        TarotRegistry.database.addCard(db, card);
                        data = null;
                        card = null;
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    if (data.equalsIgnoreCase("meaning")) {
                        card.putExtra(tag, xpp.getText());
                    }
                }
                eventType = xpp.next();
            } catch (Exception ex) {
                ViewUtils.logError("Tarot", "loadCardXML", ex);
                // Stop reading after an error
                break;
            }
        }

        xpp.close();
        // Returns every card in the database, not only those parsed from this resource.
        return TarotRegistry.database.getAllCards(db);
    }

    public List<Card> getSpreadCards(Context acontext, Spread spread) {
        // Same type rules as getDeckCards for type 0, but driven by the spread's settings.
        // Unfiltered branches return this.cards itself; the others return a new list.
        List<Card> cards = this.cards;

        // Type 1 is the major arcana, type 6 the blank card
        if (hasSuits) {
            if (spread.usesMajorsOnly(acontext)) {
                if (hasBlankCard && spread.usesBlankCards(acontext)) {
                    cards = filterCards(Arrays.asList(1, 6));
                } else {
                    cards = getCardsOfType(1);
                }
            } else {
                if (hasBlankCard && !spread.usesBlankCards(acontext)) {
                    cards = getCardsNotOfType(6);
                }
            }
        } else {
            if (hasBlankCard) {
                if (spread.usesBlankCards(acontext)) {
                    cards = this.cards;
                } else {
                    cards = getCardsNotOfType(6);
                }
            } else {
                cards = this.cards;
            }
        }

        return cards;
    }

    public List<Card> dealSpread(Context acontext, Spread spread, long seed) {
        // The spread's current cards are excluded, and only slots that are empty and unlinked are
        // dealt.
        return dealSpreadCards(acontext, spread, false, spread.getCards(), seed);
    }

    public List<Card> dealSpreadCards(Context acontext, Spread aspread, boolean random, List<Card> exclude, long seed) {
        // Seeded, so the same seed, pool and exclude list give the same pile and reversals.
        Random rgenerator = new Random(seed);
        List<Card> pile = new ArrayList<>();

        List<Card> cards = getSpreadCards(acontext, aspread);

        int csize = cards.size();
        int size = csize;

        if (random) {
            if (aspread != null) {
                // Random mode deals the pool minus the filled slots; for example, a 22-card pool
                // with 3 filled slots deals 19.
                size = size - aspread.countFilledSlots();
            }
        } else {
            List<SpreadSlot> spreadCards = aspread.loadSlots();
            int spreadsize = 0;
            for (SpreadSlot slot : spreadCards) {
                // Linked slots are skipped because pickLinkedCard fills them from other slots.
                if ((slot.linkSource == null) && (slot.getCard() == null)) {
                    spreadsize++;
                }
            }
            size = Math.min(spreadsize, csize);
        }

        // Dealing the whole pool shuffles every card and skips the exclude list.
        if (size == csize) {
            for (Card card : cards) {
                card.resetFlags();
                // Reversal is rolled only when the spread allows it; otherwise resetFlags leaves
                // the card unflagged.
                if (aspread.isReverseSupported(acontext)) {
                    card.setFlagged(this.rollReversed(acontext, rgenerator));
                }
                pile.add(card);
            }
            Collections.shuffle(pile, rgenerator);
        } else {
            // Each pick retries random indexes until it finds a card outside both the pile and
            // exclude, so the pool needs at least size cards outside exclude for the loop to
            // finish.
            for (int i = 0; (i < size); i++) {
                com.zalverel.data.store.Card pick = cards.get(rgenerator.nextInt(csize));
                // Insure unique cards
                while ((pile.indexOf(pick) >= 0) || ((exclude != null) && (exclude.indexOf(pick) >= 0))) {
                    pick = cards.get(rgenerator.nextInt(csize));
                }
                // Decide reversal of the card.
                if (aspread.isReverseSupported(acontext) && this.rollReversed(acontext, rgenerator)) {
                    pick.setFlagged(true);
                } else {
                    pick.setFlagged(false);
                }
                // Clears state left on the shared instance by earlier draws.
                pick.setMarked(false);
                pick.setHidden(false);
                pick.setPosition(0, null);
                pile.add(pick);
            }
        }

        return pile;
    }

    public List<Card> drawCards(Context anContext, boolean random, int deckId, int count, List<Card> exclude, long seed) {
        Random rgenerator = new Random(seed);
        List<Card> pile = new ArrayList<>();

        // deckId 0 means all cards filtered by preferences; any other value keeps only cards of
        // that exact type.
        List<Card> cards = getDeckCards(deckId);
        if (cards == null) {
            ViewUtils.logError(this, "drawCards", this.cards == null ? "fromCards=null:cardsList=null" : "fromCards=null:cardtype=" + deckId + ":aHasSuits" + hasSuits + ":aHasBlankCard:" + hasBlankCard);
        }

        int csize = cards.size();
        // A negative count means the whole pool; for example, with 22 cards, count 5 draws 5,
        // count -1 draws 22, and count 30 is capped at 22 and takes the shuffle path.
        int size = count < 0 ? csize : Math.min(count, csize);

        if (size == csize) {
            for (Card card : cards) {
                card.resetFlags();
                // random decides only reversal; the order always comes from the seeded shuffle.
                if (random) {
                    card.setFlagged(this.rollReversed(anContext, rgenerator));
                }
                pile.add(card);
            }
            Collections.shuffle(pile, rgenerator);
        } else {
            for (int i = 0; (i < size); i++) {
                com.zalverel.data.store.Card pick = cards.get(rgenerator.nextInt(csize));
                // Insure unique cards
                while ((pile.indexOf(pick) >= 0) || ((exclude != null) && (exclude.indexOf(pick) >= 0))) {
                    pick = cards.get(rgenerator.nextInt(csize));
                }
                // Decide reversal of the card.
                if (random && this.rollReversed(anContext, rgenerator)) {
                    pick.setFlagged(true);
                } else {
                    pick.setFlagged(false);
                }
                pick.setMarked(false);
                pick.setHidden(false);
                pick.setPosition(0, null);
                pile.add(pick);
            }
        }

        return pile;
    }

    public List<Card> getCardsMatching(DeckInfo info) {
        List<Card> out = new ArrayList<>();
        for (int i = 0; i < this.cards.size(); i++) {
            Card nextCard = this.cards.get(i);
            // Keeps deck order.
            if (nextCard.containsCard(info)) {
                out.add(nextCard);
            }
        }
        return out;
    }

    /**
     * Set this objects card pointer to reference the given cards.
     *
     * @param udata the cards to use
     */
    public synchronized void setCards(List<com.zalverel.data.store.Card> udata) {
        // The caller's list is kept as is, so later changes to it show here, but cardsById is only
        // rebuilt by another setCards call.
        this.cards = udata;
        this.cardsById = new LinkedHashMap<>();
        for (com.zalverel.data.store.Card card : this.cards) {
            this.cardsById.put(card.cardId, card);
        }
    }

    /**
     * Quick status check to verify we have loaded cards data.
     *
     * @return true if we have cards; false otherwise
     */
    public boolean hasCards() {
        synchronized (this) {
            if (this.cards == null) return false;
            // As long as we were given cards, assume the data is proper and ready.
            return this.cards.isEmpty() ? false : true;
        }
    }

    public boolean rollReversed(Context anContext, Random rgenerator) {
        // nextInt(99) yields 0 to 98, and 35 of those values are under 35, so a card is reversed
        // with a chance of 35/99, about 35.4%.
        return (rgenerator.nextInt(99) < 35) ? true : false;
    }

    public CardSize getDeckCardSize(int type, int width, int height) {
        int min_width;
        int min_height;

        if (type == 2) {
            min_width = majorMinWidth;
            min_height = majorMinHeight;
        } else {
            min_width = minWidth;
            min_height = minHeight;
        }

        // The minimums follow the same type-2 rule as clampSize; the fitting itself happens in
        // ViewUtils.clampSize.
        CardSize size = ViewUtils.clampSize(min_width, min_height, width, height);

        return size;
    }

    public List<Card> getDeckCards(int deckType) {
        List<Card> cards = this.cards;

        // Type 0 is all cards, 1 the major arcana, 6 the blank card
        if (deckType == 0) {
            if (hasSuits) {
                // Majors only keeps type 1 and adds type 6 when both the deck and the preference
                // allow blank cards.
                if (CardPrefs.isMajorsOnly(this.context)) {
                    if (hasBlankCard && CardPrefs.isBlankCard(this.context)) {
                        cards = filterCards(Arrays.asList(1, 6));
                    } else {
                        cards = getCardsOfType(1);
                    }
                } else {
                    // With the full deck, blank cards are dropped unless the preference asks for
                    // them.
                    if (hasBlankCard && !CardPrefs.isBlankCard(this.context)) {
                        cards = getCardsNotOfType(6);
                    }
                }
            } else {
                if (hasBlankCard) {
                    if (CardPrefs.isBlankCard(this.context)) {
                        cards = this.cards;
                    } else {
                        cards = getCardsNotOfType(6);
                    }
                } else {
                    cards = this.cards;
                }
            }
        } else {
            // Types match the codes in getCategoryName, such as 2 for wands and 5 for pentacles.
            cards = getCardsOfType(deckType);
        }

        return cards;
    }

    public synchronized void resetCards() {
        // Synchronized like setCards, so it runs against one consistent list.
        for (Card card : this.cards) {
            card.clearCards();
        }
    }

    public String getCategoryName(int type) {
        String out;
        Resources res = context.getResources();

        // Type codes: 0 all cards, 1 major arcana, 2 wands, 3 cups, 4 swords, 5 pentacles, 6 blank
        // card; anything else maps to the unknown string.
        switch (type) {
            case 0:
                out = res.getString(ResourceIds.CardResourceIds.all_cards);
                break;
            case 1:
                out = res.getString(ResourceIds.CardResourceIds.major_arcana);
                break;
            case 2:
                out = res.getString(ResourceIds.CardResourceIds.suit_of_wands);
                break;
            case 3:
                out = res.getString(ResourceIds.CardResourceIds.suit_of_cups);
                break;
            case 4:
                out = res.getString(ResourceIds.CardResourceIds.suit_of_swords);
                break;
            case 5:
                out = res.getString(ResourceIds.CardResourceIds.suit_of_pentacles);
                break;
            case 6:
                out = res.getString(ResourceIds.CardResourceIds.blank_card);
                break;
            default:
                out = res.getString(ResourceIds.CardResourceIds.unknown);
        }

        return out;
    }

    public List<Card> getCards() {
        return this.cards;
    }

    /**
     * Clears the bitmap cache.
     */
    public void clearBitmapCache() {
        // Recycles every cached back, so any bitmap earlier returned by getBackBitmap from the
        // cache becomes unusable, and callers must drop those references.
        for (Bitmap bm : this.bitmapCache.values()) {
            if (bm != null)
                bm.recycle();
        }
        // Empties the map so the next getBackBitmap decodes again.
        bitmapCache.clear();
    }

}
