package com.zalverel.tarot2;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SpreadSlot;

import java.util.List;

/**
 * CardResolver
 */
public interface CardResolver {

	/**
	 * Find matching card using icon definition in {@link SpreadSlot}.
	 * @param slots all slots of the spread
	 * @param slot client slot containing icon data
	 * @return instance of {@link com.zalverel.data.store.Card}
	 */
	Card resolve(final List<SpreadSlot> slots, final SpreadSlot slot);
}
