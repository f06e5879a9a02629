/*
 * Holds one store product and its spreads, and splits those spreads into unlocked and locked lists
 * for display. The split lists exist only after partitionSpreads runs. Until then, getSpreadCount
 * with which 1 or 2 returns 0 and getSpread returns null. The split uses the purchased flag as it
 * stands at that moment, so after setPurchased or setSpreads changes anything, partitionSpreads
 * must run again. setPrice and setPurchased report whether the value actually changed.
 */
package com.zalverel.data.store;

import com.zalverel.tarot.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class Product {
	public long productId;
	public long artistId = -1;
	public int order;
	public Collection2 category;

	public String title;
	public String subtitle;
	public String description;
	public String sku;
	public String price;
	public String resource;
	public boolean premium = false;
	public boolean purchased;

	private List<Spread> spreads;
	/**
	 * Filled only by partitionSpreads; transient so serialization skips the derived lists.
	 */
	private transient List<Spread> unlockedSpreads = null; 
	private transient List<Spread> lockedSpreads = null;
	
	// which: 0 = all spreads, 1 = unlocked spreads, 2 = locked spreads
	public int getSpreadCount(byte which) {
		List<Spread> toCount = null;
		
		if (which == 0)
			toCount = spreads;
		else if (which == 1) 
			toCount = unlockedSpreads;
		else if (which == 2)
			toCount = lockedSpreads;

		if (toCount == null)
			return 0;
		else
			return toCount.size();	
	}
	
	/**
	 * An index at or past the end of the chosen list is logged and yields null. An unknown which
	 * value, or a list not built yet, also yields null.
	 */
	public Spread getSpread(int index, byte which) {
		Spread spread = null;
		List<Spread> toGet = null;
		if (which == 0) {
			toGet = spreads;
			if (toGet != null) 
				if (toGet.size() > index)
					spread = toGet.get(index);
				else
					ViewUtils.logError(this, "getSpread", title + " - index out of bounds " + index + " spread size " + spreads.size());
		} else if (which == 1) {
			toGet = unlockedSpreads;
			if (toGet != null) 
				if (toGet.size() > index)
					spread = toGet.get(index);
				else 
					ViewUtils.logError(this, "getSpread", title + " - index out of bounds " + index + " spread size " + unlockedSpreads.size() + " type="+which);
		} else if (which == 2) {
			toGet = lockedSpreads;
			if (toGet != null) 
				if (toGet.size() > index)
					spread = toGet.get(index);
				else
					ViewUtils.logError(this, "getSpread", title + " - index out of bounds " + index + " spread size " + lockedSpreads.size() + " type="+which);
		}

		return spread;
	}

	public List<Spread> getSpreads() {
		return spreads;
	}
	
	/**
	 * Creates the list on first use, so a product loaded without spreads can still collect them
	 * one by one.
	 */
	public void addSpread(Spread spread) {
		if (spreads == null)
			spreads = new ArrayList<Spread>();
		spreads.add(spread);
	}
	
	public void setSpreads(List<Spread> spreads) {
		this.spreads = spreads;
	}

	
	/**
	 * A null price is ignored. Returns true only when the stored text changed.
	 */
	public boolean setPrice(String price) {
		boolean result = false;
		if (price != null && !price.equals(this.price)) {
			this.price = price;
			result = true;
		}
		return result;
	}
	
	public boolean setPurchased(boolean purchased) {
		boolean result = false;
		if (this.purchased != purchased) {
			this.purchased = purchased;
			result = true;
		}
		return result;
	}
	
	/**
	 * Rebuilds both lists from scratch each call. Example: purchased false with spreads A
	 * (unlocked) and B (locked) gives unlocked [A], locked [B] and true. Purchased true puts every
	 * spread in unlocked. No spreads gives two empty lists and false.
	 */
	public boolean partitionSpreads() {
		// subdivide the spreads into locked/unlocked
		boolean anyUnlocked = false;
		unlockedSpreads = new ArrayList<Spread>();
		lockedSpreads = new ArrayList<Spread>();
		
		if (spreads != null) {			
			for (Spread spread : spreads) {
				boolean unlocked = purchased || spread.isUnlocked();

				if (unlocked) {
					unlockedSpreads.add(spread);
					anyUnlocked = true;
				} else 
					lockedSpreads.add(spread);
			}
		}
		
		return anyUnlocked;
	}

	public List<Spread> getUnlockedSpreads() {
		return unlockedSpreads;
	}

	public List<Spread> getLockedSpreads() {
		return lockedSpreads;
	}

}
