package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;

import java.util.List;

/**
 * CardProvider
 */
public interface CardProvider {

	/**
	 * Load cards in provided spread
	 * @param context 		client context
	 * @param theSpread		spread to query against
	 * @param seed			seed value
	 *
	 * @return list of cards
	 */
	List<Card> loadCards(final Context context, final Spread theSpread, final long seed);
}
