/*
 * Holds one card's identity, its per-reading display state (flag, mark, hidden, position) and
 * lazily filled detail maps plus per-deck DeckInfo lists. When a parent is set, the detail
 * accessors forward to it, so reads and writes land on the root card; on the root, they first call
 * the database's loadCardDetails whenever state equals MODE_SECOND, which clearCards sets. Static
 * parsers rebuild cards from the colon-separated records written by toSaveString and from notes
 * lines, fetching the card from the card manager and changing that object in place.
 */
package com.zalverel.data.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.util.CardText;
import com.zalverel.tarot.util.ViewUtils;

public class Card {
	
	public static int MODE_FIRST = 0;
	
	// Details are loaded lazily from the database while in this mode
	public static int MODE_SECOND = 1;
	public static int MODE_THIRD = 2;
	public static int MODE_FOURTH = 3;
	
	public static String KEYWORDS_TAG = "keywords";

	// Identifier
	public int cardId;
	
	// The card name
	public String name;
	
	// Card image resources
	public int imageIndex;
	
	// The type of content for description
	public int textType;
	
	// Enabled?
	public boolean enabled = true;
	
	// The parent
	private Card parent = null;

	// Data
	private String description;
	
	/**
	 * Filled only through putField; getFieldValue reads the entry keyed by
	 * TarotDeck.riderDeckName.
	 */
	private Map<String, String> primaryFields = new HashMap<String, String>();
	/**
	 * Holds extra texts by type, such as the "personal" notes that fromSavedNotes writes and
	 * saves.
	 */
	private Map<String, String> secondaryFields = new HashMap<String, String>();
	
	/**
	 * Insertion-ordered, so getAllCards and getDecks list decks in the order their first DeckInfo
	 * arrived through addCard.
	 */
	private Map<Deck, List<DeckInfo>> cardsByDeck = new LinkedHashMap<Deck, List<DeckInfo>>();
	
	// State and flags
	private boolean flagged = false;
	private boolean marked = false;
	private boolean hidden = false;
	
	// Display info 
	private int position;
	private String positionLabel;
	
	// Load mode
	int state = Card.MODE_FIRST;
	
	public Card(int id) {
		this.cardId = id;
	}
	
	/**
	 * Only textType 1 gets a description, fetched from CardText by imageIndex; for any other type
	 * description stays null.
	 */
	public Card(int id, String name, int imageIndex, int textType){
		this(id);
		this.name = name;
		this.imageIndex = imageIndex;
		this.textType = textType;
		if (textType == 1) {
			this.description = CardText.getDescription(imageIndex);
		}
	}
	
	/**
	 * Parses a record such as "12:3:1" into card 12 at position 3, flagged, with the position
	 * label cleared; setFlagged keeps the old flag if the card is disabled. A record without
	 * exactly three parts, or an unknown id, is logged and yields null, and a non-numeric id or
	 * position throws NumberFormatException.
	 */
	public static Card fromSavedCard(String entry) {

		Card card = null;
		String[] pieces = entry.split(":");
		if (pieces.length == 3) {

			int cardId = Integer.parseInt(pieces[0]);
			int position = Integer.parseInt(pieces[1]);
			boolean flagged = "1".equals(pieces[2]);
				
			// Detect the card
			card = TarotRegistry.cardManager.getCard(cardId);
			if (card != null) {
				
				card.setFlagged(flagged);
				card.setPosition(position, null);
			} else {
				ViewUtils.logError("Card", "parseSavedCSVCard", "could not find card : " + entry);
			}
		} else {
			ViewUtils.logError("Card", "parseSavedCSVCard", "invalid entry: " + entry);
		}
		return card;
	}
	
	/**
	 * Unpacks the list built by SavedReading.toCsvFields: "[[12:3:1]-[7:0:0]]" loses its outer
	 * brackets and is split on "-", and each piece loses its own brackets. Unresolved entries are
	 * logged and left out, so the list may be shorter than the input.
	 */
	public static List<Card> fromSavedCardList(String validEntries) {
		
		List<Card> allCards = new ArrayList<Card>();
		
		// Extract substrings
		String trimmed = validEntries.substring(1, validEntries.length()-1);		
		for (String cardString : trimmed.split("-")) {

			// Extract card data
			String cardLine = cardString.substring(1, cardString.length()-1);
			
			Card card = Card.fromSavedCard(cardLine);
			if (card != null) {
				allCards.add(card);
			} else {
				ViewUtils.logError("Card","parseSavedCSVCards", "got null card : " + cardLine);
			}
		}
		return allCards;
	}
	
	/**
	 * Expects card id and CSV-escaped notes; overwrite replaces the "personal" extra, otherwise
	 * the notes are appended after a blank line, or stored as they are when none existed. The
	 * result is saved to the database; a wrong field count or unknown id is logged and returns
	 * null.
	 */
	public static Card fromSavedNotes(String[] strings, boolean overwrite) {

		Card card = null;
		if (strings.length == 2) {
	
			// Get data
			int cardId = Integer.parseInt(strings[0]);
			String notes = org.apache.commons.lang3.StringEscapeUtils.unescapeCsv(strings[1]);
	
			// Get the card
			card = TarotRegistry.cardManager.getCard(cardId);
			if (card != null) {
	
				if (overwrite) {
	
					card.setExtra("personal", notes);
				} else {
					
					String oldLegend = card.getExtra("personal");
					card.setExtra("personal", oldLegend == null ? notes : oldLegend + "\n\n" + notes);
				}
				TarotRegistry.database.saveCardText(cardId, "personal", card.getExtra("personal"));
			} else {
	
				ViewUtils.logError("Card", "parseSavedNotesCSVLine", "Could not find card for line: " + strings.toString());
			}
		} else {
			ViewUtils.logError("Card", "parseSavedNotesCSVLine", "Invalid card notes line: " + strings.toString());
		}		
		return card;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	/**
	 * Goes up to the parent if one is set; unlike getPrimaryFields it never triggers a lazy load.
	 */
	public String getFieldValue(String type) {

		String deck = TarotDeck.riderDeckName;
		return parent == null ? primaryFields.get(deck) : parent.getFieldValue(deck);
	}

	public Map<String, String> getPrimaryFields() {

		Map<String, String> fields = null;
		if (parent == null) {
			
			// Loads details before exposing the map; the same check guards the other detail
			// accessors below, but not putField.
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			fields = primaryFields;
		} else {
			fields = parent.getPrimaryFields();
		}
		return fields;
	}
	
	public Map<String, String> getSecondaryFields() {

		Map<String, String> fields = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			fields = secondaryFields;
		} else {
			fields = parent.getSecondaryFields();
		}
		return fields;
	}
	
	public void putField(String type, String content) {
		// Writes straight to this card's own map, with no parent forwarding and no lazy-load
		// check.
		primaryFields.put(type, content);
	}

	public void putExtra(String type, String content) {

		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			secondaryFields.put(type, content);
		} else {
			parent.putExtra(type, content);
		}
	}
	
	public String getExtra(String type) {
		String extra = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			extra = secondaryFields.get(type);
		} else {
			extra = parent.getExtra(type);
		}		
		return extra;
	}
	
	public void setExtra(String type, String content) {
		
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			secondaryFields.put(type, content);
		} else {
			parent.setExtra(type, content);
		}
	}

	/**
	 * Setting MODE_SECOND makes the next detail access on this card reload from the database.
	 */
	public void clearCards() {
		state = MODE_SECOND;
		cardsByDeck.clear();
	}
	
	public String[] toKeyParts(String type) {
		return new String[] {
			String.valueOf(getCardId()), 
			type
		};
	}
	
	/**
	 * Builds a new flat list of every deck's entries in deck insertion order, keeping only entries
	 * whose product is active; a child returns its parent's result.
	 */
	public synchronized List<DeckInfo> getAllCards() {
		
		List<DeckInfo> cards = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			cards = new ArrayList<DeckInfo>();
			
			for (List<DeckInfo> deckCards : cardsByDeck.values()) {

				for (DeckInfo info : deckCards) {			
					if (info.getProduct().active) {
						cards.add(info);
					}
				}
			}
		} else {
			cards = parent.getAllCards();
		}
		return cards;
	}
	
	public int getImageIndex() {
		return imageIndex;
	}
	
	/**
	 * Returns the stored list itself, so changes by callers affect this card; null when no entry
	 * was added for that deck.
	 */
	public List<DeckInfo> getCardsForDeck(Deck product) {
		
		List<DeckInfo> cards = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			cards = cardsByDeck.get(product);
		} else {
			cards = parent.getCardsForDeck(product);
		}
		return cards;
	}
	
	/**
	 * With inactive false, premium decks that are not available are dropped; the list is a fresh
	 * copy of the keys, so removing from it leaves cardsByDeck untouched.
	 */
	public List<Deck> getDecks(boolean inactive) {
		
		List<Deck> decks = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			decks = new ArrayList<Deck>(cardsByDeck.keySet());
		} else {
			decks = parent.getDeckKeys();
		}
		if (!inactive && decks != null) {
			
			for (Iterator<Deck> iter = decks.iterator(); iter.hasNext();) {
				Deck deck = iter.next();
				if (deck.premium && !deck.isAvailable()) {
					iter.remove();
				}
			}
		}
		return decks;
	}
	
	public List<Deck> getDeckKeys() { 
		
		List<Deck> decks = null;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			decks = new ArrayList<Deck>(cardsByDeck.keySet());
		} else {
			decks = parent.getDeckKeys();
		}		
		return decks;
		
	}
	
	public void resetFlags() {

		flagged = false;
		marked = false;
		hidden = false;
	}
	
	public void setPosition(int pos, String name) {
		position = pos;
		positionLabel = name;
	}
	
	/**
	 * Ignored while the card is disabled.
	 */
	public void setFlagged(boolean val) {
		
		if (enabled) {
			flagged = val;
		}
	}
	
	public void setMarked(boolean val) {
		marked = val;
	}
	
	public void setHidden(boolean val) {
		hidden = val;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public int getCardId() {
		return cardId;
	}
	
	/**
	 * Id-based hashing, matching equals, lets cards with the same id share one key in maps such as
	 * SearchFilter's matches.
	 */
	@Override
	public int hashCode() {
		return cardId;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	public int getType() {
		return textType;
	}
	
	public boolean isFlagged() {
		return flagged;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getPositionLabel() {
		return positionLabel;
	}
	
	/**
	 * Create the save record used for CSV export
	 */
	public String toSaveString() {
		// Read back by fromSavedCard: card 12 at position 3, flagged, gives "12:3:1"; the position
		// label is not saved.
		return getCardId() + ":" + position + ":" + (flagged ? "1" : "0");
	}

	/**
	 * Searches only the list for the entry's own product.
	 */
	public boolean containsCard(DeckInfo card) {

		boolean contains = false;
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			List<DeckInfo> decks = cardsByDeck.get(card.getProduct());
			contains = decks != null && decks.contains(card);
		} else {
			contains = parent.containsCard(card);
		}
		return contains;
	}
	
	/**
	 * Groups entries by product, creating the list the first time a deck is seen; duplicates are
	 * not filtered.
	 */
	public void addCard(DeckInfo card) {
				
		if (parent == null) {
			
			if (state == MODE_SECOND) {
				TarotRegistry.database.loadCardDetails(null, this);
			}
			Deck deck = card.getProduct();
			
			List<DeckInfo> cardList = cardsByDeck.get(deck);
			if (cardList == null) {
				cardList = new ArrayList<DeckInfo>();
				cardsByDeck.put(deck, cardList);
			}
			cardList.add(card);
		} else {
			parent.addCard(card);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof Card && ((Card)o).getCardId() == cardId);
	}
}
