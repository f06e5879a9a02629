/*
 * Holds one deck's metadata, unlock state and lazily loaded card list, with identity based only on
 * deckId. getCards fetches the list from the database the first time it runs for a positive deckId
 * and uses an empty list otherwise; addCard calls it first so the list exists before appending.
 * isAvailable reports the unlocked flag, which changeUnlocked sets while reporting whether it
 * changed.
 */
package com.zalverel.data.store;

import android.content.res.Resources;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class Deck {
	
	// ID
	public long deckId;
	
	// Display mode: 0 for list, 1 for grid
	public int displayMode = 0;
	
	public String name;
	
	public String code;
	
	public boolean active = true;
	
	// Drawable resource name, resolved lazily to an id
	public String drawableName;
	private int drawableResId;
	
	public String group;	
	
	// Premium flag
	public boolean premium = false;

	// Unlock state
	private boolean unlocked = false;
	
	public int position = 0;
	public boolean visible = true;

	// Display data
	public transient String displayName;

	public String shortName;
	public String longName;
	public String color;
	public String badge;
	public int level;
	
	// Loaded lazily from the database
	private List<DeckInfo> cards;
	
	public String url;
	
	public String description;
	public String subtitle;
	public int sortIndex;
	public String type;
	public String tag;
	public String backName;
	public int count;
	
	public transient List<DeckInfo> cachedCards;
	
	/**
	 * Resolves drawableName in the app's package and caches the id; zero marks "unresolved" and
	 * getIdentifier returns zero for a missing name, so a missing drawable is looked up again on
	 * every call.
	 */
	public int getDrawableResId(Resources res) {
		if (drawableResId == 0) {
			if (drawableName != null) { 
				drawableResId = res.getIdentifier(TarotRegistry.packageName + ":drawable/" + drawableName, null, null);
			}
		}
		return drawableResId;
	}

	public void addCard(DeckInfo card) {
		
		getCards();
		cards.add(card);
	}
	
	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public boolean isAvailable() {
		return isUnlocked();
	}
	
	public boolean updateDisplayName(String displayName) {

		boolean updated = false;
		if (displayName != null && !displayName.equals(this.displayName)) {
			
			this.displayName = displayName;
			updated = true;
		}
		return updated;
	}
	
	/**
	 * Matching ignores case; any other value is logged and the current mode is kept.
	 */
	public void setDisplayMode(String mode) {
		
		if ("list".equalsIgnoreCase(mode)) {
			displayMode = 0;
		} else if ("grid".equalsIgnoreCase(mode)){
			displayMode = 1;
		} else {
			ViewUtils.logError(this, "setMode", "Uknown schema mode: " + mode);
		}		
	}
	
	public boolean isUnlocked() {
		return unlocked;
	}
	
	/**
	 * Returns true only when the stored value actually changes.
	 */
	public boolean changeUnlocked(boolean unlocked) {
		
		boolean modified = false;
		if (this.unlocked != unlocked) {

			this.unlocked = unlocked;
			modified = true;
		}
		return modified;
	}
	
	public List<DeckInfo> getCards() {
		
		if (cards == null) {
			if (deckId > 0) {
				cards = TarotRegistry.database.getSchemaOptions(deckId);
			} else {
				cards = new ArrayList<DeckInfo>();
			}
		}
		return cards;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof Deck && ((Deck)o).deckId == deckId);
	}
	
	@Override
	public int hashCode() {
		return (int)deckId;
	}
}
