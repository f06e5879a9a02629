/*
 * Robolectric tests of the data layer below the screens: the content of the database after the
 * first start, a saved reading read back with its cards, seeded deals, and a linked slot that
 * derives its card from other slots. The @Before method reruns the first start for every test
 * through TestState.startFresh, so each test sees the same starting deck and spreads. The two
 * helpers build slots and turn card lists into comparable lists of ids.
 */
package com.zalverel.tarot2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ModelLayerTest {

    private Context context;

    @Before
    public void freshStart() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    @Test
    public void firstStartFillsTheEmptyDatabase() {
        assertTrue(context.getDatabasePath("tarot.db").exists());
        assertEquals(78, TarotRegistry.cardManager.getCards().size());
        // Spread ids paired by index with their expected slot counts; for example, spread 3 has 3
        // slots.
        long[] spreads = {1, 2, 3, 55555};
        int[] slots = {1, 1, 3, 1};
        for (int i = 0; i < spreads.length; i++) {
            Spread spread = TarotRegistry.database.getSpread(spreads[i]);
            assertNotNull("spread " + spreads[i], spread);
            assertEquals(slots[i], spread.getSlotCount());
        }
        // majors keep _id = number, which the linked-card sums rely on
        assertEquals(21, TarotRegistry.database.getCard(21).imageIndex);
    }

    @Test
    public void savedReadingComesBackWithItsCards() {
        Spread spread = TarotRegistry.database.getSpread(3);
        List<Card> dealt = spread.drawCards(context, 42L);
        long id = TarotRegistry.database.addReading(new SavedReading(spread));
        assertTrue(id > 0);

        SavedReading back = TarotRegistry.database.getSavedSpread(id);
        // The cards come back only through loadCards, which has to succeed before the comparison.
        assertTrue(back.loadCards());
        assertEquals(ids(dealt), ids(back.getSpread().getCards()));
    }

    @Test
    public void dealIsRepeatableAndHasNoRepeats() {
        Spread spread = TarotRegistry.database.getSpread(3);
        List<Card> first = TarotRegistry.cardManager.dealSpread(context, spread, 7L);
        Set<Integer> distinct = new HashSet<>(ids(first));
        // A set of equal size means that no card was dealt twice.
        assertEquals(first.size(), distinct.size());
        assertTrue(first.size() >= 3);
        // The same seed of 7 gives the same cards in the same order.
        assertEquals(ids(first), ids(TarotRegistry.cardManager.dealSpread(context, spread, 7L)));
    }

    @Test
    public void linkedSlotTakesTheReducedSumOfItsSources() {
        List<SpreadSlot> slots = new ArrayList<>();
        slots.add(slot(1, TarotRegistry.database.getCard(10)));
        slots.add(slot(2, TarotRegistry.database.getCard(15)));
        SpreadSlot linked = slot(3, null);
        linked.linkSource = "sum";
        // The two source positions of the linked slot, matching the positions of the two slots
        // above.
        linked.icon = "1, 2";
        slots.add(linked);

        // 10 + 15 = 25, above 21, so its digits are added: 2 + 5 = 7
        assertEquals(7, TarotRegistry.cardManager.pickLinkedCard(slots, linked).cardId);
        linked.linkSource = "other";
        // With any link source other than sum, no card is picked.
        assertFalse(TarotRegistry.cardManager.pickLinkedCard(slots, linked) != null);
    }

    private static SpreadSlot slot(int position, Card card) {
        SpreadSlot slot = new SpreadSlot();
        slot.position = position;
        slot.setCard(card);
        return slot;
    }

    /**
     * Cards are compared by cardId, in order.
     */
    private static List<Integer> ids(List<Card> cards) {
        List<Integer> ids = new ArrayList<>();
        for (Card card : cards) {
            ids.add(card.cardId);
        }
        return ids;
    }
}
