package com.zalverel.data.store;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of spread packages, iterable as a flat list of package
 * headers followed by their spreads.
 */
public class Collection2 {

	public long id;
	public int order;
	public String name;
	public String subtitle;
	public String description;
	public String website;
	public String resource;
	
	// This list of products represents the packages that have available spreads
	private transient List<Product> availableDecks = null;
	private List<Product> decks = null;

	/**
	 * Retrieves the package header or spread at the given position of the flat list
	 * 
	 * @param index
	 * @return Object this can be a spread, product or null
	 */
	public Object getItem(final int index) {
		// Flat list: each available product, then its unlocked spreads. For example, A with 2
		// spreads and B with 1 give 0=A, 1-2=A's spreads, 3=B, 4=B's spread, 5=null. Always null
		// before refreshAvailable.
		if (availableDecks != null) {
			int pos = 0;

			for(final Product product : availableDecks){
				if (index == pos) {
					// This is a header...
					return product;
				} else
					++pos;

				final List<Spread> spreads = product.getUnlockedSpreads();
				final int spreadCount = spreads.size();

				// When the index lies past this product's spreads, the whole block is skipped at
				// once.
				if(index < pos + spreadCount){
					// The index is contained in these spreads
					for(final Spread spread : spreads){
						if (index == pos) {
							return spread;
						} else
							++pos;
					}
				} else {
					// Skip the comparison for all these spreads
					pos += spreadCount;
				}
			}
		}

		return null;
	}

	public List<Product> getDecks() {
		return decks;
	}

	public void setDecks(final List<Product> decks){
		this.decks = decks;
	}

	public void addDeck(final Product product){
		if(decks == null)
			decks = new ArrayList<Product>();

		decks.add(product);
	}

	/**
	 * Calculates an ordered list of available decks for use in the collection
	 * @return true if at least one deck is available
	 */
	public boolean refreshAvailable(){
		availableDecks = new ArrayList<Product>();
		boolean hasOne = false;

		// decks must be set before this is called. availableDecks is rebuilt on every call.
		for(final Product product : decks){
			if(product.partitionSpreads()){
				availableDecks.add(product);
				hasOne = true;
			}
		}

		return hasOne;
	}

	public int countItems(){
		int count = 0;

		if(availableDecks != null){
			// Walks decks, counting a header plus spreads for each product with unlocked spreads.
			// Returns 0 until refreshAvailable has run.
			for(final Product product : decks){
				final List<Spread> spreads = product.getUnlockedSpreads();
				// Spreads plus one for the header
				if(spreads.size() > 0)
					count += spreads.size() + 1;
			}
		}

		return count;
	}
}
