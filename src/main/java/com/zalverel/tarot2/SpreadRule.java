package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.CardMatch;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;

import java.util.Map;

/**
 * SpreadRule
 */
public interface SpreadRule {

    /**
     * Evaluate a spread against an option.
     *
     * @param context  client context
     * @param intent   option to match
     * @param answer   spread to evaluate
     * @return score
     */
    int evaluate(final Context context, final SchemaOption intent, final Spread answer);


    /**
     * Scores the option from per-card matches already counted, plus a journal count, instead of
     * from a whole Spread.
     */
    int evaluateWithCounts(final Context context, final SchemaOption intent, Map<Card,CardMatch> cardMatches,
                           int journals );
}
