package com.zalverel.tarotcore.view.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.zalverel.data.store.Theme;
import com.zalverel.tarotcore.TarotAppController;

/**
 * A theme tile: a swatch of the theme's background, on its background colour, inset by the margin.
 * When pressed the margin shows the current theme's selection colour.
 */
public class ThemeBackgroundDrawable extends Drawable {

    private final Resources resources;
    private final Theme theme;
    private final int margin;
    private final boolean pressed;
    private final Paint fillPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect inner = new Rect();
    private Bitmap swatch;
    private boolean swatchCut = false;

    public ThemeBackgroundDrawable(Context context, Theme theme, int margin, boolean pressed) {
        this.resources = context.getResources();
        this.theme = theme;
        this.margin = margin;
        this.pressed = pressed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (pressed) {
            fillPaint.setColor(TarotAppController.settingsManager.getTheme().itemSelectionColor);
            canvas.drawRect(bounds, fillPaint);
        }

        inner.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
        fillPaint.setColor(theme.backgroundColor);
        canvas.drawRect(inner, fillPaint);

        // The swatch is cut once, at the size of the first draw; a theme without one keeps its colour.
        if (!swatchCut && inner.width() > 0 && inner.height() > 0) {
            swatchCut = true;
            swatch = theme.getSwatchBitmap(resources, inner.width(), inner.height(), (byte) 0);
        }
        if (swatch != null)
            canvas.drawBitmap(swatch, null, inner, bitmapPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
