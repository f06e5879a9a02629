package com.zalverel.tarotcore.view.drawable;

import android.graphics.drawable.GradientDrawable;

/**
 * A colour at the given alpha fading to transparent: from the top down when top is set, from the
 * bottom up otherwise.
 */
public class GradientBackground extends GradientDrawable {

    public GradientBackground(boolean top, int color, int alpha) {
        super(top ? Orientation.TOP_BOTTOM : Orientation.BOTTOM_TOP,
                new int[] { (alpha << 24) | (color & 0xFFFFFF), color & 0xFFFFFF });
    }

}
