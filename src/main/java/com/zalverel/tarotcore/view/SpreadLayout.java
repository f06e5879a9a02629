package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.view.zoom.AspectQuotient;
import com.zalverel.tarotcore.view.zoom.SpreadCallback;
import com.zalverel.tarotcore.view.zoom.ZoomState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the views of each card in a spread.
 */

public class SpreadLayout extends FrameLayout implements Observer {

    SpreadCardsListener host;

    //Basic properties of the spread
    int margin;
    int cardSize;
    Spread spread;
    List<SpreadCardFlipperView> cardViews;
    CardSize spreadSize;
    SpreadCallback spreadListener;
    ZoomState zoomState;

    //Whether the spread is being shown with animation or not
    boolean animate;

    //Specific card to indicate in some manner, such as a selected card
    int selectedIndex = -1;

    //Layout properties
    int cardsPerRow = 1;
    int cardSpacingX = 5;
    int cardSpacingY = 5;

    //Whether the spread layout needs to be redrawn
    boolean dirty = false;

    //Extra space inside the view boundary to leave around the spread
    Point offset = new Point(0,0);

    //Edit mode properties
    boolean editMode = false;
    boolean reversed = false;


    //Flip mode properties
    boolean revealAll = false;

    //Viewport properties
    private final RectF viewport = new RectF();
    private final RectF clipRect = new RectF();
    private final AspectQuotient aspectQuotient = new AspectQuotient();

    //Header and footer sizes
    int headerHeight = 0;
    int footerHeight = 0;

    //Is the spread stopped
    public volatile boolean stopped = false;

    //Is the spread saved
    private boolean savedSpread = false;

    //Is this view busy with the first layout?
    boolean firstLayout = true;

    //Is a layout event needed to prepare cards?
    boolean layoutPending = false;

    //Is a flip pending?
    public boolean flipPending = false;

    //Constructor required by android.view.View
    public SpreadLayout(Context context) {
        this(context, null);
    }

    //Constructor required by android.view.View
    public SpreadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = context.getResources();

        //Set margin between card views
        margin = ViewUtils.dpToPx(resources, 5);

        //Initiate the card size and set it as reference
        if (TarotAppController.settingsManager.isLarge())
            cardSize = ViewUtils.dpToPx(resources, 100);
        else
            cardSize = ViewUtils.dpToPx(resources, 50);

        // Cards start half a margin in from the left edge and one full margin down, which is also
        // the header height. For example, a 10 px margin gives an offset of (5, 10).
        offset.x = margin / 2;
        offset.y = headerHeight = margin;
    }

    //Constructs and initializes a card view from this spread layout
    public SpreadCardFlipperView addCardView(SpreadSlot currentSlot) {

        //Create a new SpreadCardFlipperView
        SpreadCardFlipperView newCardView;

        // The view is told whether the slot has a link source, so linked slots are built
        // differently from dealt ones.
        newCardView = new SpreadCardFlipperView(getContext(), currentSlot.linkSource != null);

        newCardView.setAutoRecycle(true);
        newCardView.useSpreadFlip = true;

        //Set the edit mode
        newCardView.setEditMode(editMode);

        //Pass the SpreadControls interface to the view
        newCardView.setSpreadControls(host);

        //Set the cache slot for the view
        newCardView.setCacheSlot(0);

        newCardView.setSpread(spread, currentSlot);

        //Hide the view until the spread is prepared
        newCardView.setVisibility(GONE);

        //Initially add the view to the spread view.
        addView(newCardView);

        //Set up the view to prepare for layout
        newCardView.setOrigin(offset, cardSize);
        newCardView.applyLayout();

        Card linkDestination = currentSlot.getCard();
        // A card is turned face up at once when auto-flip is on or its card is marked. A slot with
        // no card is left face down.
        if (linkDestination != null && (revealAll || linkDestination.isMarked()))
            newCardView.flipCard(true, false, false, true);

        //Return the new view in case the caller is looking for it
        return newCardView;

    }

    //Clears out existing views and adds new ones according to the spread parameter
    public List<SpreadCardFlipperView> loadSpread(Spread spread, SpreadCardsListener host, boolean forceDeal, SpreadCallback spreadListener) {

        // spreadSize is read by updateViewport and onLayout, so it must be set before the next
        // layout pass.
        spreadSize = spread.getLayoutSize(getResources());
        this.spreadListener = spreadListener;

        //Get the spread animation setting
        animate = !TarotPreferences.isShowAnimations(getContext());

        if (TarotPreferences.isAutoFlip(getContext()))
            revealAll = true;
        else
            revealAll = false;

        //Create a new list of the spread views
        cardViews = new ArrayList<>();

        //Store the spread.
        this.spread = spread;

        //Give CardDisplay a link to the SpreadControls
        this.host = host;

        //Check to see if there are existing spread views
        if (this.getChildCount() > 0)

            //Remove all current spread views if there are any
            this.removeAllViews();

        //Add each new card view that belongs to the spread to the spread CardDisplay
        for (SpreadSlot currentSlot : spread.loadSlots()) {
            SpreadCardFlipperView newView = addCardView(currentSlot);

            //Add each new view to the stored list
            cardViews.add(newView);

        }

        // With a deal pending, onLayout skips showCards, and the worker thread reveals the cards
        // instead.
        if (forceDeal && animate) {

            layoutPending = true;
            dealCards();

        }
        else {

            // Without a deal, the spread counts as loaded right away, and linked cards are turned
            // without animation.
            layoutPending = false;

            //If there is a spread listener, it is done
            if (spreadListener != null) {
                spreadListener.loaded = true;
            }

            //Flip every card that has a link source to the front
            for (SpreadCardFlipperView cardView : cardViews) {
                if (cardView.spreadCard.linkSource != null)
                    cardView.revealCard(false);
            }

            //Signal that the spread has completed loading
            host.onSpreadCleared();

        }

        //Pass the list of card views to the caller if it is looking for it
        return cardViews;

    }

    //Prepares every card view
    public void showCards() {

        for (SpreadCardFlipperView currentCardView : cardViews)
            currentCardView.prepareCard();

    }

    //Sets the minimum height and width of this view
    public void setMinimumSize(int minimumWidth, int minimumHeight) {

        this.setMinimumWidth(minimumWidth);
        this.setMinimumHeight(minimumHeight);

    }

    //Animates a card through deal
    public void animateCardIn(final View cardView) {

        // The view is made visible before the animation is attached; a GONE view would not draw
        // the animation.
        cardView.setVisibility(View.VISIBLE);

        AnimationSet cardDeal = new AnimationSet(true);

        // The card slides in from 30% of its own width to the left and 50% of its own height above
        // its final place.
        Animation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.3F, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -0.5F, Animation.RELATIVE_TO_SELF, 0);
        translateAnim.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {

                cardView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationStart(Animation anim) {

                //Let the parent context know that the spread has been loaded
                host.onSpreadLoaded();

            }

        });
        cardDeal.addAnimation(translateAnim);

        // At the same time it shrinks from 1.4x to its real size about its own centre, so it
        // appears to drop onto the table.
        Animation zoom = new ScaleAnimation(1.4F, 1, 1.4F, 1, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);

        cardDeal.addAnimation(zoom);
        // Both parts share one 200 ms duration, because the set is told to share its interpolator
        // and timing.
        cardDeal.setDuration(200);
        cardView.setAnimation(cardDeal);

    }

    //Updates cards for the viewport.
    //The viewport is taken from the zoom state's center and scale and clipped to the spread bounds;
    //the on-screen clip rectangle is trimmed by the same amounts.
    public void updateViewport(boolean forceImmediate) {

        //Basic setup
        final float aspectRatio = aspectQuotient.getValue();

        //Available space and spread bounds
        final int width = getWidth() - getWidthBuffer(), height = getHeight() - getHeightBuffer();
        // Viewport values are in spread coordinates, 0 to the spread width or height. The clip
        // rectangle is in on-screen pixels.
        final int boundaryWidth = spreadSize.width, boundaryHeight = spreadSize.height;

        final float spreadX = zoomState.getCenterX(), spreadY = zoomState.getCenterY();

        //Scale of the spread relative to the available space
        final float scaleRatioX = zoomState.getScaleX(aspectRatio) * width / boundaryWidth;
        // Each ratio is the number of screen pixels per spread unit. For example, a 1000 px width,
        // a 500 unit spread and a zoom scale of 1 give a ratio of 2.
        final float scaleRatioY = zoomState.getScaleY(aspectRatio) * height / boundaryHeight;

        //Viewport in spread coordinates
        viewport.left = (int) ((spreadX * boundaryWidth) - (width / (scaleRatioX * 2)));
        viewport.top = (int) ((spreadY * boundaryHeight) - (height / (scaleRatioY * 2)));
        // right and bottom are derived from the unclamped left and top, so the viewport keeps its
        // full span before clamping.
        viewport.right = (int) (viewport.left + (width / scaleRatioX));
        viewport.bottom = (int) (viewport.top + (height / scaleRatioY));

        clipRect.left = 0;
        clipRect.top = 0;
        clipRect.right = width;
        clipRect.bottom = height;

        // Worked example: with centre x 0.25 and the values above, left = 125 - 250 = -125. That
        // moves the clip left to 125 * 2 = 250 px and clamps left to 0.
        if (viewport.left < 0) {
            clipRect.left += -viewport.left * scaleRatioX;
            viewport.left = 0;
        }

        if (viewport.right > boundaryWidth) {
            clipRect.right -= (viewport.right - boundaryWidth) * scaleRatioX;
            viewport.right = boundaryWidth;
        }
        if (viewport.top < 0) {
            clipRect.top += -viewport.top * scaleRatioY;
            viewport.top = 0;
        }
        if (viewport.bottom > boundaryHeight) {
            clipRect.bottom -= (viewport.bottom - boundaryHeight) * scaleRatioY;
            viewport.bottom = boundaryHeight;
        }

        // Every card is repositioned against the same viewport and clip, so all cards move
        // together on pan or zoom.
        for (SpreadCardFlipperView cardView : getCardViews())
            cardView.placeFitEnd(viewport, clipRect, forceImmediate);

        invalidate();

    }

    //Cancels all animations that belong to this layout
    public void setCardFocused(boolean clearBitmaps, SpreadSlot slotCard) {

        //Apply the stopped condition to all active animation threads
        this.stopped = true;

        //Cancel and clear animations for each card view
        for (SpreadCardFlipperView currentCardView : getCardViews()) {

            //If the view is not a certain instance, clear its animation
            if (slotCard != currentCardView.getSpreadCard())
                currentCardView.clearAnimation();

            //If bitmaps should be cleared, then clear them
            if (clearBitmaps)
                currentCardView.clearBitmaps();

        }

    }

    //Deals the cards
    public void dealCards() {

        //Only animate cards if the user wants animation
        if (animate) {

            stopped = false;

            // The delays run on a worker thread so the UI thread is never put to sleep. Views are
            // touched only through host.runOnUiThread.
            Thread animThread = new Thread() {

                @Override
                public void run() {

                    try {

                        //Whether any card with a link source was found
                        boolean conversion = false;

                        //Come up with the approximate delay in order to make the
                        //total animation time not too long
                        if (cardViews.size() < 5)
                            sleep(200);
                        else if (cardViews.size() < 8)
                            sleep( 400);
                        else
                            sleep( 1000);

                        //Loop through all spread cards and animate them coming in
                        for (final SpreadCardFlipperView cardView : cardViews) {

                            //If a card without a link source, then animate into place
                            if (cardView.spreadCard.linkSource == null) {

                                sleep(300);

                                //Stop dealing if the animations were cancelled
                                if (stopped)
                                    return;

                                //On the UI thread, make the image visible and run
                                //an animation on it
                                host.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        animateCardIn(cardView);

                                    }
                                });

                            }

                            else
                                conversion = true;

                        }

                        //If linked cards exist, pause and then flip them up
                        if (conversion) {
                            // Linked cards are turned only after every plain card has been dealt,
                            // plus a 500 ms pause.
                            sleep( 500);

                            host.runOnUiThread(() -> {
                                //Flip every card with a link source to the front
                                for (final SpreadCardFlipperView cardView : cardViews) {
                                    // This return only leaves the UI runnable; the worker thread
                                    // still goes on.
                                    if (stopped)
                                        return;

                                    if (cardView.spreadCard.linkSource != null) {
                                        cardView.revealCard(true);
                                    }
                                }
                            });
                        }

                        //Let the listener know that it has been loaded
                        if (spreadListener != null) {
                            spreadListener.loaded = true;
                        }

                    }

                    catch (InterruptedException e) {

                        //Oh well, that's expected every once in a while for animations

                    }

                    //If any other exception is thrown for some reason, catch it
                    //in order to free the thread
                    catch (Exception e) {

                        // Any other failure still falls through to the onSpreadCleared post below,
                        // so the host is always told unless the thread returned early.
                        ViewUtils.logError(this, "onCreate", e);

                    }

                    //On the UI thread, refresh the view
                    host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            //Let the parent context know that the spread has been cleared/refreshed
                            host.onSpreadCleared();

                        }
                    });

                }

            };

            //Give it a high priority and start the animation.  This will
            //make it so that the animation process takes precendence over
            //other background process if the CPU is busy.
            animThread.setPriority(10);
            animThread.start();

        }

    }

    //Flips all the cards up or down
    public void revealCards() {

        //Count the number of cards facing up
        int up = 0;

        for (SpreadCardFlipperView cardView : cardViews)

            if (cardView.showingFront)
                up++;

        //The flip direction depends on whether any card is showing its front
        final boolean flipUp = up > 0;

        //Only animate cards if the user wants animation
        if (animate) {

            // stopped is cleared here so that an earlier setCardFocused does not end this reveal
            // at once.
            stopped = false;

            Thread revealThread = new Thread() {

                @Override
                public void run() {

                    try {

                        //Loop through all cards and flip the ones matching the flip direction
                        for (final SpreadCardFlipperView cardView : cardViews) {

                            if (stopped)
                                return;

                            // showingFront is read on the worker thread at each step. The 300 ms
                            // gap follows only a card that was flipped, so skipped cards add no
                            // delay.
                            if (cardView.showingFront == flipUp) {

                                //On the UI thread, make the image visible and run an animation on it
                                host.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        cardView.flipCard(flipUp, true, false,false);

                                    }
                                });

                                //Sleep for a little bit so there are time gaps between card flips
                                sleep( 300);

                            }

                        }

                    }

                    catch (InterruptedException e) {

                        //Oh well, that's expected every once in a while for long-running animations

                    }

                    //If any other exception is thrown for some reason, catch it but return
                    //in order to free the thread
                    catch (Exception e) {

                        ViewUtils.logError(this, "onCreate", e);

                    }

                }

            };

            //Give it a high priority and start the flip-up process.  This will
            //make it so that the flip-up process takes precendence over
            //other background process if the CPU is busy.
            revealThread.setPriority(10);
            revealThread.start();

        }

        //Without animation, flip all cards at once
        else {

            for (SpreadCardFlipperView cardView : cardViews)

                cardView.flipCard(flipUp, true, false, false);

        }

    }

    //Unloads all bitmaps
    public void resetCards() {

        //Get the number of children in the value
        final int childCount = getChildCount();

        //Only do this if there are any children
        if (childCount > 0) {

            //Loop through all child SpreadCardFlipperViews and clear their bitmaps
            for (int childIndex = 0; childIndex < childCount; childIndex++) {

                // Every child must be a SpreadCardFlipperView; any other child makes this cast
                // throw.
                SpreadCardFlipperView currentView = (SpreadCardFlipperView) getChildAt(childIndex);

                currentView.clearBitmaps();

            }

        }

    }

    //Reloads every card view
    public void settleCards() {

            for (SpreadCardFlipperView cardView : cardViews) {

                cardView.reloadCards();

            }
        flipPending = false;
    }

    //Brings every card view to the front in list order
    public void invalidateCards() {

        for (SpreadCardFlipperView cardView : cardViews) {

            // Each call moves a view to the top, so the last card in the list ends up drawn above
            // all others.
            bringChildToFront(cardView);

        }
        invalidate();

        flipPending = false;

    }

    //Gets the size of the spread from the layout of its card views
    public CardSize getActualSpreadSize() {

        //Create a function local object for the spread size
        CardSize spreadSize = new CardSize();

        //Calculate the layout boundaries for each view
        for (SpreadCardFlipperView cardView : getCardViews()) {

            //Get the layout parameters for the card
            LayoutParams lp = (LayoutParams) cardView.getLayoutParams();

            //For a card that is sideways, use the correct width adjustments
            if (cardView.sideways) {

                //Add the card width and the height and compare it to the current maximum
                spreadSize.width = Math.max(spreadSize.width, lp.leftMargin + lp.height);
                // A sideways card lies rotated, so its height spans the x axis and its width spans
                // the y axis. For example, leftMargin 20 with height 80 reaches x = 100.
                spreadSize.height = Math.max(spreadSize.height, lp.topMargin + lp.width);

            }

            //For all non-sideways cards, just add the width and the height and compare
            else {

                //Add the card width and the height and compare it to the current maximum
                spreadSize.width = Math.max(spreadSize.width, lp.leftMargin + lp.width);
                spreadSize.height = Math.max(spreadSize.height, lp.topMargin + lp.height);

            }

        }

        return spreadSize;

    }

    public AspectQuotient getAspectQuotient() {
        return aspectQuotient;
    }

    public List<SpreadCardFlipperView> getCardViews() {
        return cardViews;
    }

    public int getHeightBuffer() {

        // In tablet layout only the margin is reserved vertically. Otherwise header, footer and
        // margin are all reserved; for example, 10 + 40 + 10 = 60 px.
        return TarotAppController.tabletLayout ? margin : footerHeight + margin + headerHeight;

    }

    public Spread getSpread() {
        return spread;
    }

    public int getWidthBuffer() {

        // In tablet layout the footer height is reserved across the width instead of the height.
        return TarotAppController.tabletLayout ? footerHeight : margin;

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The first pass only clears the flag. From the second pass on, spreadSize and zoomState
        // must already be set.
        if (firstLayout)

            firstLayout = false;

        else {

            //Bounds of internal space
            final int w = right - left - getWidthBuffer(), h = bottom - top - getHeightBuffer();
            // The aspect quotient is updated before updateViewport, which reads it.
            aspectQuotient.setBounds(w, h, spreadSize.width, spreadSize.height);

            updateViewport(false);

            // While a deal is pending, the deal thread makes cards visible, so they are not
            // prepared here.
            if (!layoutPending)
                showCards();

        }

        super.onLayout(changed, left, top, right, bottom);

    }

    public void setFooterHeight(int height) {
        footerHeight = height;
    }

    //Changes whether a deal is pending; while one is, onLayout leaves the cards to the deal
    public void setDealing(boolean dealing) {

        layoutPending = dealing;

    }

    //Changes whether or not the current spread is a load for a saved spread
    public void setSavedSpread(boolean saved) {

        this.savedSpread = saved;

    }

    public void setTitleHeight(int height) {
    }

    public void setZoomState(ZoomState state) {
        // The observer is detached from the previous state so a stale state no longer moves this
        // layout.
        if (zoomState != null)
            zoomState.deleteObserver(this);
        zoomState = state;
        // state must not be null; the addObserver call would throw on null.
        zoomState.addObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every change to the zoom state re-places all cards.
        updateViewport(false);
    }
}
