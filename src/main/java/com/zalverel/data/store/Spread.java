package com.zalverel.data.store;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.CardSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A persistable spread.
 *
 */
public class Spread {

	public long id;
	public int order;
	public long collectionId;
	public String sku;
	public transient String price;
	public boolean reverseAllowed = false;
	public boolean visible = true;

	private boolean unlocked = false;
	public boolean enabled = true;

    public long timestamp;
	public String title;
	public String subtitle;
	public String initialText;
	public String premiumText;
	public String inSpreadText;
    public String popupText;

	public String resource;
	public String background;
	public int iconResId;

    public boolean showLabels = false;

	public int cardSize = 0;

	public Product deck;

	public Boolean reverseOverride = null;
	public Boolean majorsOverride = null;
	public Boolean blankOverride = null;

	public Boolean reverseArg = null;
	public Boolean majorsArg = null;
	public Boolean blankArg = null;

    public String question;
    public String shareTitle;

	private List<SpreadSlot> slots;
	private List<ResultEntry> groups;

	/**
	 * Default constructor
	 */
	public Spread() {
	}

	/**
	 * Creates a spread from the data saved in the given bundle
	 *
	 * @param context
	 * @param unitKey
	 * @return
	 */
	public static Spread fromBundle(final Context context, Bundle unitKey) {
		// getLong gives 0 for a missing key, so a bundle without "spread_id" returns null.
		final long spreadId = unitKey.getLong("spread_id");
		Spread spread = null;

		if (spreadId > 0) {
			spread = TarotRegistry.database.getSpread(spreadId);

			// Bundle values go into the *Arg fields. Stored *Override values still take precedence
			// over them.
			if (unitKey.containsKey("supports_reverse")) {
				// Inject into the existing spread
				spread.reverseArg = unitKey.getBoolean("supports_reverse", false);
			}

			if (unitKey.containsKey("majors_only")) {
				spread.majorsArg = unitKey.getBoolean("majors_only", false);
			}

			if (unitKey.containsKey("use_blank")) {
				spread.blankArg = unitKey.getBoolean("use_blank", false);
			}

            if (unitKey.containsKey("question")) {
                spread.question = unitKey.getString("question");
            }

            if (unitKey.containsKey("price")){
                spread.price = unitKey.getString("price");
            }

			final int[] cards = unitKey.getIntArray("spread_cards");

			// Setup any cards given in the bundle
			if (cards != null && cards.length == spread.getSlotCount()) {
				final boolean[] shown = unitKey.getBooleanArray("shown_status");
				final boolean[] reverse = unitKey.getBooleanArray("reverse_status");

				int s = 0;

				for (final SpreadSlot slot : spread.loadSlots()) {
					// -1 marks a slot that was empty when saved.
					if (cards[s] > -1) {
						final Card c = TarotRegistry.cardManager.getCard(cards[s]);

						// Clears any earlier flags before the saved shown/reverse state is
						// applied.
						c.resetFlags();
						c.setMarked(shown[s]);
						c.setFlagged(reverse[s]);

						slot.setCard(c);
					}

					++s;
				}
			}
		}

		return spread;
	}

	/**
	 * Parses a spread from a string of the form spreadId:card:card...
	 *
	 * @param spr
	 * @return
	 */
	public static Spread parseSpread(final String spr) {
		Spread spread = null;
		// "12:3,r:5,s" gives spread 12, with card 3 reversed in slot 0 and card 5 shown in slot 1.
		// Cards beyond the slot count are parsed but dropped.
		final String[] parts = spr.split(":");
		List<SpreadSlot> slots = null;

		int s = 0;

		for (final String part : parts) {
			if (spread == null) {
				spread = TarotRegistry.database.getSpread(Integer.parseInt(part));
				slots = spread.loadSlots();
			} else {

				final Card card = parseCard(part);

				if (slots != null && s < slots.size()) {
					slots.get(s++).setCard(card);
				}
			}
		}

		return spread;
	}
	
	/**
	 * Parse code for slot/card designation
	 * 
	 * 1,r,s
	 * 
	 * @param crd
	 * @return
	 */
	
	public static Card parseCard(final String crd){
		// "7,r,s" gives card 7 flagged and marked. A later token wins over an earlier one, so
		// "7,r,u" ends unflagged. Unknown tokens are ignored.
		Card card = null;
		final String[] cp = crd.split(",");
		
		for(final String p : cp){
			if(card == null){
				final int cardId = Integer.parseInt(p);
				card = TarotRegistry.cardManager.getCard(cardId);
				card.resetFlags();
			} else if("r".equals(p)){
				card.setFlagged(true);
			} else if("u".equals(p)){
				card.setFlagged(false);
			} else if("s".equals(p)){
				card.setMarked(true);
			} else if("h".equals(p)){
				card.setMarked(false);
			}
		}
		
		return card;
	}
	
	/**
	 * Gets the id of the drawable resource for this spread.
	 *
	 * @param r
	 * @return Resolved id of the drawable, 0 if not found
	 */
	public int getDrawableId(final Resources r, final Theme theme, final boolean reverseStatus) {
		// The first result is cached in iconResId, so lock and theme state are fixed at that
		// point. A nonzero id read from the database skips resolution entirely.
		if (iconResId == 0 && resource != null) {
			String resourceString = resource;

			// The lock suffix wins over theme suffixes. "_light" is added only when the theme
			// supports dark icons but is not dark. For example, "celtic" when locked becomes
			// "celtic_locked".
			if(TarotRegistry.trackingEnabled && sku != null && !isAvailable(reverseStatus))
				resourceString += "_locked";
			else if(theme.spreadIcons != null)
				resourceString += "_" + theme.spreadIcons;
			else if(theme.supportDarkSpreadIcons && !theme.darkTheme)
				resourceString += "_light";

			iconResId = r.getIdentifier(TarotRegistry.packageName + ":drawable/" + resourceString, null, null);
		}

		return iconResId;
	}

	/**
	 * Retrieves a slot by the zero-based index
	 *
	 * @param index
	 * @return
	 */
	public SpreadSlot getSlot(final int index) {
		loadSlots();

		// An out-of-range index returns null rather than throwing.
		return index >= 0 && index < slots.size() ? slots.get(index) : null;
	}

	/**
	 * Finds and returns the slot containing the given card, null if not found
	 * @param card
	 * @return
	 */
	public SpreadSlot findSlot(final Card card){
		loadSlots();
		SpreadSlot cardSlot = null;

		for(final SpreadSlot slot : slots){
			// Matches by cardId, not by object identity.
			if(slot.getCard() != null && slot.getCard().cardId == card.cardId){
				cardSlot = slot;
				break;
			}
		}

		return cardSlot;
	}

	/**
	 * Bounding box of all placed cards. Only rotation 180 swaps width and height. For example, a
	 * 100x150 card at (10,20) reaches (110,170), or (160,120) at 180.
	 */
	public CardSize getLayoutSize(final Resources res) {
		final CardSize layoutSize = new CardSize();
		final CardSize cardSize = TarotRegistry.cardManager.getCardSize(this.cardSize, 0f);

		loadSlots();

		for (final SpreadSlot slot : slots) {
			if(slot.rotation == 180){
				layoutSize.width = Math.max(layoutSize.width, slot.x + cardSize.height);
				layoutSize.height = Math.max(layoutSize.height, slot.y + cardSize.width);
			} else {
				layoutSize.width = Math.max(layoutSize.width, slot.x + cardSize.width);
				layoutSize.height = Math.max(layoutSize.height, slot.y + cardSize.height);
			}
		}

		return layoutSize;
	}

	/**
	 * Retrieves the user-friendly name of the spread
	 * @return
	 */
	public String getTitle(){
		return title;
	}
	/**
	 * Builds the pile of reordered cards to place in the spread
	 * @param context
	 * @return
	 */
	public List<Card> drawCards(final Context context, final long seed){
		List<Card> cards = null;
		loadSlots();

		if(slots != null){
			// Placement follows assignCards, so linked slots are filled from their sources
			// afterwards.
			cards = TarotRegistry.cardProvider.loadCards(context, this, seed);
			assignCards(cards);
		}

		return cards;
	}

	/**
	 * Sets/overrides the card for the given position
	 * @param position one-based slot position
	 * @param card
	 */
	public void setCard(final int position, final Card card){
		// Position is one-based. 0 or a position past the last slot throws
		// IndexOutOfBoundsException.
		loadSlots();

		slots.get(position - 1).setCard(card);
	}

	public void saveToBundle(final Bundle unitKey) {
		// Save the spread ID
		unitKey.putLong("spread_id", id);

		// Save the card selections (If any)
		final int slotCount = getSlotCount();

		// Only save if the spread has slots
		if (slotCount > 0) {
			final int[] cards = new int[slotCount];
			final boolean[] revFlags = new boolean[slotCount];
			final boolean[] shownFlags = new boolean[slotCount];

			int i = 0;

			// getSlotCount has already loaded slots, so this walks the list the arrays were sized
			// for.
			for (final SpreadSlot slot : loadSlots()) {
				final Card card = slot.getCard();

				if (card != null) {
					cards[i] = card.getCardId();
					shownFlags[i] = card.isMarked();
					revFlags[i] = card.isFlagged();
				} else {
					// Empty slots store -1 with both flags false; fromBundle skips -1.
					cards[i] = -1;
				}

				++i;
			}

			unitKey.putIntArray("spread_cards", cards);
			unitKey.putBooleanArray("shown_status", shownFlags);
			unitKey.putBooleanArray("reverse_status", revFlags);
		}

		// Only non-null arguments are written, so fromBundle leaves absent ones null and
		// preferences apply.
		if(reverseArg != null)
			unitKey.putBoolean("supports_reverse", reverseArg.booleanValue());

		if (majorsArg != null)
			unitKey.putBoolean("majors_only", majorsArg);

		if (blankArg != null)
			unitKey.putBoolean("use_blank", blankArg);

        if(question != null){
            unitKey.putString("question", question);
        }

        if(price != null){
            unitKey.putString("price", price);
        }
	}
	
	/**
	 * Used to append slots to a spread
	 * @param slot
	 */
	public void addSlot(final SpreadSlot slot){
		loadSlots();

		// loadSlots can hand back whatever the database returned, so null is handled here.
		if(slots == null)
			slots = new ArrayList<SpreadSlot>();

		slots.add(slot);
	}

	/**
	 * Takes in a pile of cards and assigns them to all the empty slots. If
	 * there are 4 empty slots, the first 4 cards are assigned.
	 * @param cardPile
	 */
	public void assignCards(final List<Card> cardPile){
		// The pile must hold at least one card per empty unlinked slot, or get() throws. Linked
		// slots are filled afterwards, once their sources have cards.
		loadSlots();

		if(slots != null){
			boolean linkedCardsExist = false;
			int c = 0;

			for(final SpreadSlot slot : slots){
				if(slot.linkSource != null){
					// Mark the fact that there is still a card to place
					linkedCardsExist = true;
				} else if(slot.getCard() == null){
					slot.setCard(cardPile.get(c++));
				}
			}

			// Now, fill the spread with the linked data
			if(linkedCardsExist)
				fillLinkedSlots();
		}
	}

	/**
	 * Whether this spread uses reverse cards.
	 * @return
	 */
	public boolean isReverseSupported(final Context context) {
		// Precedence: stored override, then bundle argument, then user preference.
		boolean returnReverse = CardPrefs.isReverseCards(context);

		if (reverseOverride != null) {
			returnReverse = reverseOverride;
		} else if (reverseArg != null) {
			returnReverse = reverseArg;
		}

		return returnReverse;
	}

	/**
	 * Updates the price of this spread
	 *
	 * @param newPrice
	 * @return true if an updated occurred
	 */
	public boolean updatePrice(final String newPrice) {
		boolean update = false;

		// Null is ignored. Returns true only when the value actually changed.
		if (newPrice != null && !newPrice.equals(price)) {
			price = newPrice;
			update = true;
		}

		return update;
	}

	/**
	 * Available simply describes if There is any way the user can access this spread
	 * @return
	 */
	public boolean isAvailable(final boolean reverseStatus) {
		// Spreads without a SKU are always available
		boolean available = isUnlocked();

		if(!available){
			// Some spreads can be enabled if the user has enabled reverse cards
			if(reverseAllowed && reverseStatus){
				available = true;
			} else if(deck != null){
				// Otherwise the owning package decides
				available = deck.purchased;
			}
		}

		return available;
	}

	public Card getCardAt(final int index) {
		final List<Card> cards = getCards();

		// The index counts placed cards, not slots, because getCards skips empty slots.
		return cards != null && cards.size() > index ? cards.get(index) : null;
	}

	public String getName() {
		// A single-slot spread takes its card's name. Otherwise shareTitle is preferred over
		// title.
		return isSingleCard() ? getCardAt(0).name : shareTitle == null ? title : shareTitle;
	}

	public void setCards(final List<Card> cards){
		loadSlots();

		if(slots != null){
			int c = 0;

			// cards needs at least one entry per slot. A null entry clears that slot.
			for(final SpreadSlot slot : slots){
				slot.setCard(cards.get(c++));
			}
		}
	}

	/**
	 * Explicitly set the unlock status
	 *
	 * @param unlocked
	 */
	public void setUnlocked(final boolean unlocked) {
		this.unlocked = unlocked;
	}

	public boolean usesMajorsOnly(final Context context) {
		boolean returnMajors = CardPrefs.isMajorsOnly(context);

		if (majorsOverride != null) {
			returnMajors = majorsOverride;
		} else if (majorsArg != null) {
			returnMajors = majorsArg;
		}

		return returnMajors;
	}

	/**
	 * Query the current state of the spread to determine if the given
	 * card is already in use.
	 *
	 * @param card
	 * @return
	 */

	public boolean containsCard(final Card card) {
		loadSlots();
		boolean full = false;

		for (final SpreadSlot slot : slots) {
			// Keeps scanning after a match. The result is true if any slot holds a card with the
			// same cardId.
			full = slot.getCard() != null && slot.getCard().cardId == card.cardId || full;
		}

		return full;
	}

	/**
	 * Puts the card in the first empty slot
	 *
	 * @param card
	 */
	public void placeCard(final Card card) {
		loadSlots();

		// Linked slots are skipped. Nothing happens when no empty slot remains.
		for (final SpreadSlot slot : slots) {
			if (slot.getCard() == null && slot.linkSource == null) {
				slot.setCard(card);
				break;
			}
		}
	}

	public boolean hasNoResource() {
		return resource == null;
	}

	public boolean usesBlankCards(final Context context) {
		boolean returnBlank = CardPrefs.isBlankCard(context);

		if (blankOverride != null) {
			returnBlank = blankOverride;
		} else if (blankArg != null) {
			returnBlank = blankArg;
		}

		return returnBlank;
	}

	/**
	 * Updates the unlock status of this spread
	 *
	 * @param unlocked
	 * @return true if the status changed
	 */
	public boolean updateUnlocked(final boolean unlocked) {
		boolean giptify = false;

		if (this.unlocked != unlocked) {
            this.unlocked = unlocked;
            giptify = true;
        }

		return giptify;
	}
	
	/**
	 * Retrieves the schemas which contain this spread, ordered by
	 * descending match count.
	 * 
	 * @param context
	 * @return
	 */
	public synchronized List<ResultEntry> getGroups(final Context context){
		// Computed on the first call and then reused. Nothing in this class clears it.
		if(groups == null){
			loadSlots();

			final boolean premium = CardPrefs.isPro(context);
			groups = new ArrayList<ResultEntry>();
			final Map<Integer,ResultEntry> gmap = new HashMap<Integer,ResultEntry>();
			
			for(final SchemaOption schemaOption : TarotRegistry.getAvailableSpreads(context)){
				final Deck deck = schemaOption.getOption().getProduct();
				
				// Skip premium decks that aren't available unless the user is premium
				if(premium || !deck.premium || deck.isAvailable()){
					final int ex = schemaOption.countMatches(context, this);
					
					// Keyed by match count, so of several schemas with equal counts only the last
					// is kept.
					if(ex > 0)
						gmap.put(ex, new ResultEntry(schemaOption, ex));
				}
			}
			
			// Move them into an ordered list
			if(!gmap.isEmpty()){
				// TreeSet sorts ascending, so walking back gives descending order. For example,
				// counts {2,5,3} come out as 5, 3, 2.
				final Object[] keys = new TreeSet<Integer>(gmap.keySet()).toArray();
				
				for(int r = keys.length - 1; r >= 0; --r){
					groups.add(gmap.get(keys[r]));
				}
			}
		}
		
		return groups;
	}

	/**
	 * A spread without a SKU is always unlocked.
	 *
	 * @return
	 */
	public boolean isUnlocked() {
		return sku == null ? true : unlocked;
	}

	public boolean isFull(final boolean linked) {
		// Does not load slots, so it reports false until they are loaded. With linked true, empty
		// linked slots also count as unfilled.
		if(slots == null || slots.isEmpty()){
			return false;
		} else {
			for (final SpreadSlot slot : slots) {
				if(slot.getCard() == null && (slot.linkSource == null || linked)){
					/*
					 * If the slot is not assigned a card AND either
					 * has no link source, or linked slots are to be
					 * considered, the spread is NOT full.
					 */
					return false;
				}
			}
			
			return true;
		}
	}
	
	// Get the cards on-demand
	public List<SpreadSlot> loadSlots(){
		// Loads once. An id of 0 or less (unsaved) gets an empty list instead of a query.
		if (slots == null){
			if(id > 0)
				slots = TarotRegistry.database.getSpreadCards(this);
			else
				slots = new ArrayList<SpreadSlot>();
		}
		
		return slots;
	}

	/**
	 * Converts the spread slots to a list of the placed cards
	 * 
	 * @return
	 */
	public List<Card> getCards(){
		loadSlots();
		final List<Card> cards = new ArrayList<Card>(slots.size());
		
		for(final SpreadSlot slot : slots){
			final Card card = slot.getCard();
			
			if(card != null)
				cards.add(card);
		}
		
		return cards;
	}
	
	public int getSlotCount(){
		loadSlots();
		
		return slots != null ? slots.size() : 0;
	}
	
	public int countFilledSlots(){
		loadSlots();
		int slotCount = 0;
		
		for(final SpreadSlot slot : slots){
			if(slot.getCard() != null)
				++slotCount;
		}
		
		return slotCount;
	}

	/**
	 * Counts the number of slots that are still "empty"
	 * 
	 * @return
	 */
	public int countEmptySlots() {
		loadSlots();
		int slotCount = 0;

		for (final SpreadSlot slot : slots) {
			// If there's no card in the slot AND no linked value
			if (slot.getCard() == null && slot.linkSource == null)
				++slotCount;
		}

		return slotCount;
	}
	
	/**
	 * Determines if there's only a single slot in this spread.
	 * 
	 * @return
	 */
	public boolean isSingleCard(){
		// Counts all slots, linked ones included.
		return getSlotCount() == 1;
	}
	
	/**
	 * Walks the pile of slots, copying the corresponding card data from a slot to the linked slot
	 */
	public void fillLinkedSlots(){
		// Uses slots as already loaded; assignCards loads them before calling this.
		for(final SpreadSlot slot : slots){
			if(slot.linkSource != null){
				slot.setCard(TarotRegistry.cardManager.pickLinkedCard(slots, slot));
			}
		}
	}

	/**
	 * Iterates the slots and returns the first unlinked slot where no card has been placed
	 * @return
	 */
	public SpreadSlot findFirstEmptySlot(){
		loadSlots();
		
		for(final SpreadSlot s : slots){
			if(s.getCard() == null && s.linkSource == null)
				return s;
		}
		
		return null;
	}
}
