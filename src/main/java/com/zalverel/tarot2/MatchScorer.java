/*
 * Scores how well a spread fits a SchemaOption, either by counting slot cards that contain the
 * option (evaluate) or by summing precomputed per-card match scores (evaluateWithCounts). Both
 * give 1 for an option titled "upgrade", whatever the cards. Otherwise each returns 0 unless the
 * matches pass fixed floors and the match ratio beats a scaled copy of the option's progress. In
 * that case the score is (int)(ratio / threshold * 100), which is at least 100.
 */
package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.CardMatch;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;

import java.util.List;
import java.util.Map;

/**
 * Scores how well the cards of a spread match a schema option.
 *
 */
public class MatchScorer implements SpreadRule {

    /**
     * Floor on matches in both methods, checked together with the option's own minCards.
     */
    int minimumMatches = 2;

    @Override
    public int evaluate(Context anContext, SchemaOption anOption, Spread aSpread) {
        int score = 0;

        if ("upgrade".equalsIgnoreCase(anOption.title)) {
            score = 1;
        } else {
            // size counts every slot, including slots with no card, so empty slots lower the
            // ratio.
            List<SpreadSlot> cards = aSpread.loadSlots();

            int size = cards.size();
            int matches = 0;
            for (SpreadSlot spreadCard : cards) {
                Card card = spreadCard.getCard();
                if (card != null) {
                    // Each slot adds at most one match.
                    if (card.containsCard(anOption.getOption()))
                        matches++;
                } else {
                    ViewUtils.logError(this, "match", "no card spread=" + aSpread.id + ", spreadCard=" + spreadCard.positionName);
                }
            }

            // Both floors must hold; for example, with minCards 3, two matches score 0 even though
            // they reach minimumMatches.
            if ((matches >= minimumMatches) && (matches >= anOption.minCards)) {
                double progress = anOption.progress;
                // For spreads of more than four cards, raise the required progress
                if (size > 4) {
                    if (Double.compare(0.1, progress) > 0) {

                    }
                    // Small progress values are raised more; for example, 0.1 on a 6-card spread
                    // doubles to 0.2, and on a 12-card spread becomes 0.25, while 0.2 on any
                    // spread over four cards becomes 0.3.
                    if (Double.compare(0.15, progress) > 0) {
                        if (size > 10) {
                            progress *= 2.5;
                        } else {
                            progress *= 2.0;
                        }
                    } else {
                        progress *= 1.5;
                    }

                }

                // Example: 3 matching cards of 6 give ratio 0.5; with progress 0.1 raised to 0.2
                // and then to 0.24 below, the score is (int)(0.5 / 0.24 * 100) = 208.
                double ratio = (((double) matches) / size);

                // Applied to every spread size, after any raise above.
                progress *= 1.2;

                if (Double.compare(ratio, progress) > 0) {
                    score = (int) (ratio / progress * 100);
                }
            }
        }
        return score;
    }

    @Override
    public int evaluateWithCounts(Context acontext, SchemaOption anOption, Map<Card, CardMatch> matchedCards, int size) {

        int score = 0;

        if ("upgrade".equalsIgnoreCase(anOption.title)) {
            score = 1;
        } else {
            int matches = 0;
            for (Card scard : matchedCards.keySet()) {
                if (scard.containsCard(anOption.getOption())) {
                    // Matches here sum the CardMatch score weights instead of counting cards, so
                    // one card can add more than one.
                    matches += matchedCards.get(scard).score;
                }
            }

            // size > 0 guards the division; the floor is minCards + 5, higher than in evaluate,
            // because weights can add up quickly.
            if ((size > 0) && (matches >= minimumMatches) && (matches >= (anOption.minCards + 5))) {

                double ratio = (((double) matches) / size);

                double prg = anOption.progress;
                // Only this 1.15 factor applies, with no raise by spread size. Example: progress
                // 0.2 becomes 0.23; matches 10 over size 20 give ratio 0.5 and score (int)(0.5 /
                // 0.23 * 100) = 217.
                prg *= 1.15;

                if (Double.compare(ratio, prg) > 0) {
                    score = (int) (ratio / prg * 100);
                }
            }
        }

        return score;
    }
}
