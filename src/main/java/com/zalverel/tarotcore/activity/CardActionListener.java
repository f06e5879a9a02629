/*
 * Callback through which an activity asks to show a deck's card for a spread id.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;

import com.zalverel.data.store.DeckInfo;

public interface CardActionListener {
	public void showCard(Activity activity, DeckInfo deckInfo, int spreadId, boolean openTitle);
}
