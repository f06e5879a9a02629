/*
 * Lays out and animates up to three card views in a row of left, center and right slots for
 * cutting a deck. onMeasure derives one card size and the slot x positions, which onLayout, slotAt
 * and slotBounds all read, so those only make sense after a measure pass. Each child's slot lives
 * in its CardLayoutParams. The touch handler, placeCard and the arrange methods change that slot
 * or start CutCard animations, and they chain later steps through Runnable callbacks. reset stacks
 * three cards in the center, startDeal spreads two of them to the sides, taps then select and move
 * cards, and arrangeCut or cutDeck gathers them again.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Spread;
import com.zalverel.tarotcore.TarotAppController;

/**
 * Every child must be a CutCard, because onMeasure, onLayout and the arrange and deal methods cast
 * children to it.
 */
public class CutCardLayout extends ViewGroup {

    /**
     * Plain rectangle in this layout's coordinates, returned by slotBounds; its fields are
     * package-private, so only code in this package can read them.
     */
    public static class SlotBounds {

        int left;
        int top;
        int right;
        int bottom;

        public SlotBounds ( int left, int top, int right, int bottom ) {

            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;

        }

    }

    public static class CardLayoutParams extends LayoutParams {

        /**
         * Slot codes stored in CardLayoutParams.slot; a child with SLOT_NONE or any other value is
         * still measured but never positioned by onLayout.
         */
        public static byte SLOT_NONE = -1;
        public static byte SLOT_LEFT = 1;
        public static byte SLOT_CENTER = 2;
        public static byte SLOT_RIGHT = 3;

        /**
         * Defaults to the center slot, matching generateDefaultLayoutParams.
         */
        public byte slot = SLOT_CENTER;

        public CardLayoutParams(int width, int height, byte slot) {

            super(width, height);
            this.slot = slot;
        }

    }

    /**
     * Only stored and handed back through setSpread and getSpread; nothing else in this class
     * reads it.
     */
    Spread spread;

    /**
     * Gates the touch listener: while false every touch returns false and is ignored; startDeal
     * clears it and sets it again only after both deal animations finish.
     */
    boolean interactive = false;

    /**
     * Card picked by the first tap of a two-tap move, or null; cleared whenever cards are reset,
     * cut or gathered.
     */
    CutCard selectedCard;

    /**
     * Geometry written by onMeasure and read by slotAt, slotBounds and onLayout; all of it is zero
     * until the first measure pass.
     */
    int measuredWidth;
    int measuredHeight;
    int cardWidth;
    int cardHeight;

    int leftX;
    int centerX;
    int rightX;
    int cardTop;

    public CutCardLayout ( Context context ) {

        this(context, null);

    }

    public CutCardLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOnTouchListener( new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (CutCardLayout.this.interactive) {

                    // Only finger-up acts; ACTION_DOWN is consumed below so the view receives the
                    // rest of the gesture, while other actions fall through to return false.
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // The slot is chosen by x alone; slotAt takes y but never uses it.
                        byte slot = slotAt(event.getX(), event.getY());
                        CutCard newSelection = cardInSlot(slot);

                        if (newSelection != null) {

                            // A tap on a different occupied slot while a card is selected sends
                            // the selected card there with no completion callback and ends the
                            // selection.
                            if (selectedCard != null && selectedCard != newSelection) {

                                selectedCard.moveToSlot(slot, null);
                                selectedCard = null;
                                return true;

                            } else {

                                // Tapping the selected card again deselects it, tapping when only
                                // one card remains cuts the deck, and otherwise the tapped card
                                // becomes the selection.
                                selectedCard = newSelection;

                                if (selectedCard.isSelected()) {

                                    selectedCard.deselect();
                                    selectedCard = null;

                                } else if (isSingleCard()) {

                                    cutDeck();

                                } else {

                                    selectedCard.select();

                                }

                                return true;

                            }
                        } else if (selectedCard != null) {

                            // A tap on an empty slot, or outside every slot, sends the selected
                            // card to whatever slot code slotAt returned.
                            selectedCard.moveToSlot(slot, null);
                            selectedCard = null;
                        }

                        return true;

                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        return true;
                    }
                }

                return false;

            }
        } );

    }

    /**
     * Maps x to a slot using the onMeasure boundaries: with 300-pixel cards and leftX 0, x = 450
     * lies between centerX 300 and rightX 600 and gives SLOT_CENTER. x at or left of leftX, or at
     * or past rightX + cardWidth, gives SLOT_NONE.
     */
    private byte slotAt ( float x, float y ) {

        byte chosenSlot = CardLayoutParams.SLOT_NONE;

        if ( x > leftX ) {

            if ( x < centerX ) {

                chosenSlot = CardLayoutParams.SLOT_LEFT;

            } else if ( x < rightX ) {

                chosenSlot = CardLayoutParams.SLOT_CENTER;

            } else if ( x < rightX + cardWidth ) {

                chosenSlot = CardLayoutParams.SLOT_RIGHT;

            }
        }

        return chosenSlot;

    }

    /**
     * Scans every child and keeps the last one in the requested slot. When several cards share a
     * slot, as the three center cards after reset do, the one added last wins; it returns null if
     * the slot is empty.
     */
    private CutCard cardInSlot ( byte slot ) {

        CutCard cardGet = null;
        View child;
        CardLayoutParams layoutParams;

        for ( int position = 0; position < getChildCount(); ++ position ) {

            child = getChildAt(position);
            layoutParams = (CardLayoutParams) child.getLayoutParams();
            cardGet = layoutParams.slot == slot ? (CutCard)child : cardGet;

        }

        return cardGet;

    }

    /**
     * Returns the same rectangle onLayout gives a card in that slot, or null for SLOT_NONE or an
     * unknown code.
     */
    public SlotBounds slotBounds ( byte slot ) {

        SlotBounds slotBounds = null;

        if (slot == CardLayoutParams.SLOT_LEFT) {

            slotBounds = new SlotBounds( leftX, cardTop, leftX + cardWidth, cardTop + cardHeight);

        } else if ( slot == CardLayoutParams.SLOT_CENTER ) {

            slotBounds = new SlotBounds( centerX, cardTop, centerX + cardWidth, cardTop + cardHeight);

        } else if ( slot == CardLayoutParams.SLOT_RIGHT ) {

            slotBounds = new SlotBounds( rightX, cardTop, rightX + cardWidth, cardTop + cardHeight);

        }

        return slotBounds;

    }

    /**
     * Rebuilds the starting state. Pending animations are cleared before the views are removed,
     * then three fresh CutCards are initialized and added, all in the center slot.
     */
    public void reset() {

        selectedCard = null;

        for ( int position = 0; position < getChildCount(); ++ position ) {

            getChildAt(position).clearAnimation();

        }

        removeAllViews();

        CutCard card;

        card = new CutCard(this);
        card.initialize();
        addView( card, new CardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, CardLayoutParams.SLOT_CENTER ) );

        card = new CutCard(this);
        card.initialize();
        addView( card, new CardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, CardLayoutParams.SLOT_CENTER ) );

        card = new CutCard(this);
        card.initialize();
        addView( card, new CardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, CardLayoutParams.SLOT_CENTER ) );

    }

    /**
     * If the target slot is empty, the card is reassigned and relaid out, with its animation
     * cleared so it appears at its new bounds; if the slot is taken, the card is removed from the
     * layout instead.
     */
    public void placeCard ( CutCard card, byte slot ) {

        if ( cardInSlot(slot) == null ) {

            ( (CardLayoutParams) card.getLayoutParams() ).slot = slot;
            card.clearAnimation();
            card.requestLayout();

        } else {

            removeView(card);

        }

    }

    /**
     * Scales the center card about its own middle to 2x, or 1.6x on the large layout, over 500 ms
     * and keeps the final scale through setFillAfter. onDone is posted rather than called, both at
     * animation end and when there is no center card, so callers always get it on a later pass of
     * the message loop.
     */
    public void playCutAnimation ( final Runnable onDone ) {

        CutCard middleCard;

        middleCard = cardInSlot( CardLayoutParams.SLOT_CENTER );

        if ( middleCard != null ) {

            float scaleFactor = 2.0f;

            if ( TarotAppController.largeLayout ) {

                scaleFactor = 1.6f;

            }

            final Animation scaleAnimation = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnimation.setDuration(500);
            scaleAnimation.setFillAfter(true);

            scaleAnimation.setAnimationListener( new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    CutCardLayout.this.post(onDone);

                }
            } );

            middleCard.startAnimation(scaleAnimation);

        } else {

            post(onDone);

        }

    }

    /**
     * Moves every side card into the center one at a time, starting each move from the previous
     * one's callback, and runs the cut animation at the end when animate is true; the last step
     * leads to onDone either way. When both sides hold cards, a selected right card moves first;
     * otherwise the left card does.
     */
    public void arrangeCut ( final boolean animate, final Runnable onDone ) {

        final Runnable playThenDone = new Runnable() {
            @Override
            public void run() {

                playCutAnimation(onDone);

            }
        };

        // The selection is dropped and the center card deselected before anything moves.
        selectedCard = null;

        final CutCard leftCard;
        final CutCard rightCard;
        final CutCard centerCard;

        leftCard = cardInSlot(CardLayoutParams.SLOT_LEFT);
        centerCard = cardInSlot(CardLayoutParams.SLOT_CENTER);

        if ( centerCard != null ) {

            centerCard.deselect();

        }

        rightCard = cardInSlot(CardLayoutParams.SLOT_RIGHT);

        if (leftCard != null) {

            if (rightCard != null) {

                if (rightCard.isSelected()) {

                    rightCard.animateToSlot(CardLayoutParams.SLOT_CENTER,
                            new Runnable() {
                        @Override
                        public void run() {

                            leftCard.animateToSlot( CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone );

                        }
                    } );

                } else {

                    leftCard.animateToSlot(CardLayoutParams.SLOT_CENTER,
                            new Runnable() {
                        @Override
                        public void run() {

                            rightCard.animateToSlot( CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone );

                        }
                    } );

                }
            } else {

                // animateIn is used when the center is empty, and animateToSlot when a card
                // already sits there.
                if ( centerCard == null ) {

                    leftCard.animateIn( CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone );

                } else {

                    leftCard.animateToSlot(CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone);

                }

            }

        } else if (rightCard != null) {

            if ( centerCard == null ) {

                rightCard.animateIn( CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone );

            } else {

                rightCard.animateToSlot(CardLayoutParams.SLOT_CENTER, animate ? playThenDone : onDone);

            }

        } else if ( animate ) {

            playCutAnimation(onDone);

        } else {

            post(onDone);

        }

    }

    /**
     * After reset, child 2 moves to the left slot and then child 1 to the right, while child 0
     * stays in the center. Touches stay disabled until the second move's callback sets
     * interactive.
     */
    public void startDeal () {

        reset();

        interactive = false;

        View child;
        CardLayoutParams layoutParams;

        for ( int position = 0; position < getChildCount(); ++ position ) {

            child = getChildAt(position);
            layoutParams = (CardLayoutParams) ( child ).getLayoutParams();

            if (layoutParams.slot == 1) {

            }

        }

        final CutCard thirdCard = (CutCard) getChildAt(2);
        final CutCard secondCard = (CutCard) getChildAt(1);

        thirdCard.animateToSlot( CardLayoutParams.SLOT_LEFT,
                new Runnable() {
            @Override
            public void run() {

                secondCard.animateToSlot( CardLayoutParams.SLOT_RIGHT, new Runnable() {
                    @Override
                    public void run() {

                        interactive = true;

                    }
                } );

            }
        } );

    }

    /**
     * Reached when one card is left: child 0 is brought to the center if it is not already there,
     * and the deal then restarts with three fresh cards.
     */
    public void cutDeck () {

        selectedCard = null;

        final CutCard firstCard = (CutCard) getChildAt(0);
        CardLayoutParams params = (CardLayoutParams) firstCard.getLayoutParams();

        if ( params.slot == CardLayoutParams.SLOT_CENTER) {

            startDeal();

        } else {

            firstCard.animateIn( CardLayoutParams.SLOT_CENTER, new Runnable() {
                @Override
                public void run() {

                    startDeal();

                }
            } );

        }
    }

    /**
     * Together with generateDefaultLayoutParams, this makes every child carry CardLayoutParams,
     * which the casts in cardInSlot, onLayout and the other methods rely on.
     */
    protected boolean checkLayoutParams(LayoutParams p) {

        return p instanceof CardLayoutParams;

    }

    public boolean isSingleCard () {

        return getChildCount() == 1;

    }

    protected LayoutParams generateDefaultLayoutParams () {

        return new CardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, CardLayoutParams.SLOT_CENTER);

    }

    public Spread getSpread() {

        return spread;

    }

    /**
     * Places each child at its slot's bounds; all cards share the size and top from onMeasure, so
     * cards in the same slot overlap exactly.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        CutCard child;
        CardLayoutParams params;

        for ( int position = 0; position < getChildCount(); ++ position ) {

            child = (CutCard) getChildAt(position);
            params = (CardLayoutParams) ( child ).getLayoutParams();

            if ( params.slot == CardLayoutParams.SLOT_LEFT ) {

                child.layout(leftX, cardTop, leftX + cardWidth, cardTop + cardHeight);

            } else if ( params.slot == CardLayoutParams.SLOT_CENTER ) {

                child.layout(centerX, cardTop, centerX + cardWidth, cardTop + cardHeight);

            } else if ( params.slot == CardLayoutParams.SLOT_RIGHT ) {

                child.layout(rightX, cardTop, rightX + cardWidth, cardTop + cardHeight);

            }

        }

    }

    /**
     * Keeps the size the parent allows and derives the card size from it. On the large layout,
     * cards take 60% of the height, the width follows the card manager's width-to-height ratio,
     * and the row is centered horizontally. For example, a height of 1000 gives 600-pixel-tall
     * cards, and a 3:5 ratio makes them 360 wide. Otherwise each card is a third of the width,
     * leftX stays 0 and the height follows the ratio.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

        leftX = 0;
        cardTop = 0;

        if ( TarotAppController.largeLayout ) {

            cardHeight = (int) (measuredHeight * 0.6);
            cardWidth = (int) ( ( (float) cardHeight / TarotRegistry.cardManager.largeHeight ) * TarotRegistry.cardManager.largeWidth);

            leftX = (measuredWidth - ( cardWidth * 3) ) / 2;
            cardTop = (measuredHeight - cardHeight) / 2;

        } else {

            cardWidth = measuredWidth / 3;
            cardHeight = (int) ( ( (float) cardWidth / TarotRegistry.cardManager.largeWidth) * TarotRegistry.cardManager.largeHeight);

            cardTop = (measuredHeight - cardHeight) / 2;

        }

        // Slots sit edge to edge, one card width apart.
        centerX = leftX + cardWidth;
        rightX = centerX + cardWidth;

        // Every child is measured to exactly the card size, whatever its own layout params ask
        // for.
        final int widthSpec = MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY);

        for ( int position = 0; position < getChildCount(); ++ position ) {

            measureChild( (CutCard)getChildAt(position), widthSpec, heightSpec);

        }

        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    public void setSpread ( Spread spread ) {

        this.spread = spread;

    }

}
