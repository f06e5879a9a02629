/*
 * Shows a card as a two-sided flipper, with a back view and a front view (the front optionally
 * zoomable) and an optional question image that stands in for both until revealCard or prepareCard
 * removes it and attaches the card views. setCard or setSpreadCard stores the card and passes deck
 * type and rotation to both sides, and the next onLayout loads bitmaps sized to the laid-out
 * bounds; scaleCard and resizeCards reload them later. flipCard switches sides with a
 * FlipAnimation or with showNext/showPrevious and records the side on the card, while requestFlip
 * chooses between flipping and handing the tap to spreadControls. Taps and long presses on either
 * side go to the app-wide card handler or to spreadControls, so spreadControls must be set before
 * they arrive.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.zalverel.tarot2.TarotDeck;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.view.animation.FlipAnimation;

public class CardFlipperView extends ViewFlipper implements ImageGridView {

    /**
     * flipCard acts only when the requested side equals this value, and it toggles the value on
     * each effective flip, so starting at true means the first flip must be flipCard(true, ...).
     */
    public boolean showingFront = true;
    String cardType = TarotDeck.riderDeckName;
    boolean touchEnabled = true;
    /**
     * While true, requestFlip flips only while showingFront is still true; after that first flip,
     * taps become item actions on spreadControls.
     */
    boolean flipOnlyOnce = true;
    /**
     * When set, flipCard and requestFlip cast the parent to SpreadLayout, so the view must then
     * sit directly inside one.
     */
    boolean useSpreadFlip = false;
    boolean zoomable = true;
    boolean hasQuestion = false;
    boolean flipOnTap = true;
    /**
     * Set by setCard so that the next onLayout reloads bitmaps even when the bounds have not
     * changed.
     */
    boolean needsRelayout;
    boolean sideways;
    SpreadCardsListener spreadControls;
    CardImageView frontView;
    CardImageView backView;
    ImageView questionImage;
    Card card;
    SpreadSlot spreadCard;
    int imagePadding = 0;
    /**
     * Width of the last load done by scaleCard; 0 means scaleCard has not loaded yet.
     */
    int lastWidth = 0;
    int lastHeight = 0;
    /**
     * onLayout loads bitmaps only while this is 0.
     */
    int layoutState = 0;
    /**
     * Passed as the last loadCard argument by onLayout and resizeCards; in CardView a non-zero
     * value is used directly as the sample size, and 0 makes it compute one.
     */
    public int sampleSize = 1;

    public CardFlipperView(Context context) {
        super(context);
        initViews(context, zoomable, false, true);
    }

    public CardFlipperView(Context context, boolean zoomable, boolean hasQuestion) {
        super(context);
        initViews(context, zoomable, hasQuestion, true);
    }

    public CardFlipperView(Context context, boolean zoomable, boolean hasQuestion, boolean flipOnTap) {
        super(context);
        initViews(context, zoomable, hasQuestion, flipOnTap);
    }

    public CardFlipperView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews(context, zoomable, false, true);
    }

    /**
     * Builds the placeholder, choosing the light image for a dark theme, adds 5 dp padding,
     * centres it and fades it in over 300 ms; until the card views are added it is the only child.
     */
    private void addQuestionImage(Context context) {
        questionImage = new ImageView(context);
        if (TarotAppController.settingsManager.getTheme().darkTheme) {
            questionImage.setImageResource(AppResources.DrawableIds.system_question_light);
        } else {
            questionImage.setImageResource(AppResources.DrawableIds.system_question);
        }

        int padding = ViewUtils.dpToPx(getResources(), 5);
        questionImage.setPadding(padding, padding, padding, padding);
        addView(questionImage);
        ((LayoutParams) questionImage.getLayoutParams()).gravity = Gravity.CENTER;
        ViewAnimations.fadeIn(questionImage, 300);
    }

    private void addCardViews(Context context, final boolean flipOnTap) {
        // Back is added before front, so the back is child 0 and the front child 1; the showNext
        // and showPrevious calls in flipCard depend on this order.
        addView((View) backView);
        addView((View) frontView);
        ((FrameLayout.LayoutParams) frontView.getLayoutParams()).gravity = Gravity.CENTER;
        ((LayoutParams) backView.getLayoutParams()).gravity = Gravity.CENTER;
        // Long presses on either side report to spreadControls, which must already be set, and
        // return false so the press is not marked as consumed.
        OnLongClickListener longClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                spreadControls.onCardFlippedFor(CardFlipperView.this, spreadCard);
                return false;
            }
        };

        // With flipOnTap, a tap goes to the app-wide tap listener, otherwise to spreadControls,
        // which must be set before the first tap.
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flipOnTap) {
                    TarotAppController.cardManager.handler.bindFlipper(CardFlipperView.this);
                } else {
                    spreadControls.onCardItemAction(CardFlipperView.this, spreadCard);
                }
            }
        });
        frontView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flipOnTap) {
                    TarotAppController.cardManager.handler.bindFlipper(CardFlipperView.this);
                } else {
                    spreadControls.onCardItemAction(CardFlipperView.this, spreadCard);
                }
            }
        });
        backView.setOnLongClickListener(longClickListener);
        frontView.setOnLongClickListener(longClickListener);
    }

    /**
     * Only the front view can zoom.
     */
    private void initViews(Context context, boolean zoomable, boolean hasQuestion, boolean flipOnTap) {
        this.zoomable = zoomable;
        this.hasQuestion = hasQuestion;
        this.flipOnTap = flipOnTap;
        // Lets pressed and similar states of the child views show on this view as well.
        setAddStatesFromChildren(true);
        if (zoomable) {
            frontView = new ZoomableCardView(context);
            backView = new CardView(context);
        } else {
            frontView = new CardView(context);
            backView = new CardView(context);
        }
        frontView.setTag("front");
        backView.setTag("back");
        // With a question, the card views are created and highlighted but not attached; revealCard
        // or prepareCard attaches them later, using the flipOnTap stored above.
        if (hasQuestion) {
            frontView.setHighlighted(true);
            backView.setHighlighted(true);
            addQuestionImage(context);
            return;
        }
        addCardViews(context, flipOnTap);
    }

    public void reloadCards() {
        frontView.reload();
        backView.reload();
    }

    public void setCacheSlot(int slot) {
        frontView.setCacheSlot(slot);
        backView.setCacheSlot(slot);
    }

    /**
     * Only the back side gets these images; CardView shows them when it has no card and swaps
     * between them in setSelected.
     */
    public void setResourceIds(int resourceId, int selectedResourceId) {
        backView.setResourceIds(resourceId, selectedResourceId);
    }

    /**
     * Example: with lastWidth 100, a width of 250 gives 0.4 and reloads, but a width of 200 gives
     * exactly 0.5 and does not. With lastWidth 0 the ratio is 0, so the first call loads both sides;
     * later calls reload only the side chosen by showingFront. A width of 0 gives NaN or infinity,
     * so it never reloads unless force is set.
     */
    public void scaleCard(int width, int height, int sampleSize, boolean force) {
        // Reload only when forced or when the new width is more than double the last one
        if (force || ((float) lastWidth) / ((float) width) < 0.5f) {
            if (lastWidth == 0) {
                frontView.loadCard(card, width, height, sampleSize);
                backView.loadCard(card, width, height, sampleSize);
            } else if (showingFront) {
                backView.loadCard(card, width, height, sampleSize);
            } else {
                frontView.loadCard(card, width, height, sampleSize);
            }
            lastWidth = width;
            lastHeight = height;
        }
    }

    /**
     * Acts only when hasQuestion is set. Without animation the card views are swapped in at once;
     * once the image is already gone, nothing more happens.
     */
    public synchronized void revealCard(boolean animate) {
        if (hasQuestion) {
            setVisibility(VISIBLE);
            if (questionImage == null) {
                return;
            }
            if (!animate) {
                removeView(questionImage);
                questionImage = null;
                addCardViews(getContext(), flipOnTap);
            } else {
                // The fade starts at 800 ms and lasts 400 ms, so it ends just as the second
                // runnable swaps in the card views at 1200 ms.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The null checks make both runnables do nothing if prepareCard or an
                        // unanimated revealCard removed the image in the meantime, which also
                        // stops a second animated call from adding the card views twice.
                        if (questionImage != null) {
                            ViewAnimations.fadeOutAndHide(questionImage, 400);
                        }
                    }
                }, 800);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (questionImage != null) {
                            removeView(questionImage);
                            questionImage = null;
                            addCardViews(getContext(), flipOnTap);
                        }
                    }
                }, 1200);
            }
        }
    }

    @Override
    public void setRaised(boolean raised, int offset, float spacing) {
        frontView.setRaised(raised, offset, spacing);
    }

    @Override
    public void setHighlighted(boolean isHighlighted) {

    }

    public boolean isShowingFront() {
        return showingFront;
    }

    /**
     * Does nothing while the question image is shown or when isFront differs from showingFront.
     * The flag is toggled before animating, so the reverse() checks below see the new side.
     * Whether or not a flip happened, the card is marked with isFront, and onLayout later uses
     * that mark to replay the flip.
     */
    public void flipCard(final boolean isFront, boolean animate, boolean notify, final boolean raise) {
        if (questionImage == null && showingFront == isFront) {
            showingFront = !showingFront;
            // Spread flips need a SpreadLayout parent and take 500 ms instead of 700 ms.
            if (useSpreadFlip) {
                if (animate) {
                    final SpreadLayout parent = (SpreadLayout) getParent();
                    // raise lifts this card above its siblings for the 500 ms flip. When the flip
                    // ends, ordering is handed back to the layout's invalidateCards.
                    if (raise) {
                        parent.bringChildToFront(this);
                    }
                    FlipAnimation flipAnimation = new FlipAnimation((View) frontView, (View) backView, 500);
                    if (!showingFront) {
                        flipAnimation.reverse();
                    }
                    flipAnimation.setAnimationListener(new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (raise) {
                                parent.invalidateCards();
                            }
                        }
                    });
                    startAnimation(flipAnimation);
                } else if (isFront) {
                    // Without animation the flipper steps between its two children: next moves to
                    // the front child, previous back to the back child.
                    showNext();
                } else {
                    showPrevious();
                }
            } else if (animate) {
                FlipAnimation flipAnimation = new FlipAnimation((View) frontView, (View) backView, 700);
                if (!showingFront) {
                    flipAnimation.reverse();
                }
                startAnimation(flipAnimation);
            } else if (isFront) {
                showNext();
            } else {
                showPrevious();
            }
            // notify reports the tap to spreadControls, which must then be set; the replay from
            // onLayout passes false.
            if (notify) {
                spreadControls.onSpreadCardTapped(spreadCard);
            }
        }
        if (card != null) {
            card.setMarked(isFront);
        }
    }

    /**
     * Returns true only when a flip was started, and does nothing while the question image is
     * shown. Once flipOnlyOnce holds and showingFront is false, the tap becomes an item action
     * instead. In spread mode the card is raised and flown to the centre with flipPending set on
     * the parent, and the action follows 50 ms later.
     */
    public boolean requestFlip(boolean animate, boolean raise) {
        if (questionImage == null) {
            if (showingFront || !flipOnlyOnce) {
                flipCard(showingFront, animate, true, raise);
                return true;
            }
            if (useSpreadFlip) {
                SpreadLayout parent = (SpreadLayout) getParent();
                parent.flipPending = true;
                parent.bringChildToFront(this);
                ViewAnimations.flyToCenter((Activity) getContext(), this, parent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        spreadControls.onCardItemAction(CardFlipperView.this, spreadCard);
                    }
                }, 50);
                return false;
            }
            spreadControls.onCardItemAction(this, spreadCard);
        }
        return false;
    }

    /**
     * Same swap as an unanimated revealCard, also only while the question image is still present,
     * so a second call does nothing.
     */
    public void prepareCard() {
        synchronized (this) {
            setVisibility(VISIBLE);
            if (hasQuestion && questionImage != null) {
                removeView(questionImage);
                questionImage = null;
                addCardViews(getContext(), flipOnTap);
            }
        }
    }

    @Override
    public void clearAnimation() {
        // Animations set directly on either side are stopped too, not only the one on this view.
        super.clearAnimation();
        backView.clearAnimation();
        frontView.clearAnimation();
    }

    public void clearBitmaps() {
        backView.setImageBitmap(null);
        frontView.setImageBitmap(null);
    }

    public Card getCard() {
        return card;
    }

    public SpreadSlot getSpreadCard() {
        return spreadCard;
    }

    /**
     * Unlike scaleCard, this always reloads both sides and leaves lastWidth untouched, so a later
     * scaleCard still compares against its own last load.
     */
    public void resizeCards(int width, int height) {
        frontView.loadCard(card, width, height, sampleSize);
        backView.loadCard(card, width, height, sampleSize);
    }

    public void setAutoRecycle(boolean autoRecycle) {
        frontView.setAutoRecycle(autoRecycle);
    }

    public void setCacheKey(String cacheKey) {
        backView.setCacheKey(cacheKey);
    }

    /**
     * Loads nothing itself; needsRelayout defers the load to the next onLayout. The back view is
     * switched to back mode so it loads the deck's back image instead of the face. A null card
     * only clears the reference and sets the flag.
     */
    public void setCard(Card card) {
        this.card = card;
        needsRelayout = true;
        if (this.card != null) {
            frontView.setCardType(cardType);
            frontView.setSideways(sideways);
            backView.setCardType(cardType);
            backView.setSideways(sideways);
            backView.setShowBack(true);
        }
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setEditMode(boolean editMode) {

    }

    public void setFlipOnlyOnce(boolean flipOnlyOnce) {
        this.flipOnlyOnce = flipOnlyOnce;
    }

    @Override
    public void setImagePadding(int imagePadding) {
        this.imagePadding = imagePadding;
        frontView.setImagePadding(imagePadding);
        backView.setImagePadding(imagePadding);
    }

    @Override
    public void setSelected(boolean selected) {
        backView.setSelected(selected);
    }

    /**
     * Only a selection is reported, not a deselection, and only once spreadControls is set.
     */
    public void setSelection(boolean isSelected) {
        if (isSelected && spreadControls != null) {
            spreadControls.onCardFlipped(this);
        }
    }

    public void setSideways(boolean isSideways) {
        // A change re-runs setCard so both sides get the new rotation and the next layout reloads
        // them; an unchanged value does nothing.
        if (sideways != isSideways) {
            sideways = isSideways;
            setCard(card);
        }
    }

    public void setSpreadCard(SpreadSlot spreadSlot) {
        spreadCard = spreadSlot;
        // A rotation of exactly 180 counts as sideways and any other value as upright; spreadSlot
        // must not be null.
        if (spreadCard.rotation == 180) {
            sideways = true;
        } else {
            sideways = false;
        }
        setCard(spreadCard.getCard());
    }

    public void setSpreadControls(SpreadCardsListener spreadCardsListener) {
        spreadControls = spreadCardsListener;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    protected void onDetachedFromWindow() {
        // An IllegalArgumentException from the superclass is swallowed, and stopFlipping is called
        // so that automatic flipping does not keep running.
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutState == 0) {
            int width = right - left;
            int height = bottom - top;
            // Loads both sides at the laid-out size when the bounds changed or a card was just
            // set. If the card is marked, the flip is then replayed at once, without animation or
            // notification, so a restored card comes back on its flipped side.
            if (changed || needsRelayout) {
                needsRelayout = false;
                if (card != null) {
                    frontView.loadCard(card, width, height, sampleSize);
                    backView.loadCard(card, width, height, sampleSize);
                    if (card.isMarked()) {
                        flipCard(true, false, false, false);
                    }
                }
            }
        }
    }
}
