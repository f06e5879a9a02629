/*
 * A TextView with a settable left-side icon and a static helper that builds two-color gradients
 * from one base color; the constructors that take XML attributes also pass them to readAttributes.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class LabelView extends TextView {

    /**
     * Last drawable set through setIcon, kept for subclasses.
     */
    protected Drawable icon;

    public LabelView(Context context) {

        super(context);

    }

    public LabelView(Context context, AttributeSet attrs) {

        super(context, attrs);
        readAttributes(context, attrs);

    }

    public LabelView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        readAttributes(context, attrs);

    }

    /**
     * The default gradient runs from 10% brighter to 10% darker than the base color.
     */
    public static GradientDrawable createGradient(int color, GradientDrawable.Orientation orientation ) {

        return createGradient(color, orientation, 1.1f, 0.9f);

    }

    /**
     * Scales only the HSV value of two copies of the color, keeping hue and saturation; a value of
     * 0.5 with the default limits gives ends of 0.55 and 0.45. HSVToColor pins values above 1 and
     * returns opaque colors, so the base alpha is lost.
     */
    public static GradientDrawable createGradient(int color, GradientDrawable.Orientation orientation, float fromLimit, float toLimit) {
        float[] colors = new float[3];
        float[] colortemp = new float[3];

        Color.colorToHSV(color, colors);
        Color.colorToHSV(color, colortemp);

        colors[2] *= fromLimit;
        colortemp[2] *= toLimit;

        int[] gradientColors = new int[2];
        gradientColors[0] = Color.HSVToColor(colors);
        gradientColors[1] = Color.HSVToColor(colortemp);

        return new GradientDrawable( orientation, gradientColors);

    }

    /**
     * Empty hook called by the attribute-taking constructors but not by the context-only one.
     */
    public void readAttributes ( Context context, AttributeSet attrs ) {}

    /**
     * The drawable goes on the left at its intrinsic size; passing null removes the left drawable.
     */
    public void setIcon(Drawable icon) {

        this.icon = icon;
        setCompoundDrawablesWithIntrinsicBounds( this.icon, null, null, null);

    }

}
