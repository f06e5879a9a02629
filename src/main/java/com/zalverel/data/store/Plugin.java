package com.zalverel.data.store;

/**
 * A row of the plugin table: an add-on app linked to a deck.
 */
public class Plugin {
	public long id;
	public int type;
	public String title;
	public String iconResource;
	public String packageName;
	public long deckId;
	public String description;
	public String credits;
	public String fullDescription;
}
