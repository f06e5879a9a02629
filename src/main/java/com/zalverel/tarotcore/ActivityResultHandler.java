/*
 * Declares what a screen handler offers: four show methods, each opening one store object (a Deck,
 * Spread, Product or Theme) for a BaseActivity and reporting to a SelectionListener, plus a close
 * callback and an activity-result hook that returns a boolean.
 */
package com.zalverel.tarotcore;

import android.content.Intent;

import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarotcore.activity.BaseActivity;

public interface ActivityResultHandler {

	void showEntry(BaseActivity aActivity, Deck aEntry, SelectionListener aParent);
	void showReading(BaseActivity aActivity, Spread aReading, SelectionListener aParent);
	void showNote(BaseActivity aActivity, Product aNote, SelectionListener aParent);
	void showSettings(BaseActivity aActivity, Theme aAccount, SelectionListener aParent);
	void onScreenClosed();
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
