/*
 * Groups fixed integer identifiers for card-related entries and one feature entry under two nested
 * holder classes. Most are assigned in static initializer blocks, while the two match-multiplier
 * fields are initialized inline.
 */
package com.zalverel.tarot2;

public final class ResourceIds {

    public static final class CardResourceIds {
        public static final int all_cards;
        public static final int analyze_all_cards;
        public static final int analyze_day_cards;
        public static final int analyze_spread_cards;
        public static final int blank_card;
        public static final int major_arcana;
        public static final int suit_of_cups;
        public static final int suit_of_pentacles;
        public static final int suit_of_swords;
        public static final int suit_of_wands;
        public static final int unknown;
        /**
         * Because it is initialized inline, this is a compile-time constant that callers copy in
         * when they are compiled, unlike the fields set in the static block.
         */
        public static final int rule_match_journal_multiplier = 2131231092;
        public static final int rule_match_multiplier = 2131231093;

        static {
            // Fields assigned in the static block are not compile-time constants, so other classes
            // read them at run time.
            all_cards = 2131230890;
            analyze_all_cards = 2131230892;
            analyze_day_cards = 2131230896;
            analyze_spread_cards = 2131230898;
            blank_card = 2131230925;
            major_arcana = 2131231052;
            suit_of_cups = 2131231114;
            suit_of_pentacles = 2131231115;
            suit_of_swords = 2131231116;
            suit_of_wands = 2131231117;
            unknown = 2131231172;
        }
    }

    public static final class FeatureResourceIds {
        public static final int hasMonkey;

        static {
            hasMonkey = 2131492870;
        }
    }
}
