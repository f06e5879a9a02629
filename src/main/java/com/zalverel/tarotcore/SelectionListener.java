/*
 * Receives what screens report back: a screen change carrying its ActivityResultHandler plus flags
 * for menu items and list navigation, a text message, and the selection of a Deck, Spread, Product
 * or Theme with a forced flag.
 */
package com.zalverel.tarotcore;

import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;

public interface SelectionListener {

	void onScreenChanged(ActivityResultHandler aHandler, final boolean aShowMenuItems, final boolean aIsListNavigation);
	void	onMessage(String aMessage);

	void onEntrySelected(Deck aDeck, boolean aForced);
	void onReadingSelected(Spread aSpread, boolean aForced);
	void	onNoteSelected(Product aProduct, boolean aForced);
	void	onSettingSelected(Theme aTheme, boolean aForced);

}
