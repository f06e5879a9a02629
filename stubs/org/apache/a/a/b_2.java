/*
 * Stand-in for the shrunk commons-lang text escaper that journal import applies to the text
 * fields of a CSV row (SavedReading.fromCsv, Card.fromSavedNotes): hands on to commons-lang3's
 * unescapeCsv, which leaves plain text as it is and unwraps a field still in CSV quotes.
 */
package org.apache.a.a;

import org.apache.commons.lang3.StringEscapeUtils;

public class b_2 {

    @SuppressWarnings("deprecation")
    public static String a(String text) {
        return StringEscapeUtils.unescapeCsv(text);
    }
}
