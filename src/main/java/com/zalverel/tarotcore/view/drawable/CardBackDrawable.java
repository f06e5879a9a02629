/*
 * Decodes the back bitmap and fetches the lock drawable once, in the constructor, so the pressed
 * and locked looks are fixed for the drawable's life. Each draw works from the current bounds and
 * paints in order: the selection fill over the full bounds, the back image stretched into the
 * padded rectangle, then the lock over it.
 */
package com.zalverel.tarotcore.view.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.zalverel.tarotcore.AppResources;

/**
 * A card back choice: the back image inset by the padding, on the selection colour when pressed,
 * with a lock icon in the middle when locked.
 */
public class CardBackDrawable extends Drawable {

    private final Bitmap back;
    private final Drawable lock;
    private final int padding;
    private final boolean pressed;
    private final Paint fillPaint = new Paint();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect inner = new Rect();

    public CardBackDrawable(Context context, int selectionColor, int backResId, int padding, boolean locked, boolean pressed) {
        Resources res = context.getResources();
        // An id of 0 (no such drawable) decodes to null, and only the frame is drawn.
        back = backResId == 0 ? null : BitmapFactory.decodeResource(res, backResId);
        lock = locked ? res.getDrawable(AppResources.DrawableIds.btn_locked) : null;
        this.padding = padding;
        this.pressed = pressed;
        fillPaint.setColor(selectionColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (pressed)
            canvas.drawRect(bounds, fillPaint);

        // The padding comes off every side; bounds 0,0 to 100,140 with padding 10 give inner 10,10
        // to 90,130.
        inner.set(bounds.left + padding, bounds.top + padding, bounds.right - padding, bounds.bottom - padding);
        if (back != null)
            canvas.drawBitmap(back, null, inner, bitmapPaint);

        if (lock != null) {
            // The lock is a centred square a third of the shorter inner side: for inner 10,10 to
            // 90,130, size is 80 / 3 = 26, left 50 - 13 = 37 and top 70 - 13 = 57.
            int size = Math.min(inner.width(), inner.height()) / 3;
            int left = inner.centerX() - size / 2;
            int top = inner.centerY() - size / 2;
            lock.setBounds(left, top, left + size, top + size);
            lock.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter reach only the back bitmap; the fill and the lock keep their
        // own.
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
        // Translucent, because the padding area is left undrawn unless pressed.
        return PixelFormat.TRANSLUCENT;
    }

}
