/*
 * Holds one deck's descriptive row, turns its resource names into drawable ids on demand, and
 * fetches its schema from the registry database by productId. DeckInfoCursor fills the public
 * fields; the two icon ids are computed later and kept in the object. Equality and hashing depend
 * only on id.
 */
package com.zalverel.data.store;

import android.content.res.Resources;

import com.zalverel.tarot2.TarotRegistry;

public class DeckInfo {

	public long id;
	public long productId;
	public String title;
	public String subtitle;
	public String resource;
	public String fullResource;
	public String description;
	public String wikipedia;
	public String adUrl;

	private int iconId = 0;
	private int fullIconId = 0;

	/**
	 * Gets the 'small' icon drawable id, resolved once and cached
	 * @return
	 */
	public int getIconId(final Resources res){
		// Zero is the "not yet resolved" marker, and getIdentifier also returns 0 when nothing
		// matches, so a missing drawable is searched for again on every call.
		if(iconId == 0 && resource != null){
			iconId =  res.getIdentifier(TarotRegistry.packageName + ":drawable/" + resource, null, null);
		}

		return iconId;
	}

	public Deck getProduct(){
		// The guard tests this row's id, not productId, before the schema lookup.
		if(id > 0){
			return TarotRegistry.database.getSchema(productId);
		} else
			return null;
	}

	/**
	 * Gets the 'large' icon drawable id, resolved once and cached
	 * @param res
	 * @return
	 */
	public int getFullIconId(final Resources res){
		if(fullIconId == 0 && fullResource != null){
			fullIconId =  res.getIdentifier(TarotRegistry.packageName + ":drawable/" + fullResource, null, null);
		}

		return fullIconId;
	}

	@Override
	public boolean equals(final Object o){
		// Only id is compared, so two instances with the same id but different titles are equal.
		return (o instanceof DeckInfo && ((DeckInfo)o).id == id);
	}

	@Override
	public int hashCode(){
		// The long id is narrowed to int; equal ids still give equal hashes, which keeps this
		// consistent with equals.
		return (int)id;
	}

	@Override
	public String toString(){
		String output = "";

		output += id;
		output += ":";
		output += productId;
		output += ", ";
		output += title;
		output += ", ";
		output += subtitle;
		output += ", ";
		output += resource;

		return output;
	}
}
