/*
 * A zoomable PhotoView that draws one card's front or back, sized to the requested dimensions
 * minus padding. loadCard stores the request so reload can repeat it and works out a sample size.
 * It then draws at once through the card manager or state listener, or, with async loading on,
 * uses a cached bitmap or starts a load task behind a placeholder drawable. With auto-recycle on
 * and no cache set, setImageBitmap recycles the bitmap it replaces. The cache, card type,
 * show-back, sideways and padding setters take effect only on the next loadCard.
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
import android.view.View;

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

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomableCardView extends PhotoView implements CardImageView {

    int alpha = 255;
    int padding = 50;
    int placeholderColor = Color.GRAY;
    int borderColor = Color.LTGRAY;

    boolean selected=false;

    Bitmap currentBitmap;

    boolean sideways = false;
    /**
     * Async loading is on only while a placeholder bitmap is set through setLoadAsynch.
     */
    boolean loadAsynch = false;

    String cardType = TarotDeck.riderDeckName;

    boolean showBack = false;
    boolean upright = true;

    /**
     * Used only in the back-bitmap lookup.
     */
    public String cacheKey = null;
    private BitmapCache cardCache;

    boolean autoRecycle = false;

    private Bitmap placeholderBitmap;
    Card card;

    SpreadSlot spreadCardInfo;

    public ZoomableCardView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ZoomableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ZoomableCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {

    }

    /**
     * With async loading, a pending placeholder's task is cancelled and any other drawable is
     * cleared, while a null drawable is left alone. With synchronous loading the image is always
     * cleared.
     */
    public void cancelLoad(){
        if (loadAsynch){
            Drawable badge = getDrawable();
            if (badge != null){
                if (badge instanceof LoaderDrawable) {
                    CardImageLoadTask loader = ((LoaderDrawable) badge).getLoader();
                    // The weak reference may already be cleared, leaving no task to cancel.
                    if (loader != null) {
                        loader.cancel(true);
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
    public void setCacheSlot(int fitMode) {
        this.fitMode = fitMode;
    }

    @Override
    public void setResourceIds(int resourceId, int selectedResourceId) {

    }

    /**
     * -1 means no clamping; setCacheSlot stores the mode used to clamp the size.
     */
    int fitMode = -1;

    @Override
    public void loadCard(Card card, int width, int height, int sampleSize) {

        this.card = card;
        // The request is stored even when card is null, so reload can replay it.
        requestedWidth =width;
        requestedHeight=height;
        requestedSize =sampleSize;

        CardSize size = new CardSize(width, height);

        // Leave room for the padding on both sides
        if (padding > 0){
            // For example, 300x500 with padding 50 becomes 200x400.
            size.width = size.width - (padding * 2);
            size.height   = size.height -   (padding * 2);
        }

        if (fitMode > -1){
            // The clamped size from the card manager replaces the padded size.
            size = TarotRegistry.cardManager.clampSize(fitMode, size.width, size.height);
        }

        if (card != null) {

        Resources resources = getResources();

            // A positive argument always wins. Otherwise a previously computed sample size is
            // kept, and one is derived from the card file dimensions and the padded size only when
            // none exists yet.
            if (sampleSize > 0){

                this.sampleSize = sampleSize;
            } else if (this.sampleSize == 0){

                int cardWidth=resources.getInteger(AppResources.IntegerIds.card_file_width);
                int cardHeight=resources.getInteger(AppResources.IntegerIds.card_file_height);

                this.sampleSize = BitmapUtils.calculateSampleSize(cardWidth, cardHeight, size.width, size.height);
            }

            if (loadAsynch){

                Bitmap bitmap = null;
                // Only fronts are looked up in the cache, by card id; backs always go through the
                // load task.
                if (cardCache != null && !showBack){
                    bitmap = cardCache.get(card.cardId);
                }

                if (bitmap == null) {
                    CardImageLoadTask imageLoader = new CardImageLoadTask(getContext(), this, cardCache);
                    if (showBack) {
                        imageLoader.setCustomParams(cardType, sideways, this.sampleSize);
                    } else {
                        imageLoader.setCardParams(card, cardType, upright, sideways, this.sampleSize, padding);
                    }
                    // Show the placeholder until the task delivers the bitmap
                    LoaderDrawable loaderDrawable = new LoaderDrawable(resources, placeholderBitmap, imageLoader);
                    setImageDrawable(loaderDrawable);
                    // The task is created with the cache, which it may fill once it finishes.
                    imageLoader.execute();
                } else {
                    setImageBitmap(bitmap);
                    // Visibility is set only on a cache hit; the other paths leave it unchanged.
                    setVisibility(View.VISIBLE);
                }

            } else {

                if (showBack) {
                    // The back mode is read from the setting keyed by the deck type name, and
                    // defaults to 0.
                    int deckBackMode = TarotAppController.settingsManager.getIntSetting(cardType, 0);
                    Bitmap backBMP = TarotRegistry.cardManager.getBackBitmap(deckBackMode, cardType, cacheKey, sideways, this.sampleSize, padding, cardCache);

                    setImageBitmap(backBMP);
                } else {
                    Bitmap front = TarotAppController.defaultStateListener.createCardBitmap(getContext(), card, cardType, upright, sideways, this.sampleSize, padding, cardCache);
                    setImageBitmap(front);
                }
            }

        }
    }

    @Override
    public void setRaised(boolean raised, int offset, float spacing) {

    }


    int requestedWidth = 0, requestedHeight  = 0, requestedSize = 0, sampleSize = 0;

    @Override
    public void reload() {

        // requestedWidth stays 0 until loadCard has run, so reload does nothing before then.
        if (requestedWidth > 0){
            loadCard(card, requestedWidth, requestedHeight, requestedSize);
        }
    }

    @Override
    public void setHighlighted(boolean highlighted) {

    }

    public Card getCard(){
        return card;
    }


    public SpreadSlot getSpreadCardInfo() {
        return spreadCardInfo;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }


    @Override
    public void onDraw(Canvas canvas) {

        try {
            // Exceptions thrown while drawing are logged instead of propagating.
            super.onDraw(canvas);
        } catch (Exception e){

            ViewUtils.logError(this, "onDraw", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean onSetAlpha(int value) {
        // The alpha is only recorded; returning false leaves the framework to apply it.
        alpha=value;
        return false;
    }



    @Override
    public void setAutoRecycle(boolean isAutoRecycle) {
        this.autoRecycle = isAutoRecycle;
    }

    @Override
    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setCardLruCache(BitmapCache cardLruCache){
        this.cardCache = cardLruCache;
    }

    @Override
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {

        // Card backs and bitmaps that a cache may still hold are not recycled here
        if (autoRecycle){

            // While autoRecycle is on and no cache is set, the previous bitmap is recycled on
            // replacement. Any bitmap handed in must therefore not be used elsewhere. showBack is
            // checked at replacement time, not when that bitmap was set.
            if (currentBitmap != null && !showBack && cardCache == null){
                currentBitmap.recycle();
            }
            currentBitmap = bitmap;
        }

        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImagePadding(int padding) {
        this.padding = padding;
    }

    /**
     * A non-null placeholder turns async loading on; null turns it off and drops the placeholder.
     */
    public void setLoadAsynch(Bitmap placeholder) {

        if (placeholder != null) {
            loadAsynch = true;
            placeholderBitmap = placeholder;
        } else {
            loadAsynch = false;
            placeholderBitmap = null;
        }
    }


    @Override
    public void setOnClickListener(final OnClickListener l) {

        // This sets PhotoView's tap listener rather than the normal click listener. A tap inside
        // or outside the photo calls l with this view.
        super.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                l.onClick(ZoomableCardView.this);
            }

            @Override
            public void onOutsidePhotoTap() {
                l.onClick(ZoomableCardView.this);
            }
        });
    }

    /**
     * The call is ignored, so isSelected keeps returning the field's initial false.
     */
    @Override
    public void setSelected(boolean val) {

    }

    @Override
    public void setShowBack(boolean showBack) {

        // The new value is only stored and takes effect on the next loadCard.
        if (this.showBack != showBack) {
            this.showBack = showBack;
        }
    }

    @Override
    public void setSideways(boolean isSideways) {

        // Like show-back, the sideways flag is used only by the next loadCard.
        if (sideways != isSideways) {
            sideways = isSideways;

        }
    }

    public void setSpreadCardInfo(SpreadSlot spreadCardInfo) {
        this.spreadCardInfo = spreadCardInfo;
    }

    /**
     * Placeholder drawable that also points at its load task. The task is held weakly, so
     * getLoader returns null once the task has been collected.
     */
    static class LoaderDrawable extends BitmapDrawable {
        private final WeakReference<CardImageLoadTask> loaderRef;

        public LoaderDrawable(Resources res, Bitmap bitmap,
                              CardImageLoadTask loaderTaskRef) {
            super(res, bitmap);
            loaderRef = new WeakReference<CardImageLoadTask>(loaderTaskRef);
        }

        public CardImageLoadTask getLoader() {
            return loaderRef.get();
        }
    }
}
