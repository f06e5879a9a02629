/*
 * Fills each unset colour of a Theme, treating 0 as unset, by deriving it from a few base colours.
 * Text colour defaults to white on dark themes and black otherwise, and the overlay colour
 * defaults to white; most other fields copy from these or from one another. Fields are read after
 * they are filled, so the order of the checks decides each fallback chain.
 */
package com.zalverel.tarot2;

import android.content.Context;
import android.graphics.Color;

import com.zalverel.data.store.Theme;

public class ThemeDefaults implements ThemeInitializer {

    /**
     * Color.TRANSPARENT is also 0, so a field set to fully transparent counts as unset and is
     * replaced.
     */
    @Override
    public void applyDefaults(Context context, Theme theme) {
        /* Ensure Theme initial values are set */
        if (theme.textColor == 0) {
            theme.textColor = theme.darkTheme ? Color.WHITE : Color.BLACK;
        }
        if (theme.textOverlayColor == 0) {
            theme.textOverlayColor = Color.WHITE;
        }

        if (theme.listColor == 0) {
            theme.listColor = theme.textColor;
        }
        if (theme.homeColor == 0) {
            // listColor is settled first, so homeColor falls back through listColor to textColor;
            // on a dark theme with nothing set, both end up white.
            theme.homeColor = theme.listColor;
        }
        if (theme.listOverlayColor == 0) {
            theme.listOverlayColor = theme.listColor;
        }

        if (theme.h1Color == 0) {
            theme.h1Color = theme.textColor;
        }
        if (theme.h1OverlayColor == 0) {
            theme.h1OverlayColor = theme.textOverlayColor;
        }
        if (theme.tabSelectedColor == 0) {
            theme.tabSelectedColor = theme.h1Color;
        }

        if (theme.h2Color == 0) {
            theme.h2Color = theme.textColor;
        }
        if (theme.h2OverlayColor == 0) {
            theme.h2OverlayColor = theme.h2Color;
        }

        if (theme.packageHeaderColor == 0) {
            theme.packageHeaderColor = theme.textColor;
        }
        if (theme.keywordsColor == 0) {
            theme.keywordsColor = theme.textOverlayColor;
        }
        if (theme.indicatorColor == 0) {
            theme.indicatorColor = theme.textColor;
        }

        if (theme.buttonColor == 0) {
            theme.buttonColor = theme.textColor;
        }
        if (theme.buttonLineColor == 0) {
            // buttonLineColor follows buttonColor, which may already have taken textColor just
            // above.
            theme.buttonLineColor = theme.buttonColor;
        }
        if (theme.buttonOverlayColor == 0) {
            theme.buttonOverlayColor = theme.textOverlayColor;
        }
        if (theme.buttonLineOverlayColor == 0) {
            theme.buttonLineOverlayColor = theme.buttonOverlayColor;
        }

        if (theme.linkColor == 0) {
            theme.linkColor = theme.textColor;
        }
        if (theme.linkOverlayColor == 0) {
            theme.linkOverlayColor = theme.linkColor;
        }
        // The link-derived fields read linkColor after it has been defaulted, so with none of them
        // set, indicatorSelectedColor, tabColor and itemSelectionColor all end up as textColor.
        if (theme.indicatorSelectedColor == 0) {
            theme.indicatorSelectedColor = theme.linkColor;
        }
        if (theme.tabColor == 0) {
            theme.tabColor = theme.linkColor;
        }
        if (theme.itemSelectionColor == 0) {
            theme.itemSelectionColor = theme.linkColor;
        }

        if (theme.dividerColor == 0) {
            theme.dividerColor = theme.textColor;
        }
        if (theme.dividerOverlayColor == 0) {
            theme.dividerOverlayColor = theme.textOverlayColor;
        }
        if (theme.borderColor == 0) {
            theme.borderColor = theme.textOverlayColor;
        }

    }
}
