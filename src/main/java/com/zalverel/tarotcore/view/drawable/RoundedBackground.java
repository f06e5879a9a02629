package com.zalverel.tarotcore.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A rounded box: a fill and a border line of the given width. The corners round with four times
 * the border width. setFillAlpha changes only the fill.
 */
public class RoundedBackground extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int strokeWidth;
    private final RectF rect = new RectF();

    public RoundedBackground(int fillColor, int strokeColor, int strokeWidth) {
        this.strokeWidth = strokeWidth;
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setColor(strokeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public void setFillAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The line is centred on the edge, so the box is inset by half its width to keep it inside.
        float inset = strokeWidth / 2f;
        rect.set(getBounds());
        rect.inset(inset, inset);
        float radius = strokeWidth * 4f;
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        if (strokeWidth > 0)
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

}
