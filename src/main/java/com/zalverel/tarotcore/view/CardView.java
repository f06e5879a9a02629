/*
 * Displays one side of a card and loads its bitmap in one of two ways: synchronously, asking the
 * card manager for the deck back or the default state listener for the face, or asynchronously
 * through a CardImageLoadTask, which shows an AsyncCardDrawable placeholder until it finishes.
 * loadCard takes the target size, derives a sample size and picks the path from asyncLoading and
 * the optional BitmapCache; reload repeats it with the stored arguments. With autoRecycle on, each
 * bitmap that is set becomes the placeholder for the next load and moves later loads to the
 * asynchronous path. onMeasure fits the view to the drawable's aspect ratio, and onDraw adds a
 * spread border after setRaised.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;

import java.lang.ref.WeakReference;

public class CardView extends ImageView implements CardImageView {

    /**
     * Fallback images, used when no card is set and by setSelected.
     */
    int resourceId;
    int selectedResourceId;
    Card card;
    SpreadSlot spreadCard;
    String cardType = TarotDeck.riderDeckName;
    /**
     * Placeholder bitmap for the next asynchronous load, kept by setLoadAsynch.
     */
    private Bitmap cachedBitmap;
    Bitmap pendingBitmap;
    public String cacheKey = null;
    public boolean chosen = false;
    /**
     * Last size given to loadCard; reload replays it together with extraSize.
     */
    int cardWidth;
    int cardHeight;

    AsyncCardDrawable asyncDrawable;
    int alpha = 255;
    int backColor = Color.GRAY;
    int frontColor = Color.LTGRAY;
    boolean selected = false;
    boolean sideways = false;
    /**
     * Chooses the asynchronous path in loadCard and in cancelLoading; only setLoadAsynch changes
     * it.
     */
    boolean asyncLoading = false;
    /**
     * Makes loadCard fetch the deck's back image instead of the card face.
     */
    boolean showBack = false;
    boolean supportReverse = true;
    boolean drawSpread = false;
    boolean autoRecycle = false;

    int imagePadding = 0;
    int spreadPosition = 0;
    float spreadRotation;
    /**
     * -1 means no cache slot, so loadCard skips the clampSize call.
     */
    int cacheSlot = -1;

    private BitmapCache lruCache;
    public int extraSize = 0;
    /**
     * Added to the sample size after it is chosen, whether that size was passed in or computed.
     */
    public int frontSizeOffset = 0;

    public CardView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setScaleType(ScaleType.FIT_XY);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * On the asynchronous path, this cancels the task behind an AsyncCardDrawable if the weak
     * reference still holds it and leaves the placeholder shown; any other drawable is cleared.
     * Off that path the image is always cleared.
     */
    public void cancelLoading() {
        if (asyncLoading) {
            Drawable drawable = getDrawable();
            if (drawable != null) {

                if (drawable instanceof AsyncCardDrawable) {
                    final CardImageLoadTask task = ((AsyncCardDrawable) drawable).getLoader();

                    if (task != null) {
                        task.cancel(true);
                    }
                } else {
                    setImageBitmap(null);
                }
            }
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    public void setCacheSlot(int slot) {
        cacheSlot = slot;
    }

    @Override
    public void setResourceIds(int resourceId, int selectedResourceId) {
        this.resourceId = resourceId;
        this.selectedResourceId = selectedResourceId;
    }

    /**
     * offset doubles as the sample size: a non-zero value is used as it is, and 0 means compute it
     * from the card file's size and the target size, less imagePadding on each edge. Example:
     * width 300, height 500 and imagePadding 4 give a target of 292 by 492.
     */
    @Override
    public void loadCard(Card newCard, int width, int height, int offset) {
        Resources res = getResources();
        card = newCard;
        cardWidth = width;
        cardHeight = height;
        extraSize = offset;

        CardSize size = new CardSize(width, height);
        if (cacheSlot > -1)
            TarotRegistry.cardManager.clampSize(cacheSlot, size.width, size.height);

        int sampleSize = offset;
        if (offset == 0) {
            int fileWidth = res.getInteger(AppResources.IntegerIds.card_file_width);
            int fileHeight = res.getInteger(AppResources.IntegerIds.card_file_height);

            int targetWidth = cardWidth;
            int targetHeight = cardHeight;

            if (imagePadding > 0) {
                targetWidth -= (imagePadding * 2);
                targetHeight -= (imagePadding * 2);
            }
            sampleSize = BitmapUtils.calculateSampleSize(fileWidth, fileHeight, targetWidth, targetHeight);
        }
        if (frontSizeOffset > 0) {
            sampleSize += frontSizeOffset;
        }

        // With a card, the image comes from the cache or a task on the asynchronous path, or from
        // the bitmap factories directly. Without a card only the fallback resourceId is shown, and
        // a zero resourceId leaves the image unchanged.
        if (card != null) {
            if (asyncLoading) {
                Bitmap b = null;

                // The cache is looked up by card.cardId, and a hit is shown at once without
                // starting a task.
                if (lruCache != null)
                    b = (Bitmap) lruCache.get(card.cardId);

                if (b == null) {
                    CardImageLoadTask loadTask = new CardImageLoadTask(getContext(), this, lruCache);
                    if (showBack) {
                        loadTask.setCustomParams(cardType, sideways, sampleSize);
                    } else {
                        loadTask.setCardParams(card, cardType, supportReverse, sideways, sampleSize, 0);
                    }
                    // The placeholder carries the previous bitmap and a weak link to the task, so
                    // that cancelLoading and setAsyncDrawable can reach the task through it.
                    setAsyncDrawable(new AsyncCardDrawable(res, cachedBitmap, loadTask));
                    loadTask.execute();
                } else {
                    setImageBitmap(b);
                    setVisibility(VISIBLE);
                }

            } else {
                try {
                    if (showBack) {
                        setImageBitmap(TarotRegistry.cardManager.getBackBitmap(TarotAppController.settingsManager.getIntSetting(cardType, card.getPosition()), cardType, cacheKey, sideways, sampleSize, imagePadding, lruCache));
                    } else {
                        setImageBitmap(TarotAppController.defaultStateListener.createCardBitmap(getContext(), card, cardType, supportReverse, sideways, sampleSize, imagePadding, lruCache));
                    }
                } catch (OutOfMemoryError ex) {
                    ViewUtils.logError(this, "setCard - out of memory - " + getContext().getClass().getSimpleName(), ex);
                    System.gc();
                }
            }
        } else {
            if (resourceId != 0) {
                // A sideways fallback is decoded rotated at the chosen sample size, while an
                // upright one is set straight from the resource.
                if (sideways)
                    setImageBitmap(BitmapUtils.decodeRotatedWithSampleSize(res, resourceId, false, sampleSize));
                else
                    setImageResource(resourceId);
            }
        }
    }

    @Override
    public void setRaised(boolean draw, int position, float rotation) {
        // Stored for onDraw, and invalidate makes the border appear or disappear on the next draw.
        drawSpread = draw;
        spreadPosition = position;
        spreadRotation = rotation;
        invalidate();
    }

    @Override
    public void reload() {
        loadCard(card, cardWidth, cardHeight, extraSize);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // Sets a yellow background and 2 dp of imagePadding, which only takes effect on the next
        // loadCard; turning the highlight off restores transparency but keeps the padding.
        if (highlighted) {
            setBackgroundColor(Color.YELLOW);
            setImagePadding(ViewUtils.dpToPx(getResources(), 2));
        } else {
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public AsyncCardDrawable getAsyncDrawable() {
        return asyncDrawable;
    }

    public Card getCard() {
        return card;
    }

    public SpreadSlot getSpreadCardInfo() {
        return spreadCard;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Any exception while drawing is caught and logged together with the spread slot, card and
        // mode flags, instead of leaving the draw call.
        try {
            super.onDraw(canvas);
            if (drawSpread)
                TarotAppController.settingsManager.drawBorder(getContext(), canvas, spreadPosition, spreadRotation);
        } catch (Exception ex) {

            ViewUtils.log(this, "onDraw", "here " + getContext().getClass().getSimpleName());

            StringBuilder s = new StringBuilder();

            if (spreadCard == null) {
                s.append("No Spread Card: ");
            } else {
                s.append("SpreadCard: (");
                s.append("spread=" + spreadCard.spread.title);
                s.append(",card=" + spreadCard.getCard().cardId);
                s.append(", rotation=" + spreadCard.rotation);
                s.append(", position=" + spreadCard.position);
                s.append(") ");
            }
            s.append("activity=" + getContext().getClass().getSimpleName());
            s.append(", card=" + (card == null ? "null" : card.cardId));
            s.append(", showBack=" + showBack);
            s.append(", supportReverse=" + supportReverse);

            ViewUtils.log(this, "onDraw", s.toString());
            ViewUtils.logError(this, "onDraw", ex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int drawableWidth = drawable.getIntrinsicWidth();
            // A drawable without an intrinsic size, such as a plain colour, reports -1 and falls
            // back to default measuring.
            if (drawableWidth > 0) {

                CardSize size = ViewUtils.fitCardSize(drawableWidth, drawable.getIntrinsicHeight(), MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
                setMeasuredDimension(size.width, size.height);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected boolean onSetAlpha(int value) {
        // Records the value and returns false, so the framework applies the alpha itself.
        alpha = value;
        return false;
    }

    public void setAsyncDrawable(AsyncCardDrawable drawable) {
        // Null leaves the shown image as it is; it only tells the previous task not to display its
        // result and drops the reference.
        if (drawable != null) {
            asyncDrawable = drawable;
            setImageDrawable(asyncDrawable);
        } else {

            if (asyncDrawable != null) {
                asyncDrawable.cancelLoader();
            }
            asyncDrawable = null;
        }
    }

    @Override
    public void setCacheKey(String value) {
        cacheKey = value;
    }

    @Override
    public void setAutoRecycle(boolean value) {
        autoRecycle = value;
    }

    public void setCardLruCache(BitmapCache cache) {
        lruCache = cache;
    }

    @Override
    public void setCardType(String type) {
        cardType = type;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // With autoRecycle, each bitmap that is set, null included, updates the async placeholder
        // and mode through setLoadAsynch before it is shown.
        if (autoRecycle) {
            pendingBitmap = bm;
            setLoadAsynch(pendingBitmap);
        }
        super.setImageBitmap(bm);
    }

    @Override
    public void setImagePadding(int padding) {
        imagePadding = padding;
    }

    public void setLoadAsynch(Bitmap bitmap) {
        // A non-null bitmap turns asynchronous loading on and becomes the next placeholder; null
        // turns it off.
        if (bitmap != null) {
            asyncLoading = true;
            cachedBitmap = bitmap;
        } else {
            asyncLoading = false;
            cachedBitmap = null;
        }
    }

    @Override
    public void setSelected(boolean value) {
        // Swaps between the two fallback images only when a selected image exists; sideways images
        // are decoded rotated at the current card size.
        if (selectedResourceId != 0) {
            int resId = resourceId;
            if (value) {
                resId = selectedResourceId;
            }

            if (sideways)
                setImageBitmap(BitmapUtils.decodeRotatedRecycled(getResources(), resId, false, cardWidth, cardHeight));
            else
                setImageResource(resId);
        }
    }

    @Override
    public void setShowBack(boolean value) {
        // Only stored; it takes effect on the next loadCard.
        if (showBack != value) {
            showBack = value;
        }
    }

    @Override
    public void setSideways(boolean value) {
        if (sideways != value) {
            sideways = value;
        }
    }

    public void setSpreadCardInfo(SpreadSlot spreadCardInfo) {
        spreadCard = spreadCardInfo;
    }

    /**
     * Placeholder drawable that shows a bitmap while holding its loading task through a weak
     * reference, so the drawable does not keep the task alive.
     */
    static class AsyncCardDrawable extends BitmapDrawable {
        private final WeakReference<CardImageLoadTask> loader;

        public AsyncCardDrawable(Resources res, Bitmap bitmap, CardImageLoadTask task) {
            super(res, bitmap);
            loader = new WeakReference<CardImageLoadTask>(task);
        }

        public CardImageLoadTask getLoader() {
            return loader.get();
        }

        /**
         * Stops the task from displaying its result instead of cancelling it; does nothing once
         * the task has been collected.
         */
        public void cancelLoader() {
            CardImageLoadTask task = getLoader();
            if (task != null) {
                task.setShouldDisplay(false);
            }
        }
    }
}
