/*
 * Scores a spread as MatchScorer does, except that a spread using only major arcana cards scores
 * 0.
 */
package com.zalverel.tarot2;

import android.content.Context;

import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;

public class MajorArcanaRule extends MatchScorer {

    @Override
    public int evaluate(Context context, SchemaOption intent, Spread answer) {
        return answer.usesMajorsOnly(context) ? 0 : super.evaluate(context, intent, answer);
    }

}
