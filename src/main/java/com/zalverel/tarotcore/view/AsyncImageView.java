/*
 * ImageView that shows a card bitmap chosen by id, either decoded at once or loaded by a
 * BitmapLoadTask. loadCard checks the optional BitmapCache first. On a miss, it shows a
 * placeholder drawable that holds a weak reference to a new task and then starts the task, so a
 * later loadCard can find that task and cancel it. The loaded flag tracks whether a real bitmap is
 * shown, and every change to it redraws the view.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot.util.ViewUtils;

import java.lang.ref.WeakReference;

public class AsyncImageView extends ImageView {

    /**
     * Set only by setLoadAsync: it is true when a non-null placeholder was given, which switches
     * loadCard to the cache-and-task path.
     */
    boolean loadAsync = false;
    boolean loaded = false;
    int centerShadow = 0;
    /**
     * When true and no cache is set, setImageBitmap keeps the last bitmap shown in lastBitmap.
     */
    boolean keepLastBitmap = true;

    BitmapCache cardLruCache;
    Bitmap lastBitmap;
    int cardId;
    int cardHeight;
    int cardWidth;
    Bitmap loadingPlaceholder;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The requested id, width and height are recorded before any loading, so the fields always
     * hold the latest request.
     */
    public synchronized void loadCard(int id, int width, int height) {
        cardId = id;
        cardWidth = width;
        cardHeight = height;
        // A load still pending for an earlier request is cancelled, so it cannot replace this one.
        if (getDrawable() instanceof WeakTaskDrawable) {
            // The weak reference yields null once nothing else holds the task, and then nothing is
            // cancelled.
            BitmapLoadTask pending = ((WeakTaskDrawable) getDrawable()).taskRef.get();
            if (pending != null)
                pending.cancel(true);
        }
        if (loadAsync) {

            Bitmap bitmap = null;
            // With no cache set, every asynchronous load goes through a new task.
            if (cardLruCache != null)
                bitmap = cardLruCache.get(cardId);
            
            if (bitmap == null) {

                // Marked unloaded while the placeholder shows; setParams gets the same id and size
                // that were recorded above.
                setLoaded(false);
                BitmapLoadTask task = new BitmapLoadTask(getContext(), this, cardLruCache);
                task.setParams(id, width, height);
                setImageDrawable(
                        new WeakTaskDrawable(this.getResources(), loadingPlaceholder, task));

                task.execute();
            }
            else {
                setImageBitmap(bitmap);
                setLoaded(true);
            }
        }
        else {

            // Synchronous path: decoding runs on the calling thread, and the cache is passed to
            // BitmapUtils.
            setImageBitmap(BitmapUtils.decodeSampledBitmap(getContext().getResources(), id, width, height, cardLruCache));
        }
    }

    public int getCenterShadow() {
        return centerShadow;
    }

    public void setCardLruCache(BitmapCache cardLruCache) {
        this.cardLruCache = cardLruCache;
    }

    public void setCenterShadow(int centerShadow) {
        this.centerShadow = centerShadow;
        // Zero or a negative value leaves the current padding unchanged; a positive dp value is
        // converted to pixels and applied to all four sides.
        if (this.centerShadow > 0) {
            int innerAmount = ViewUtils.dpToPx(getResources(), this.centerShadow);
            setPadding(innerAmount, innerAmount, innerAmount, innerAmount);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        if (keepLastBitmap && cardLruCache == null) {
            if (lastBitmap != null) {
            }

            lastBitmap = bm;
        }

        // A null bitmap clears the loaded flag, and a non-null one sets it.
        setLoaded(bm != null);
        super.setImageBitmap(bm);
    }

    public void setLoadAsync(Bitmap defaultBitmap) {

        // The placeholder bitmap also acts as the switch: passing null turns asynchronous loading
        // off.
        if (defaultBitmap != null) {
            loadAsync = true;
            loadingPlaceholder = defaultBitmap;
        }
        else {
            loadAsync = false;
            loadingPlaceholder = null;
        }
    }

    public void setLoaded(boolean isLoaded) {

        this.loaded = isLoaded;
        invalidate();
    }

    /**
     * Placeholder drawable that carries its load task without keeping it alive, so loadCard can
     * find the task through getDrawable().
     */
    static class WeakTaskDrawable extends BitmapDrawable {

        private final WeakReference<BitmapLoadTask> taskRef;
        public WeakTaskDrawable(Resources res, Bitmap bitmap, BitmapLoadTask bitmapWorkerTask) {

            super(res, bitmap);
            taskRef = new WeakReference<>(bitmapWorkerTask);
        }
    }
}
