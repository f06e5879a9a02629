/*
 * Stand-in for the shrunk commons-lang word helper used on titles before they are shown
 * (association set and option names): hands on to commons-lang3's WordUtils.capitalize, which
 * starts each word with a capital and leaves the other letters as they are.
 */
package org.apache.a.a.a;

import org.apache.commons.lang3.text.WordUtils;

public class a_2 {

    @SuppressWarnings("deprecation")
    public static String a(String text) {
        return WordUtils.capitalize(text);
    }
}
