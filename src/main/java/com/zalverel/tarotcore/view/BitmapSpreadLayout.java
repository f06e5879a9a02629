/*
 * FrameLayout that builds one SpreadCardFlipperView per slot of a Spread and places them to fit a
 * given size. One of the three layoutSpread methods must run first. Each stores the spread, its
 * layout size and a fresh list of views in slot order, and refreshCard, setCard, scaleCards and
 * getCardViews rely on those. Slot ids are 1-based, so slot n is the view at index n - 1. Resource
 * ids and sample size must be set before layout to reach the created views.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.CardSize;

import java.util.ArrayList;
import java.util.List;

public class BitmapSpreadLayout extends FrameLayout {

    Spread spread;

    private final RectF sourceRect = new RectF();
    private final RectF targetRect = new RectF();
    /**
     * The spread's own layout size, used as the source rectangle in scaleCards.
     */
    CardSize spreadSize;

    /**
     * Zero means no custom resource ids, so views keep their defaults and the sideways back is
     * skipped.
     */
    int resourceId, selectedResourceId;

    List<SpreadCardFlipperView> cardViews;

    /**
     * Chooses fit-center over fit-end placement in scaleCards; both control layouts set it to
     * true.
     */
    boolean positionPreviewer = false;
    /**
     * Origin given to each new view; every layout method resets it to 0,0.
     */
    Point offset = new Point(0, 0);
    boolean useSampleSize = true;

    SpreadCardsListener spreadControls;

    public BitmapSpreadLayout(Context context) {
        this(context, null);
    }

    public BitmapSpreadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpreadCardFlipperView createCardView(SpreadSlot ss, boolean revealed) {

        SpreadCardFlipperView iv = new SpreadCardFlipperView(getContext(), false, false);

        // The resource ids only apply if setResourceIds was called before the views are created.
        if (resourceId != 0)
            iv.setResourceIds(resourceId, selectedResourceId);

        iv.setUseSampleSize(useSampleSize);
        iv.setSpreadControls(spreadControls);
        iv.setSpreadWithType(spread, ss);

        // The back is drawn sideways only when a resource id is set and the slot is rotated 180.
        if (resourceId != 0 && ss.rotation == 180)
            iv.backView.setSideways(true);

        addView(iv);
        
        iv.setOrigin(offset, 0);

        if (revealed) {
            iv.flipCard(true, false, false, true);
        }

        return iv;
    }

    public List<SpreadCardFlipperView> layoutSpread(Spread spread) {

        // Replaces the size and list from any earlier layout, but no views are removed here, so
        // views added by an earlier call stay children of this layout.
        spreadSize = spread.getLayoutSize(getResources());

        offset.x = 0;
        offset.y = 0;
        
        cardViews = new ArrayList<>();
        this.spread = spread;

        // Add a card view for each slot of the spread
        List<SpreadSlot> spreadSlots = spread.loadSlots();

        for (SpreadSlot ss: spreadSlots) {

            // Each slot's own card decides: a marked card is created revealed.
            boolean revealed = ss.getCard().isMarked();

            cardViews.add(createCardView(ss, revealed));
        }

        return cardViews;
    }

    public List<SpreadCardFlipperView> layoutSpreadWithControls(Spread spread, SpreadCardsListener listener, boolean revealed) {

        this.spreadControls = listener;
        // All cards share the caller's revealed flag, and placement switches to fit-center.
        this.positionPreviewer = true;
        
        spreadSize = spread.getLayoutSize(getResources());

        offset.x = 0;
        offset.y = 0;
        
        cardViews = new ArrayList<>();
        this.spread = spread;

        // Add a card view for each slot of the spread
        List<SpreadSlot> spreadSlots = spread.loadSlots();

        for (SpreadSlot ss: spreadSlots) {

            SpreadCardFlipperView v = createCardView(ss, revealed);
            cardViews.add(v);
        }

        return cardViews;
    }

    public List<SpreadCardFlipperView> layoutSpreadWithPadding(Spread spread, SpreadCardsListener listener, boolean revealed, int padding) {

        this.spreadControls = listener;
        this.positionPreviewer = true;

        spreadSize = spread.getLayoutSize(getResources());

        offset.x = 0;
        offset.y = 0;

        cardViews = new ArrayList<>();
        this.spread = spread;

        // Add a card view for each slot of the spread
        List<SpreadSlot> spreadSlots = spread.loadSlots();

        for (SpreadSlot ss: spreadSlots) {
            SpreadCardFlipperView v = createCardView(ss, revealed);
            // Padding is applied after the view has been created, added and placed at its origin.
            v.setImagePadding(padding);
            cardViews.add(v);
        }

        return cardViews;
    }

    public void refreshCard(int slotId) {
        // Throws IndexOutOfBoundsException for a slot id outside 1 to the list size; the view
        // re-applies its own card before a relayout is requested.
        SpreadCardFlipperView f = getCardViews().get(slotId-1);
        if (f != null)
        {
            f.setCard(f.card);
            f.requestLayout();
        }
        
        invalidate();
    }

    public void setResourceIds(int resourceId, int selectedResourceId) {
        this.resourceId = resourceId;
        this.selectedResourceId = selectedResourceId;
    }

    public void setCard(int slotId, Card card) {
        
        SpreadCardFlipperView f = getCardViews().get(slotId-1);
        
        // A card sets the view and flips it with its first flag true; null clears the view and
        // flips it with false.
        if (card != null) {

            f.setCard(card);
            f.flipCard(true, false, false, false);
        }

        else {
            f.setCard(null);
            f.flipCard(false, false, false, false);
        }
    }

    public void scaleCards(int w, int h) {

        // spreadSize comes from a prior layout call; the source is the spread's design size and
        // the target is w by h, both starting at 0,0.
        sourceRect.left = 0;
        sourceRect.top = 0;
        sourceRect.right = spreadSize.width;
        sourceRect.bottom = spreadSize.height;
        targetRect.left = 0;
        targetRect.top = 0;
        targetRect.right = w;
        targetRect.bottom = h;

        // Every view gets the same pair of rectangles and works out its own place from them.
        for(SpreadCardFlipperView v: getCardViews()) {
            if (positionPreviewer)
                v.placeFitCenter(sourceRect, targetRect, false);
            else
                v.placeFitEnd(sourceRect, targetRect, false);
        }
    }

    public List<SpreadCardFlipperView> getCardViews() {
        return cardViews;
    }

    public void setPositionPreviewer(boolean positionPreviewer) {
        this.positionPreviewer = positionPreviewer;
    }

    public void setUseSampleSize(boolean val) {
        useSampleSize = val;
    }
}
