/*
 * Lays out a set of card views in two overlapping rows so the user can pick one by touch. setCards
 * adds one CardView child per Card. onMeasure derives a card size from the available space: two
 * rows of upright cards sized by height in landscape, or two columns of sideways cards sized by
 * width otherwise. It also binds bitmaps on the first pass and measures every child to that size.
 * onLayout spreads the children along the two rows and records them in topRowCards and
 * bottomRowCards, and getCardAt inverts that spacing to map a touch point back to a view, skipping
 * cards in hiddenCards. Measuring, binding, layout and hit testing each read the landscape setting
 * themselves, so they agree only while it stays the same.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.zalverel.data.store.Card;
import com.zalverel.tarot.util.CardSize;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;

import java.util.ArrayList;
import java.util.List;

//--------------------------------------------------------------------------------------------------

public class ChooseCardLayout extends ViewGroup {

    /** Whether or not the card images have been bound to their views */
    boolean imagesLoaded = false;
    /**
     * When true, card faces are shown (each view's back is turned off) and bitmaps are loaded at a
     * third of the card size; see setShowCards.
     */
    boolean showCards = false;

    /**
     * Gap in pixels around and between rows, set to 5dp by computeSizesByWidth or
     * computeSizesByHeight during measure.
     */
    int margin;

    // How far apart the cards are spaced
    public int spacing;
    /**
     * Decode sample size last computed by bindCards or setShowCards from the card file dimensions
     * held in resources.
     */
    int sampleSize;

    /**
     * Null until the first onMeasure; setCards defers binding while it is null, and setShowCards
     * dereferences it without a check, so it needs a prior measure pass.
     */
    CardSize cardSize;

    // Divide the cards in two rows; hidden cards are tracked instead of actually removed
    public List<CardView> topRowCards;
    /**
     * Both row lists are rebuilt on every layout pass and hold child views in index order;
     * getCardAt indexes them with the column computed from a touch point.
     */
    public List<CardView> bottomRowCards;
    /**
     * Child count divided by two; the landscape layout rounds it up for an odd count so the top
     * row takes the extra card, while onMeasure resets it to the rounded-down value.
     */
    int half;
    /**
     * Pixel offset where the second row starts: a y coordinate in landscape and an x coordinate
     * otherwise; only the landscape hit test reads it.
     */
    int secondRowStart;

    /**
     * Cards in this list get invisible views in setCards and are skipped by getCardAt; membership
     * is tested with List.contains, so it relies on Card equality.
     */
    public List<Card> hiddenCards = new ArrayList<Card>();

    /**
     * Parallel to the children: child view a shows cards.get(a), which bindCards and setShowCards
     * rely on.
     */
    List<Card> cards;
    public List<CardView> cardViews;

    /**
     * Set by setCards so the next onLayout places the new children even when the bounds did not
     * change.
     */
    boolean needsLayout;

    //----------------------------------------------------------------------------------------------

    public ChooseCardLayout(Context context)
    {
        // Passes null attributes; the two-argument constructor hands attributes only to the
        // superclass, and sizes come later from onMeasure.
        this(context, null);
    }

    //----------------------------------------------------------------------------------------------

    public ChooseCardLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    //----------------------------------------------------------------------------------------------

    /**
     * Find out which card view is at a given coordinate
     */
    public CardView getCardAt(int x, int y)
    {
        // Returns null until a layout pass has set spacing and the row lists. The column is the
        // touch offset along the row divided by spacing, so a hit resolves to the card whose
        // leading edge lies nearest before the touch point.
        CardView cardView = null;

        if ( spacing > 0 && topRowCards != null )
        {
            // Verticle hand
            if ( TarotAppController.settingsManager.landscape )
            {
                // Example: margin 10 and spacing 205 put x = 430 in column (430 - 10) / 205 = 2. A
                // touch left of the margin gives zero or a negative column, which is clamped to 0.
                int startCard = (x - margin) / spacing;

                // Test negative doesn't goof
                if ( startCard < 0 )
                {
                    startCard = 0;
                }

                // Top row
                if ( y > margin && y < margin + cardSize.height )
                {
                    // If out of range, make bottom card
                    if ( startCard >= topRowCards.size() )
                    {
                        // Out of range if more that 3 below last card
                        if ( startCard > topRowCards.size() + 3 )
                            return null;
                        else
                            startCard = topRowCards.size() -1;
                    }

                    // Reached only when y lies in the top band, from margin to margin plus card
                    // height. Columns up to three past the end were clamped to the last card and
                    // farther ones returned null; with four top cards, columns 4 to 7 become 3 and
                    // column 8 misses.
                    cardView = topRowCards.get(startCard);

                    // If we clicked a hidden card, keep looking for another
                    while ( hiddenCards.contains(cardView.getCard()) )
                    {
                        // Walks left to the nearest card not in hiddenCards; if every card from
                        // the column down to index 0 is hidden, nothing is hit.
                        if ( startCard < 1 )
                            // didn't find a shown card, might as well quit this loop
                            return null;
                        else
                            startCard--;

                        cardView = topRowCards.get(startCard);
                    }

                }
                // Bottom row
                else if ( y > secondRowStart && y < secondRowStart + cardSize.height )
                {
                    // If out of range, make bottom card
                    if ( startCard >= bottomRowCards.size() )
                    {
                        // Out of range if more that 3 below last card
                        if ( bottomRowCards.isEmpty() || startCard > bottomRowCards.size() + 3 )
                            return null;
                        else
                            startCard = bottomRowCards.size() -1;
                    }

                    // The bottom band starts at secondRowStart; an empty bottom row, as with a
                    // single child, returned null before indexing.
                    cardView = bottomRowCards.get(startCard);

                    // If we clicked a hidden card, keep looking for another
                    while ( hiddenCards.contains(cardView.getCard()) )
                    {
                        if ( startCard < 1 )
                            // didn't find a shown card, might as well quit this loop
                            return null;
                        else
                            startCard--;

                        cardView = bottomRowCards.get(startCard);
                    }
                }
            }
            // Horizontal hand
            else
            {
                // Portrait rows run down the screen, so the column comes from y, offset by the
                // half margin at which layoutCardRows starts each column.
                int startCard = (y - margin/2) / spacing;

                // Test negative doesn't goof
                if ( startCard < 0 )
                {
                    startCard = 0;
                }

                // Top row
                if ( x < margin + cardSize.height )
                {
                    // If out of range, make bottom card
                    if ( startCard >= topRowCards.size() )
                    {
                        // Out of range if more that 3 below last card
                        if ( startCard > topRowCards.size() + 3 )
                            return null;
                        else
                            startCard = topRowCards.size() -1;
                    }

                    // Any x left of margin plus card height hits the column laid out at x =
                    // margin, which layoutCardRows fills from the second half of the children.
                    cardView = topRowCards.get(startCard);

                    // If we clicked a hidden card, keep looking for another
                    while ( hiddenCards.contains(cardView.getCard()) )
                    {
                        if ( startCard < 1 )
                            // didn't find a shown card, might as well quit this loop
                            return null;
                        else
                            startCard--;

                        cardView = topRowCards.get(startCard);
                    }

                }
                // Bottom row
                else
                {
                    // If out of range, make bottom card
                    if ( startCard >= bottomRowCards.size() )
                    {
                        // Out of range if more that 3 below last card
                        if ( bottomRowCards.isEmpty() || startCard > bottomRowCards.size() + 3 )
                            return null;
                        else
                            startCard = bottomRowCards.size() -1;
                    }

                    // Every other x, including points past the second column, is treated as the
                    // column laid out at margin + card height + margin.
                    cardView = bottomRowCards.get(startCard);

                    // If we clicked a hidden card, keep looking for another
                    while ( hiddenCards.contains(cardView.getCard()) )
                    {
                        if ( startCard < 1 )
                            // didn't find a shown card, might as well quit this loop
                            return null;
                        else
                            startCard--;

                        cardView = bottomRowCards.get(startCard);
                    }
                }
            }
        }

        // Null when the point falls outside both landscape row bands, when the column is too far
        // past the last card, or before layout.
        return cardView;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Clear animations for all card views
     */
    public void clearCardAnimations(boolean immediateClear)
    {
        // The layout's own animation is always cleared; children are cleared only when
        // immediateClear is true.
        super.clearAnimation();

        // Only clear the children's animations when asked to
        if ( !immediateClear ) return;

        int childCount = getChildCount();

        if ( childCount > 0 )
        {
            for ( int a=0;a<childCount;a++ )
            {
                // The cast assumes every child was added as a CardView, as setCards does.
                CardView cardView = (CardView)getChildAt(a);

                // Views flagged chosen keep both their animation and their visibility.
                if ( !cardView.chosen )
                {
                    Animation anim = cardView.getAnimation();

                    // Clearing an unfinished animation returns the view to its pre-animation
                    // state, so such views are hidden with GONE; views whose animation has ended
                    // keep their visibility.
                    if ( anim != null )
                    {
                        // Need to hide this beavis, because we removed an animation it's only
                        // going to go back to it's pre animation state
                        if ( !anim.hasEnded() )
                            cardView.setVisibility(View.GONE);
                    }

                    cardView.clearAnimation();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    protected void layoutCardRows(boolean changed, int l, int t, int r, int b) {

        // Portrait layout: sideways cards, each cardSize.height wide and cardSize.width tall,
        // stacked down two overlapping columns. The first half of the children goes into
        // bottomRowCards at the right-hand column, and the rest into topRowCards at x = margin.
        int childCount = getChildCount();

        if ( childCount > 0 )
        {
            topRowCards = new ArrayList<CardView>();
            bottomRowCards = new ArrayList<CardView>();

            half = (int)childCount/2;
            int h = b-t;

            if ( childCount%2 != 0 )
            {
                // An odd count puts the extra card in the second loop, so that column holds half +
                // 1 cards. Example with 7 children, h = 1000, width 200, margin 10: half = 3 and
                // spacing = (1000 - 170 - 20) / 4 = 202.
                spacing = (h - (int)(cardSize.width * 0.85f) - margin*2) / (half+1);
            }
            else
            {
                spacing = (h - (int)(cardSize.width * 0.85f) - margin*2) / half;
            }

            int lowHalf = (int)half/2 + 1;
            // The right-hand column starts one card height plus a margin past the left one;
            // getCardAt uses the same boundary to tell the columns apart.
            int col_x = margin + cardSize.height + margin;
            secondRowStart = col_x;
            int col_y = margin/2;

            for ( int a=0;a<half;a++ )
            {
                CardView childView = (CardView)getChildAt(a);
                bottomRowCards.add(childView);

                childView.setSideways(true);
                // Cards flagged hidden on the Card itself are still given their slot and only made
                // invisible, so spacing and indexes stay as if they were shown.
                childView.layout(col_x, col_y,
                        col_x + cardSize.height, col_y + cardSize.width);

                // We need to make sure we didn't layout a hidden card
                if ( childView.getCard().isHidden() )
                    childView.setVisibility(View.INVISIBLE);

                col_y += spacing;
            }

            col_x = margin;
            col_y = margin/2;

            // Children from index half to the end fill the left column; with 7 children that is
            // indexes 3 to 6.
            for ( int a=half;a<childCount;a++ )
            {
                CardView childView = (CardView)getChildAt(a);
                topRowCards.add(childView);

                childView.setSideways(true);
                childView.layout(col_x, col_y,
                        col_x + cardSize.height, col_y + cardSize.width);

                // We need to make sure we didn't layout a hidden card
                if ( childView.getCard().isHidden() )
                    childView.setVisibility(View.INVISIBLE);

                col_y += spacing;
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    public boolean isShowCards()
    {
        return showCards;
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Load our cards into their corresponding CardView (bitmaps)
     */
    public void bindCards()
    {

        // Loads each child's bitmap from the matching entry of cards. Portrait swaps the target
        // dimensions because the views lie sideways. onMeasure calls this on its first pass, and
        // setCards calls it once cardSize exists.
        int width;
        int height;

        if ( TarotAppController.settingsManager.landscape )
        {
            // Upright cards in landscape mode
            width = cardSize.width;
            height = cardSize.height;
        }
        else
        {
            width = cardSize.height;
            height = cardSize.width;
        }

        // When showing cards, load small version (1/3)
        if ( showCards )
        {
            // Example: a 300 by 500 target becomes 100 by 166 with integer division.
            width = width / 3;
            height = height /3;
        }

        Resources resources = getResources();
        int maxSourceWidth = resources.getInteger(AppResources.IntegerIds.card_file_width);
        int maxSourceHeight = resources.getInteger(AppResources.IntegerIds.card_file_height);

        // The sample size here comes from the full cardSize, not from the reduced target
        // dimensions above.
        sampleSize = BitmapUtils.calculateSampleSize(maxSourceWidth, maxSourceHeight, this.cardSize.width, this.cardSize.height);

        int childCount = getChildCount();

        for ( int a=0;a<childCount;a++ )
        {
            Card card = cards.get(a);

            CardView cardView = (CardView)getChildAt(a);

            cardView.loadCard(card, width, height, sampleSize);
        }

        // Stops onMeasure from binding again on later passes.
        imagesLoaded = true;
    }

    //----------------------------------------------------------------------------------------------

    protected void layoutCardRowsLandscape(boolean changed, int l, int t, int r, int b) {

        // Landscape layout: upright cards in two horizontal rows. Indexes 0 to half - 1 fill the
        // top row at y = margin, and the rest fill the row below at secondRowStart.
        int childCount = getChildCount();

        if ( childCount > 0 )
        {
            topRowCards = new ArrayList<CardView>();
            bottomRowCards = new ArrayList<CardView>();

            half = (int)childCount/2;
            int lowHalf = (int)half/2 + 1;
            int w = r-l;

            // Odd counts round half up so the top row takes the extra card. Example with 7
            // children, w = 1000, width 200, margin 10: half becomes 4 and spacing = (1000 - 160 -
            // 20) / 4 = 205, so the top row holds indexes 0 to 3 and the bottom row indexes 4 to
            // 6.
            if ( childCount%2 != 0 )
                half++;

            spacing = (w - (int)(cardSize.width * 0.8f) - margin*2) / half;

            int row_x = margin;
            // The second row begins one card height plus two margins down; getCardAt tests the
            // same band.
            int row_y = cardSize.height + margin*2;
            secondRowStart = row_y;

            for ( int a=half;a<childCount;a++ )
            {
                CardView childView = (CardView)getChildAt(a);
                bottomRowCards.add(childView);

                childView.layout(row_x, row_y, row_x + cardSize.width, row_y + cardSize.height);

                // We need to make sure we didn't layout a hidden card
                if ( childView.getCard().isHidden() )
                    childView.setVisibility(View.INVISIBLE);

                row_x += spacing;
            }

            // Top row
            row_x = margin;
            row_y = margin;

            for ( int a=0;a<half;a++ )
            {
                CardView childView = (CardView)getChildAt(a);
                topRowCards.add(childView);

                childView.layout(row_x, row_y, row_x + cardSize.width, row_y + cardSize.height);

                // We need to make sure we didn't layout a hidden card
                if ( childView.getCard().isHidden() )
                    childView.setVisibility(View.INVISIBLE);

                row_x += spacing;
            }
        }

    }

    //----------------------------------------------------------------------------------------------

    protected void computeSizesByWidth(int w, int h)
    {
        // Portrait sizing: two sideways columns share the width with three margins. Example: w =
        // 800 and margin 10 give (800 - 30) / 2 = 385 pixels per column, passed as the last
        // argument to computeCardSize.
        margin = ViewUtils.dpToPx(getResources(), 5);

        int availableWidth = (w - (margin*3))/2;

        cardSize = TarotRegistry.AppSession.computeCardSize(0,0,availableWidth);
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Overridden class layout params
     */
    public static class CardLayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * onMeasure sets fixed for children past index half and sets layoutMode to 1 for every
         * child.
         */
        public boolean fixed = false;
        public int layoutMode;

        //------------------------------------------------------------------------------------------


        public CardLayoutParams(int w, int h, int mode) {
            super(w, h);
            layoutMode = mode;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Only CardLayoutParams pass; onMeasure casts each child's params to this type.
        return p instanceof CardLayoutParams;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params, as setCards does, receive these defaults, which is what
        // lets the cast in onMeasure succeed.
        return new CardLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Skips relayout unless the bounds changed or setCards flagged new children; the landscape
        // setting is read again at layout time.
        if ( changed || needsLayout ) {
            if ( TarotAppController.settingsManager.landscape )
                layoutCardRowsLandscape(changed, l, t, r, b);
            else
                layoutCardRows(changed,l,t,r,b);

            needsLayout = false;
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this view's own size from the specs. The card size is then derived
        // from the spec sizes, with width and height swapped in portrait for sideways cards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int cardWidth;
        int cardHeight;

        if ( TarotAppController.settingsManager.landscape)
        {
            // Size two rows of upright cards by height
            computeSizesByHeight(widthSize, heightSize);
            cardWidth = cardSize.width;
            cardHeight = cardSize.height;
        }
        else
        {
            // Size two columns of sideways cards by width
            computeSizesByWidth(widthSize, heightSize);
            cardWidth = cardSize.height;
            cardHeight = cardSize.width;
        }

        int childCount = getChildCount();

        half = childCount/2;

        boolean wrapContent = false;

        if ( childCount > 0 ) {

            // The first measure binds the bitmaps because cardSize has only just become available;
            // a setCards call made before any measure relies on this.
            if ( !imagesLoaded )
                bindCards();

            for (int a = 0; a < childCount; a++) {
                CardView view = (CardView) getChildAt(a);
                CardLayoutParams lp = (CardLayoutParams) view.getLayoutParams();

                lp.width = cardWidth;
                lp.height = cardHeight;

                if ( a > half ) {
                    if ( wrapContent == false ) {
                        wrapContent = true;
                    }

                    lp.fixed = true;
                }

                lp.layoutMode = 1;

                // Every child is measured to exactly one card size, whatever its content.
                view.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    protected void computeSizesByHeight(int w, int h)
    {
        // Landscape sizing: two upright rows share the height with three margins; h = 800 with
        // margin 10 gives (800 - 30) / 2 = 385 pixels per row.
        margin = ViewUtils.dpToPx(getResources(), 5);

        int availableHeight = (h - margin*3)/2;

        cardSize = TarotRegistry.AppSession.computeCardSize(0,0,availableHeight);
    }

    //----------------------------------------------------------------------------------------------

    public void setCards(List<Card> cards)
    {
        // Adds one child view per card in list order, keeping child index equal to card index,
        // which bindCards depends on.
        needsLayout = true;
        this.cards = cards;

        Context context = getContext();

        cardViews = new ArrayList<CardView>();

        for ( Card card : cards )
        {
            CardView cardView = new CardView(context);
            cardView.cacheKey = "choose";
            cardView.setAdjustViewBounds(true);

            // Lay cards sideways unless in landscape mode
            if ( !TarotAppController.settingsManager.landscape )
                cardView.setSideways(true);

            // Backs show unless showCards was set before this call.
            cardView.setShowBack(!showCards);

            cardViews.add(cardView);

            // Visibility comes from hiddenCards as it stands when each view is created.
            if ( hiddenCards.contains(card) ) {
                cardView.setVisibility(View.INVISIBLE);
            }
            else {
                cardView.setVisibility(View.VISIBLE);
            }

            addView(cardView);
        }

        // Before the first measure cardSize is null, and binding is left to onMeasure.
        if ( cardSize != null )
            bindCards();
    }

    //----------------------------------------------------------------------------------------------

    public void setShowCards(boolean b) {

        // Needs cardSize from a prior measure. Switches every view between back and face and
        // reloads each bitmap at the new target size: full card size for backs, a third of it for
        // faces.
        this.showCards = b;

        int width;
        int height;

        if ( TarotAppController.settingsManager.landscape )
        {
            // Upright cards in landscape mode
            width = cardSize.width;
            height = cardSize.height;
        }
        else
        {
            width = cardSize.height;
            height = cardSize.width;
        }

        // When showing cards, load small version (1/3)
        if ( showCards )
        {
            width = width / 3;
            height = height /3;
        }

        Resources resources = getResources();
        int maxSourceWidth = resources.getInteger(AppResources.IntegerIds.card_file_width);
        int maxSourceHeight = resources.getInteger(AppResources.IntegerIds.card_file_height);

        // Here the sample size is computed from the reduced target dimensions.
        sampleSize = BitmapUtils.calculateSampleSize(maxSourceWidth, maxSourceHeight, width, height);

        int childCount = getChildCount();

        for ( int a=0;a<childCount;a++ )
        {
            CardView cardView = (CardView)getChildAt(a);

            cardView.setShowBack(!b);

            // Assumes cards has an entry at every child index.
            cardView.loadCard(cards.get(a), width, height, sampleSize);
        }
    }

}
