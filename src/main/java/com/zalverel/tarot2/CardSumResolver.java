package com.zalverel.tarot2;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SpreadSlot;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves a card from the sum of the cards in the slot positions listed in the slot icon.
 */
public class CardSumResolver implements CardResolver {

    @Override
    public Card resolve(List<SpreadSlot> fullSpread, SpreadSlot theSlot) {
        Card resultCard = null;

        if (theSlot.icon != null) {
            List<SpreadSlot> cardArray = new ArrayList<>();
            // icon lists slot positions separated by commas, e.g. "1, 3". A non-numeric entry
            // makes parseInt throw.
            String[] splits = theSlot.icon.split("\\s*,\\s*");

            for (String split : splits) {
                for (SpreadSlot slot : fullSpread) {
                    // A position with no matching slot is skipped. A position listed twice adds
                    // its slot twice.
                    if (slot.position == Integer.parseInt(split)) {
                        cardArray.add(slot);
                        break;
                    }
                }
            }

            int cardSum = 0;
            for (SpreadSlot slot : cardArray) {
                cardSum += slot.getCard().imageIndex;
            }

            // Reduce sums above 21 to the sum of their digits
            if (cardSum > 21) {
                // Splits the sum into single digits, so 38 becomes 3+8 = 11. Only one pass is
                // made, so 499 gives 22.
                String[] sumSplits = String.valueOf(cardSum).split("(?!^)");
                cardSum = 0;
                for (String sumSplit : sumSplits) {
                    cardSum += Integer.parseInt(sumSplit);
                }
            }

            // The result is whatever getCard returns for the sum. It is null when icon is null.
            resultCard = TarotRegistry.database.getCard(cardSum);
        }
        return resultCard;
    }

}
