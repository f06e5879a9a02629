/*
 * An AsyncImageView that shows card bitmaps with optional rounded corners and a drop shadow.
 * setImageBitmap keeps the raw bitmap, clips it to a rounded rectangle when roundCorners is on,
 * and composites it over a shadow bitmap of cardWidth by cardHeight. Shadows for the unpressed
 * state are shared across instances through a static map keyed by colour flag and width, while
 * pressed shadows are drawn fresh each time. loadCard sets the card size first, then either uses
 * an LRU hit, starts an ImageLoadTask behind a placeholder, or decodes synchronously. onDraw draws
 * nothing until the view is marked loaded.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.zalverel.tarot2.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ShadowImageView extends AsyncImageView {

    boolean whiteShadow = false;
    boolean roundCorners = true;
    boolean drawShadow = true;
    boolean down = false;
    boolean centerImage = true;

    /**
     * Pixels kept clear on each side for the shadow. cardWidth is used as the output width and
     * cardHeight as the height.
     */
    int shadowInset = 20;
    int cornerRadius = 10;

    Bitmap bitmap;

    public ShadowImageView(Context context) {
        super(context);
        this.keepLastBitmap = false;
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.keepLastBitmap = false;
    }

    public ShadowImageView(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        this.keepLastBitmap = false;
    }


    /******** Shadowed Bitmap Caching ****************/

    static Map<String, Bitmap> shadowCache = new HashMap<String, Bitmap>();


    /**
     * The key joins the flag and the width as text, so true and 200 give "true200".
     */
    public static String cacheKey(boolean whiteShadow, int w) {
        return "" + whiteShadow + w;
    }

    public static Bitmap getCachedShadow(boolean whiteShadow, int w) {
        return shadowCache.get(cacheKey(whiteShadow, w));
    }

    public static void putCachedShadow(boolean whiteShadow, int w, Bitmap shadow) {
        shadowCache.put(cacheKey(whiteShadow, w), shadow);
    }


    /**
     * Draws a white card shape inset by shadowInset, casting a black or white shadow offset by 5px. Pressed
     * cards get a tighter blur of 3 instead of 10.
     */
    private void drawShadow(boolean white, boolean down, Bitmap buffer) {

        // Border
        Canvas canvas = new Canvas(buffer);
        int shadowRadius = down ? 3 : 10;

        Paint p = new Paint();
        p.setColor(0xFFFFFFFF);
        p.setShadowLayer(shadowRadius, 5.0f, 5.0f, white ? 0xFFFFFFFF : 0xFF000000);

        Path path = new Path();

        // The inset on every side leaves room for the blur; a 200x300 card with inset 20 gives a
        // shape from (20,20) to (180,280).
        RectF rect = new RectF(shadowInset, shadowInset, cardWidth - shadowInset, cardHeight - shadowInset);

        if (roundCorners)
            path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        else
            path.addRect(rect, Path.Direction.CW);

        canvas.drawPath(path, p);
    }


    /**
     * The output is the card size minus the inset on both sides, so 200x300 gives 160x260, and the
     * source is scaled to fill it.
     */
    public Bitmap createRoundedBitmap(Bitmap buffer) {
        // Generate a new bitmap in which to draw our image
        int w = cardWidth - (shadowInset * 2);
        int h = cardHeight - (shadowInset * 2);
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float rx = cornerRadius;
        final float ry = cornerRadius;

        paint.setAntiAlias(true);
        // The grey rounded rectangle is only a mask. SRC_IN then keeps the bitmap's pixels just
        // where the mask is opaque, so the corners come out transparent and the grey never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, rx, ry, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(buffer, null, rect, paint);

        return output;
    }


    public Bitmap createShadowBitmap(Bitmap buffer, boolean white) {

        Bitmap shadow;

        if (down) {
            // We can't use the cache. We can only store one version of cached shadow at a time
            shadow = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

            drawShadow(white, down, shadow);
        } else {
            // A cached shadow is reused by every instance with the same key; the first instance to
            // need one draws and stores it.
            shadow = getCachedShadow(whiteShadow, cardWidth);
            if (shadow == null) {
                shadow = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

                drawShadow(white, down, shadow);
                putCachedShadow(whiteShadow, cardWidth, shadow);
            }
        }


        // Generate a new bitmap in which to draw our image
        Bitmap output = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        Rect rect = new Rect(0, 0, cardWidth, cardHeight);

        canvas.drawBitmap(shadow, null, rect, paint);

        // Centred placement fits the image inside the inset on all sides, matching the shadow's
        // card shape. Otherwise it is anchored top-left and stretched to the card size minus one
        // inset, such as 180x280 for a 200x300 card.
        if (centerImage)
            rect = new Rect(shadowInset, shadowInset, cardWidth - shadowInset, cardHeight - shadowInset);
        else
            rect = new Rect(0, 0, cardWidth - shadowInset, cardHeight - shadowInset);

        canvas.drawBitmap(buffer, null, rect, paint);

        return output;
    }


    @Override
    public void loadCard(int cardId, int width, int height) {
        // The size fields must be set before any bitmap is produced, because the rounding and
        // shadow steps in setImageBitmap read cardWidth and cardHeight.
        this.cardId = cardId;
        this.cardWidth = width;
        this.cardHeight = height;

        if (loadAsync) {

            // Check the LRU cache for this image
            Bitmap b = null;
            // On a cache hit the bitmap is shown at once and marked loaded, with no task started.
            if (cardLruCache != null)
                b = cardLruCache.get(cardId);

            if (b == null) {
                setLoaded(false);
                // The task receives the corner and shadow options with the size, and the
                // placeholder drawable keeps only a weak reference to it.
                ImageLoadTask task = new ImageLoadTask(getContext(), this, cardLruCache);
                task.setParams(cardId, width, height, roundCorners, whiteShadow);
                this.setImageDrawable(new WeakTaskDrawable(getResources(), loadingPlaceholder, task));

                task.execute();
            } else {

                // If we got it, use that instead of spawning a new thread.
                setImageBitmap(b);
                setLoaded(true);
            }

        } else {
            // PassThrough to the default behavior
            setImageBitmap(BitmapUtils.decodeSampledBitmap(getContext().getResources(), cardId, width, height, cardLruCache));
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While loaded is false nothing is drawn, not even the placeholder drawable.
        if (this.loaded)
            super.onDraw(canvas);
    }


    public void setCenterImage(boolean flag) {
        this.centerImage = flag;
    }


    /**
     * Rebuilds the displayed image from the stored raw bitmap, so the shadow blur switches between
     * 10 and 3.
     */
    public void setDown(boolean flag) {
        this.down = flag;
        setImageBitmap(bitmap);
        invalidate();
    }


    public void setDrawShadow(boolean flag) {
        this.drawShadow = flag;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // The unprocessed bitmap is kept so setDown can render it again; only the processed one
        // goes to the superclass.
        this.bitmap = bm;

        if (bm != null) {
            // The rounded version is only used as the source of the shadowed bitmap
            Bitmap rounded = roundCorners ? createRoundedBitmap(bm) : bm;

            if (drawShadow)
                bm = createShadowBitmap(rounded, whiteShadow);
        }

        super.setImageBitmap(bm);
    }

    /**
     * Skips rounding and shadowing and leaves the stored raw bitmap unchanged.
     */
    public void setImageBitmapBackground(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    /**
     * Stores and shows the bitmap as it is; a later setDown would then round it and add the
     * shadow.
     */
    public void setOriginalImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        super.setImageBitmap(bitmap);
    }

    public void setRoundCorners(boolean roundCorners) {
        this.roundCorners = roundCorners;
    }

    public void setWhiteShadow(boolean flag) {
        this.whiteShadow = flag;
    }


    /**
     * A placeholder drawable that holds its load task only weakly, so the drawable alone does not
     * keep the task reachable.
     */
    static class WeakTaskDrawable extends BitmapDrawable {
        private final WeakReference<ImageLoadTask> workerTaskReference;

        public WeakTaskDrawable(Resources res, Bitmap bitmap,
                                ImageLoadTask workerTask) {
            super(res, bitmap);
            workerTaskReference = new WeakReference<ImageLoadTask>(workerTask);
        }
    }

}
