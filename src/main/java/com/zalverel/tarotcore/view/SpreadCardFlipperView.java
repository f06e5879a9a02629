/*
 * Positions and sizes one card view for a spread slot, scaling the slot's rectangle from spread
 * coordinates to the screen. setSpread or setSpreadWithType supplies the spread and slot.
 * setOrigin then stores the screen origin and a buffer, and derives the padded size and the
 * bounds. placeFitEnd or placeFitCenter maps those bounds through a matrix into placeCard, which
 * sets margins and size and rescales the card. A slot rotation of 180 moves the buffer from the
 * height to the width throughout.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalverel.tarot2.TarotDeck;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.CardSize;

public class SpreadCardFlipperView extends CardFlipperView {

    Spread spread;
    /**
     * setSideways reads this, but only setSpreadWithType copies it from the spread, so after
     * setSpread alone it stays 0.
     */
    int spreadSizeCode = 0;
    boolean useSampleSize = true;

    CardSize cardSize = new CardSize();
    Point origin;

    int boundLeft = 0;
    int boundTop = 0;
    int boundRight = 0;
    int boundBottom = 0;

    public SpreadCardFlipperView(Context context, boolean setMinimum) {
        super(context, false, setMinimum);
        setCardType(TarotDeck.riderDeckName);
    }

    public SpreadCardFlipperView(Context context, boolean setMinimum, boolean flipOnTap) {
        super(context, false, setMinimum, flipOnTap);
        setCardType(TarotDeck.riderDeckName);
    }

    /**
     * Margins are offsets from origin, so setOrigin must run first. supposedSize is the mapped
     * width and supposedWidth the mapped height; with rotation 180 they go into the layout
     * swapped. layoutState, the unscaled buffer, is taken twice off the axis that carried it
     * before scaleCard.
     */
    public void placeCard(final int x, final int y, final int supposedSize, final int supposedWidth, boolean sampleBitmap) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.leftMargin = origin.x + x;
        layoutParams.topMargin = origin.y + y;

        int size;
        int wide;

        // Strip the buffer that setOrigin added to the card size
        if (spreadCard.rotation == 180) {
            layoutParams.width = supposedWidth;
            layoutParams.height = supposedSize;
            size = supposedSize - (layoutState * 2);
            wide = supposedWidth;
        } else {
            layoutParams.width = supposedSize;
            layoutParams.height = supposedWidth;
            size = supposedSize;
            wide = supposedWidth - (layoutState * 2);
        }

        setLayoutParams(layoutParams);
        // useSampleSize chooses 0 or 1 for scaleCard's third argument.
        scaleCard(size, wide, useSampleSize ? 0 : 1, sampleBitmap);

        requestLayout();
    }

    /**
     * Reads spread.cardSize and the slot, so it must follow setSpread or setSpreadWithType.
     * Example: a 100x160 base with buffer 10 gives 120x160 for rotation 180 and 100x180 otherwise;
     * the top bound is raised by the buffer either way.
     */
    public void setOrigin(Point origin, int buffer) {
        this.origin = origin;
        this.layoutState = buffer;
        CardSize baseSize = TarotRegistry.cardManager.getCardSize(spread.cardSize, 0);
        if (spreadCard.rotation == 180) {
            cardSize.width = baseSize.width + buffer + buffer;
            cardSize.height = baseSize.height;
        } else {
            cardSize.width = baseSize.width;
            cardSize.height = baseSize.height + buffer + buffer;
        }

        boundLeft = spreadCard.x;
        boundTop = spreadCard.y - buffer;
        boundRight = boundLeft + cardSize.width;
        boundBottom = boundTop + cardSize.height;
    }

    /**
     * mapPoints treats the four values as two points, so their differences are the mapped width
     * and height. Example: mapping a 1000x1000 canvas onto 500x500 turns bounds 100,50,300,400
     * into placeCard(50, 25, 100, 175); END aligns to the bottom-right when aspect ratios differ.
     */
    public void placeFitEnd(RectF canvasRect, RectF mirrorRect, boolean sample) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(canvasRect, mirrorRect, Matrix.ScaleToFit.END);
        float[] newRect = new float[]{boundLeft, boundTop, boundRight, boundBottom};
        matrix.mapPoints(newRect);
        placeCard((int) newRect[0], (int) newRect[1], (int) (newRect[2] - newRect[0]), (int) (newRect[3] - newRect[1]), sample);
    }

    /**
     * Same as placeFitEnd, except the scaled rectangle is centred when aspect ratios differ.
     */
    public void placeFitCenter(RectF canvasRect, RectF mirrorRect, boolean sample) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(canvasRect, mirrorRect, Matrix.ScaleToFit.CENTER);
        float[] newRect = new float[]{boundLeft, boundTop, boundRight, boundBottom};
        matrix.mapPoints(newRect);
        placeCard((int) newRect[0], (int) newRect[1], (int) (newRect[2] - newRect[0]), (int) (newRect[3] - newRect[1]), sample);
    }

    public void setSpread(Spread spread, SpreadSlot spreadCard) {

        this.spread = spread;

        setSpreadCard(spreadCard);
    }

    public void setSpreadWithType(Spread spread, SpreadSlot spreadCard) {

        this.spread = spread;
        spreadSizeCode = spread.cardSize;
        setCardType(TarotDeck.riderDeckName);
        setSpreadCard(spreadCard);
    }

    /**
     * Uses the padded size with no offset and no rescale, swapping axes for rotation 180.
     */
    public void applyLayout() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = origin.x;
        layoutParams.topMargin = origin.y;

        if (spreadCard.rotation == 180) {
            layoutParams.width = cardSize.height;
            layoutParams.height = cardSize.width;
        } else {
            layoutParams.width = cardSize.width;
            layoutParams.height = cardSize.height;
        }

        setLayoutParams(layoutParams);
    }

    /**
     * Only the layout changes; the parameter shadows the cardSize field.
     */
    public void setCardSize(final CardSize cardSize) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (spreadCard.rotation == 180) {
            layoutParams.width = cardSize.height;
            layoutParams.height = cardSize.width;
        } else {
            layoutParams.width = cardSize.width;
            layoutParams.height = cardSize.height;
        }
        setLayoutParams(layoutParams);
    }

    /**
     * Writes the rotation into the shared slot, then sizes from the unpadded base size.
     */
    @Override
    public void setSideways(boolean sideways) {

        spreadCard.rotation = sideways ? 180 : 0;
        CardSize cardSize = TarotRegistry.cardManager.getCardSize(spreadSizeCode, 0);
        setCardSize(cardSize);
    }

    public void setUseSampleSize(boolean useSampleSize) {
        this.useSampleSize = useSampleSize;
    }

}
