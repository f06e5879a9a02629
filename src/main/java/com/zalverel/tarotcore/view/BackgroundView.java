/*
 * ImageView whose background image is set by the app's settings manager from the view's size,
 * style, color and rounding. It takes style and rounding from XML attributes or setters. On each
 * changed layout, it passes them with the new size to settingsManager.setBackgroundImage and
 * caches the current theme. setAlpha and setGradientColor instead replace the drawable with a
 * top-to-bottom gradient overlay.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.TarotAppController;

public class BackgroundView extends ImageView {

    Theme theme;
    int width;
    int height;

    byte backgroundStyle = 0;
    int color = 0;
    boolean rounded = false;

    public BackgroundView(Context context) {
        this(context, null);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setScaleType(ScaleType.CENTER_CROP);

        // Hidden when the settings manager's isNotWallpaper check is false; the attributes are
        // still read afterwards.
        if (!TarotAppController.settingsManager.isNotWallpaper())
            this.setVisibility(View.GONE);

        int[] attrIds = R.styleable.BackgroundView;
        TypedArray arr =
                context.obtainStyledAttributes(attrs, attrIds);

        // A missing attribute gives null, which maps to style 0.
        String val = arr.getString(R.styleable.BackgroundView_backgroundStyle);
        setBackgroundStyle(val);
        setRounded(arr.getBoolean(R.styleable.BackgroundView_rounded, false));

        // A TypedArray must be recycled once it has been read.
        arr.recycle();
    }

    public void setGradientColor(int color, int alpha) {
        // Works like setAlpha but uses the caller's color for the gradient.
        if (alpha > 0) {
            GradientDrawable ad = LabelView.createGradient(
                    color,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            ad.setAlpha(alpha);
            setImageDrawable(ad);
        }
        else {
            setImageDrawable(null);
        }
    }

    public void refreshLayout(boolean reinflate) {

        // Width stays zero until the first changed layout, so calls before then do nothing.
        if (width > 0) {
            TarotAppController.settingsManager.setBackgroundImage(this, width, height, backgroundStyle, color, rounded);

            theme = TarotAppController.settingsManager.getTheme();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        // Only a changed layout reloads the image; the size is kept so refreshLayout can reuse it.
        if (changed) {
            width = right-left;
            height = bottom-top;
            TarotAppController.settingsManager.setBackgroundImage(this, width, height, backgroundStyle, color, rounded);

            theme = TarotAppController.settingsManager.getTheme();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Overrides the int setAlpha to draw an opaque-black gradient at this alpha (0 to 255)
        // instead of changing the view's own alpha; 0 or less clears the drawable.
        if (alpha > 0) {
            int endColor = 0xFF000000;
            GradientDrawable ad = LabelView.createGradient(
                    endColor,
                    GradientDrawable.Orientation.TOP_BOTTOM);
            ad.setAlpha(alpha);
            setImageDrawable(ad);
        }
        else {
            setImageDrawable(null);
        }
    }

    public void setBackgroundStyle(byte val) {
        this.backgroundStyle = val;
    }

    public void setBackgroundStyle(String val) {
        // Case-insensitive match, so "Galaxy" gives 2; null or any other string gives 0, and no
        // string maps to 3.
        if ("cards".equalsIgnoreCase(val)) {
            backgroundStyle = 1;
        }
        else if ("galaxy".equalsIgnoreCase(val)) {
            backgroundStyle = 2;
        }
        else if ("color".equalsIgnoreCase(val)) {
            backgroundStyle = 4;
        }
        else if ("splash".equalsIgnoreCase(val)) {
            backgroundStyle = 5;
        }
        else {
            backgroundStyle = 0;
        }
    }

    /**
     * setColor and setRounded only store values, which show at the next changed layout or
     * refreshLayout call.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }
}
