package com.zalverel.data.util;

/**
 * Text shown with a card: the numeral before a major arcana card's name.
 */
public final class CardText {

    private static final String[] TENS = {"", "X", "XX"};
    private static final String[] UNITS = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX"};

    private CardText() {
    }

    /**
     * The Roman numeral of a major arcana number (0 to 29); 0 stays "0".
     */
    public static String getDescription(int number) {
        if (number == 0) {
            return "0";
        }
        return TENS[number / 10] + UNITS[number % 10];
    }
}
