/*
 * A FrameLayout whose background is a top-to-bottom black gradient, faded by
 * ThemeStyler.overlayAlpha at construction. setAlpha(int) is separate from View.setAlpha(float):
 * it rebuilds the gradient and sets the drawable's 0–255 alpha, leaving the view's own alpha
 * unchanged.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ThemeStyler;

public class OverlayView extends FrameLayout {

	public OverlayView(Context context) {
		super(context);
		setAlpha(ThemeStyler.overlayAlpha);
	}

    public OverlayView(Context context, AttributeSet set) {
        super(context, set);
        setAlpha(ThemeStyler.overlayAlpha);
    }

    @SuppressWarnings("deprecation")
	public void setAlpha(int alpha) {
		GradientDrawable gd = LabelView.createGradient(0xFF000000, GradientDrawable.Orientation.TOP_BOTTOM);
		gd.setAlpha(alpha);

		setBackgroundDrawable(gd);
	}

}
