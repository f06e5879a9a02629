package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;

import java.util.List;

/**
 * Adapter for the card grid. In grid mode the positions run: rowCount top spacers, then itemCount
 * cards, then fillerCount filler cells, then rowCount bottom spacers. rowCount is the number of
 * cells across one grid row. In compact mode each position is one card row.
 */
public class CardGridAdapter extends CardListAdapter
{
    /**
     * Shared by all instances. The static margins are overwritten with pixel values, so they must
     * be scaled only once per process.
     */
    static boolean sResourcesLoaded = false;

    // A card view in the grid.
    class CardViewHolder extends ItemTag
    {
        /**
         * The column count this view was built for. getCardView drops recycled views whose count
         * no longer matches.
         */
        int columnCount;
        CardView cardView;
        int topSpacer;
        int bottomSpacer;

        public CardViewHolder(CardView cardView)
        {
            this.cardView = cardView;
        }
    }

    // The spacing between cards. Smaller when more cards share a row.
    static int smallMargin = 1;
    static int largeMargin = 2;

    /**
     * itemCount counts cards only, never spacers or fillers. fillerCount ranges from 0 to rowCount
     * - 1.
     */
    int itemCount = 0;
    int fillerCount = 0;

    /**
     * These ids must stay within 0 to getViewTypeCount() - 1, as the Android adapter contract
     * requires.
     */
    public int viewTypeTopSpacer = 0;
    public int viewTypeCard = 1;
    public int viewTypeFillerRow = 2;
    public int viewTypeBottomSpacer = 3;

    // Passed on when opening the card detail view.
    public boolean openDetailOnClick = true;

    // The height of the spacer at the top of the grid, so we can see the first row of cards.
    int topSpacerHeight = 0;
    // The height of the spacer at the bottom of the grid, so that we'll always be able to scroll and see the whole grid.
    int bottomSpacerHeight = 0;

    // Cached layout params to speed up rendering of cards.
    AbsListView.LayoutParams cardLayoutParams = null;
    AbsListView.LayoutParams topSpacerLayoutParams = null;
    AbsListView.LayoutParams bottomSpacerLayoutParams = null;
    int cardPadding = 0;
    int loadMode = 0;

    // Optional handler that maps clicked positions and supplies the analysis mode.
    CardSectionAdapter clickHandler = null;

    // When a card is clicked, open the card view or report the click to the handler.
    View.OnClickListener cardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Without a handler, the grid position is shifted past the top spacer row to get the
            // card index.
            ItemTag holder = (ItemTag)v.getTag();
            int index = clickHandler == null ? toCardIndex(holder.position) :
                clickHandler.offsetOf(CardGridAdapter.this, holder.position);

            // In analysis mode a click picks a card for the spread and returns its id to the
            // calling activity. A card already in the spread is refused with a toast.
            if (isAnalysisMode())
            {
                Card card = cards.get(index);
                Spread analysisData = getAnalysisData();

                if (analysisData != null)
                {
                    if (!analysisData.containsCard(card))
                    {
                        Intent intent = new Intent();
                        intent.putExtra("card_id", card.cardId);

                        host.setResult(Activity.RESULT_OK, intent);
                        host.finish();
                    }
                    else
                    {
                        host.showToast("This card already selected.", Toast.LENGTH_SHORT);
                    }
                }
            }
            else
            {
                TarotAppController.cardViewLauncher.showCard(host, selectedFilter, index, openDetailOnClick);
            }
        }
    };

    /**
     * One listener is shared by every grid cell. It finds the clicked card through the view's tag.
     */
    ViewTouchListener cardTouchListener = new ViewTouchListener(cardClickListener);

    int gridWidth;
    int gridHeight;
    int cardWidth;
    int cardHeight;
    Resources resources;
    List<Card> cards;
    DisplayMetrics displayMetrics;
    BitmapCache imageCache;
    Bitmap loadBitmap;
    /**
     * Sample size used when decoding card files down to the displayed card size.
     */
    int cardFileScale;

    /**
     * Constructs an adapter for all cards in the given deck.
     */
    public CardGridAdapter(BaseActivity activity, int deckIndex, boolean compactMode, DeckInfo deck)
    {
        this(activity,0, 0, deckIndex, compactMode, deck);
    }

    /**
     * Constructs an adapter for all cards in the given deck, at the given size.
     */
    public CardGridAdapter(BaseActivity activity, int gridWidth, int gridHeight, int deckIndex, boolean compactMode, DeckInfo deck)
    {
        super(activity, deckIndex, compactMode);

        // Grid clicks from this adapter pass false to the card view launcher.
        openDetailOnClick = false;

        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;

        if (compactMode)
        {
            // Small card image.
            this.cardWidth = TarotRegistry.cardManager.minWidth;
            this.cardHeight = TarotRegistry.cardManager.minHeight;

            // Compact thumbnails scale the minimum card size by 1.1 on tablets and 0.7 on phones.
            // The compound assignment truncates to int, so a minWidth of 101 becomes 70.
            if (TarotAppController.settingsManager.isLarge())
            {
                cardWidth *= 1.1;
                cardHeight *= 1.1;
            }
            else
            {
                cardWidth *= 0.7;
                cardHeight *= 0.7;
            }
        }

        selectedFilter = deck;

        resources = activity.getResources();

        // Grab the appropriate cards from the CardManager
        if (deck == null) cards = TarotRegistry.cardManager.getDeckCards(deckIndex);
        else { cards = TarotRegistry.cardManager.getCardsMatching(deck); }

        itemCount = cards.size();

        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        loadResources(activity.getResources());

        // The bitmap cache gets a quarter of the app's memory class. For example, a 64 MB class
        // gives 16,777,216 bytes.
        int cacheSize = ((ActivityManager)activity.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 4;
        imageCache = new BitmapCache(cacheSize);

        // Grid mode has no bitmap yet; computeCardSize creates it once the card size is known.
        if (compactMode)
            loadBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

        // The value is 2 on large tablets, 1 on tablets and 0 otherwise. Each new grid CardView
        // takes it as frontSizeOffset.
        if (TarotAppController.settingsManager.isExtraLarge()) loadMode = 2;
        else if (TarotAppController.settingsManager.isLarge()) loadMode = 1;
    }

    /**
     * Constructs an adapter for the deck's cards, or for the cards of the given spread in analysis mode.
     */
    public CardGridAdapter(BaseActivity activity, int gridWidth, int gridHeight, boolean compactMode,
                           Spread analysisData)
    {
        super(activity, compactMode, analysisData);

        this.gridWidth = gridWidth;
        this.gridHeight = gridHeight;

        if (compactMode)
        {
            // Small card size.
            this.cardWidth = TarotRegistry.cardManager.minWidth;
            this.cardHeight = TarotRegistry.cardManager.minHeight;

            if (TarotAppController.settingsManager.isLarge())
            {
                cardWidth *= 1.1;
                cardHeight *= 1.1;
            }
            else
            {
                cardWidth *= 0.7;
                cardHeight *= 0.7;
            }
        }

        resources = activity.getResources();

        // In grid mode computeCardSize replaces this value with one for the computed card size.
        cardFileScale = BitmapUtils.calculateSampleSize(
                resources.getInteger(AppResources.IntegerIds.card_file_width),
                resources.getInteger(AppResources.IntegerIds.card_file_height), cardWidth, cardHeight);

        // Grab the appropriate cards from the CardManager
        if (selectedFilter == null)
        {
            // Either get the cards for the new grid layout, or the cards of the spread for analysis use.
            if (analysisData == null) cards = TarotRegistry.cardManager.getDeckCards(layoutMode);
            else { cards = TarotRegistry.cardManager.getSpreadCards(activity, analysisData); }
        }
        else cards = TarotRegistry.cardManager.getCardsMatching(selectedFilter);

        itemCount = cards.size();

        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        loadResources(activity.getResources());

        int cacheSize = ((ActivityManager)activity.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 4;
        imageCache = new BitmapCache(cacheSize);

        if (compactMode)
            loadBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the number of items, including the spacers and filler cells in grid mode.
     */
    @Override
    public int getCount()
    {
        // In grid mode, a row of top spacers and a row of bottom spacers are added,
        // plus filler cells to complete the last row in portrait.
        return compact ? itemCount :
                (TarotAppController.settingsManager.landscape ?
                    itemCount + (rowCount * 2) :
                    itemCount + (rowCount * 2) + fillerCount);
    }

    @Override
    public int getItemCount()
    {
        return itemCount;
    }

    @Override
    public Object getItem(int i)
    {
        return i;
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (compact) return viewTypeCard;
        else
        {
            // For example, with rowCount 3, itemCount 22 and fillerCount 2: positions 0-2 are top
            // spacers, 3-24 cards, 25-26 fillers and 27-29 bottom spacers. That gives 30 items in
            // portrait.
            if (position < rowCount) return viewTypeTopSpacer;
            else if (position < itemCount + rowCount) return viewTypeCard;
            else if (position < itemCount + rowCount + fillerCount) return viewTypeFillerRow;
            else return viewTypeBottomSpacer;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // Must exceed every value getItemViewType can return in each mode.
        return compact ? 2 : 4;
    }

    @Override
    public boolean isEnabled(int i)
    {
        // Only card cells are clickable. Spacers and fillers are not, which is why
        // areAllItemsEnabled returns false.
        return getItemViewType(i) == viewTypeCard;
    }

    public void loadResources(Resources resources)
    {
        synchronized (this)
        {
            // The static margins are turned from dp into pixels here. A second pass would scale
            // them again.
            if (!sResourcesLoaded)
            {
                sResourcesLoaded = true;
                largeMargin = ViewUtils.dpToPx(resources, largeMargin);
                smallMargin = ViewUtils.dpToPx(resources, smallMargin);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return compact ? getCardRowView(position, convertView, parent) :
                getCardView(position, convertView);
    }

    /**
     * Sets the handler that maps clicks and supplies the analysis mode.
     */
    public void setClickHandler(CardSectionAdapter handler)
    {
        this.clickHandler = handler;
    }

    private View getCardView(int position, View convertView)
    {
        // This is non-compact mode. Since this is a grid, we'll reserve the first few spaces for filler.
        // We'll recycle only CardViews.

        int viewType = getItemViewType(position);

        CardView newView = null;
        CardViewHolder holder = null;

        // Grab the given card view if it was recycled. If not, we'll instantiate a new one.
        if (convertView != null)
        {
            // In grid mode every view type is a CardView tagged with a CardViewHolder, so this
            // cast holds for any recycled view. The pending load is cancelled so a late image
            // cannot land on the rebound view.
            holder = (CardViewHolder)convertView.getTag();
            // Cancel just in case.
            holder.cardView.cancelLoading();

            // A view built for another column count has the wrong card type and padding, so a new
            // one is made.
            if (holder.columnCount != columnCount) holder = null;
            else
            {
                newView = (CardView)convertView;
                // Clear the image if it was set
                newView.setAsyncDrawable(null);
            }
        }

        // Configure the card based on the column layout.
        if (newView == null)
        {
            newView = new CardView(host);
            newView.frontSizeOffset = loadMode;

            // New view, set up the configuration
            newView.setLoadAsynch(loadBitmap);
            newView.setCardLruCache(imageCache);

            newView.supportReverse = false;

            if (TarotAppController.showCardBacks)
            {
                if (columnCount >= 4) newView.setCardType(TarotDeck.riderDeckName);
                else newView.setCardType(TarotDeck.riderSmallDeckName);
            }
            else newView.setCardType(TarotDeck.riderDeckName);

            newView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

            // The holder records the column count, so a later recycle can tell whether the view
            // still fits.
            holder = new CardViewHolder(newView);
            holder.columnCount = columnCount;
            holder.topSpacer = topSpacerHeight;
            holder.bottomSpacer = bottomSpacerHeight;
            newView.setTag(holder);
        }

        // Now update the view based on the content we'll be rendering with it, a card or a filler.
        if (viewType == viewTypeCard)
        {
            // A card, load it.
            newView.setLayoutParams(cardLayoutParams);
            // Card cells start after the top spacers, so position rowCount maps to cards[0].
            int cardOffset = position - rowCount;
            Card loadedCard = cards.get(cardOffset);
            // We keep a reference, so it can be picked up on click.
            holder.card = loadedCard;
            holder.position = position;

            if (holder == null || holder.cardView == null)
            {
                ViewUtils.logError(this,
                        "method", "");
            }

            // Loaded at the size cached by computeCardSize.
            holder.cardView.loadCard(loadedCard, cardLayoutParams.width, cardLayoutParams.height, cardFileScale);

            // Cards already in the analyzed spread are greyed with a translucent light grey and
            // ignore touches.
            if (isAnalysisMode() && getAnalysisData().containsCard(loadedCard))
            {
                holder.cardView.setColorFilter(Color.argb(150, 200, 200, 200));
                holder.cardView.setOnTouchListener(null);
            }
            else
            {
                holder.cardView.setColorFilter(null);
                // Both the filter and the listener are reset because the view may be recycled from
                // a greyed card.
                holder.cardView.setOnTouchListener(cardTouchListener);
            }
        }
        else if (viewType == viewTypeTopSpacer)
        {
            // Spacers and fillers load no card. Fillers take the card size so the last row lines
            // up.
            newView.setLayoutParams(topSpacerLayoutParams);
        }
        else if (viewType == viewTypeFillerRow) newView.setLayoutParams(cardLayoutParams);
        else if (viewType == viewTypeBottomSpacer) newView.setLayoutParams(bottomSpacerLayoutParams);

        return newView;
    }

    private View getCardRowView(int position, View convertView, ViewGroup parent)
    {
        CardRowHolder viewHolder;

        // We're in compact mode, so each card gets its own scrolling row with name and description.
        if (convertView == null)
        {
            convertView = inflater.inflate(AppResources.LayoutIds.new_card_row, parent, false);

            viewHolder = new CardRowHolder(convertView);

            // Each child carries the holder, so the click listener can recover the card from
            // whichever view was touched.
            viewHolder.cardView.setTag(viewHolder);
            viewHolder.titleText.setTag(viewHolder);
            viewHolder.subtitleText.setTag(viewHolder);

            viewHolder.cardView.setLoadAsynch(loadBitmap);
            viewHolder.cardView.setCardLruCache(imageCache);

            viewHolder.cardView.supportReverse = false;

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (CardRowHolder) convertView.getTag();
            // Clear the image if it was set
            viewHolder.cardView.setAsyncDrawable(null);
        }

        // Compact mode has no spacers, so the position is the card index.
        Card loadedCard = cards.get(position);
        viewHolder.card = loadedCard;
        viewHolder.position = position;

        viewHolder.cardView.loadCard(loadedCard, cardWidth, cardHeight, cardFileScale);

        // For cards of type 1, prepend the card's number to its name.
        if (loadedCard.getType() == 1)
        {
            String mainText = loadedCard.getDescription() + ". " + loadedCard.getName();
            viewHolder.titleText.setText(mainText);
        }
        else
        {
            viewHolder.titleText.setText(loadedCard.getName());
        }

        // Load the keywords.
        String extra = loadedCard.getExtra("keywords");
        viewHolder.subtitleText.setText(extra);

        // Greyed rows lose every touch listener. Other rows get a fresh listener on each bind
        // because the row may be recycled.
        if (isAnalysisMode() && getAnalysisData().containsCard(loadedCard))
        {
            viewHolder.cardView.setColorFilter(Color.argb(150, 200, 200, 200));
            convertView.setOnTouchListener(null);
            viewHolder.cardView.setOnTouchListener(null);
            viewHolder.titleText.setOnTouchListener(null);
            viewHolder.subtitleText.setOnTouchListener(null);
        }
        else
        {
            viewHolder.cardView.setColorFilter(null);
            convertView.setOnTouchListener(new TextAnimTouchListener(viewHolder.cardView,
                    viewHolder.titleText, viewHolder.subtitleText, cardClickListener));
        }

        TarotAppController.settingsManager.styleRowTitle(viewHolder.titleText);

        return convertView;
    }

    /**
     * Evicts all cached card bitmaps.
     */
    public void clearBitmapCache()
    {
        if (imageCache != null) imageCache.evictAll();
    }

    @Override
    public void reload()
    {
        if (imageCache != null) imageCache.evictAll();
    }

    /**
     * Sets the top spacer height from the given height.
     */
    @Override
    public void onLayoutChanged(int height)
    {
        // This is called to determine the size of the top spacer so we'll always be able to see the
        // whole top row.
        int spacerHeight = height > 5 ? height - 5 : 0;

        // Update our cached layout params to use the latest value.
        this.topSpacerHeight = spacerHeight;

        // Spacer views built earlier share this object, so they take the new height on their next
        // layout.
        if (topSpacerLayoutParams != null) topSpacerLayoutParams.height = spacerHeight;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Picks the column count from the number of cards and the orientation.
     */
    @Override
    public void release()
    {
        // Figure out how many columns we want.
        if (TarotAppController.settingsManager.landscape)
        {
            // Fewer cards get more columns: in landscape, up to 3 cards gives 4 columns, up to 10
            // gives 3, and more gives 2. In portrait the limits are 4 and 12. setColumnCount then
            // rebuilds the layout.
            if (itemCount <= 3) columnCount = 4;
            else if (itemCount <= 10) columnCount = 3;
            else columnCount = 2;
        }
        else
        {
            // Portrait, cards get larger the fewer there are.
            if (itemCount <= 4) columnCount = 4;
            else if (itemCount <= 12) columnCount = 3;
            else columnCount = 2;
        }

        setColumnCount(columnCount);
    }

    /**
     * Clears the bitmap cache when the given level is high enough.
     */
    @Override
    public void onItemSelected(int position)
    {
        if (imageCache != null)
        {
            // Any position of 15 or more empties the cache.
            if (position >= 15)
            {
                imageCache.evictAll();
            }
            else if (position >= 60)
            {
                imageCache.evictAll();
            }
        }
    }

    @Override
    public boolean isAnalysisMode()
    {
        // Determine if we are in spread analysis mode.
        return clickHandler == null? super.isAnalysisMode() : clickHandler.isAnalysisMode();
    }

    @Override
    public Spread getAnalysisData()
    {
        // Return the spread we're analyzing.
        return clickHandler == null? super.getAnalysisData() : clickHandler.getAnalysisData();
    }

    /**
     * Sets the count of columns.
     */
    @Override
    public void setColumnCount(int columnCount)
    {
        super.setColumnCount(columnCount);
        // rowCount, fillerCount and the card size all derive from the column count, so they are
        // recomputed on every change.
        recomputeLayout();
    }

    /**
     * Works out the cards per row and the filler count for the current column count and orientation,
     * then the card size.
     */
    public void recomputeLayout()
    {
        // rowCount is derived from the column count per orientation. Landscape fits more cells
        // across each row.
        if (TarotAppController.settingsManager.landscape)
        {
            switch (columnCount)
            {
                case 1: rowCount = 13; break;
                case 2: rowCount = 7; break;
                case 4: rowCount = 3; break;
                default: rowCount = 5; break;
            }
        }
        else
        {
            // Portrait orientation, more card space.
            switch (columnCount)
            {
                case 1: rowCount = 8; break;
                case 2: rowCount = 5; break;
                case 4: rowCount = 2; break;
                default: rowCount = 3; break;
            }
        }

        // Determine the filler count, the cells needed to complete the last row.

        int remainder = itemCount % rowCount;

        // For example, 22 cards with rowCount 3 leave a remainder of 1, so 2 fillers complete the
        // last row.
        if (remainder > 0) fillerCount = rowCount - remainder;
        else fillerCount = 0;

        // Must run after rowCount is set, since the card width divides by it.
        computeCardSize();
    }

    /**
     * Computes the card size for the current column and card count.
     */
    private void computeCardSize()
    {
        int cardWidth;

        // The large margin applies by default. It shrinks to the small margin when more cells
        // share a row.
        cardPadding = largeMargin;

        int cardHeight;

        if (TarotAppController.settingsManager.landscape)
        {
            // Use smaller padding if there's more cards per row
            if (rowCount > 3) cardPadding = smallMargin;

            // In landscape mode, the bottom spacer is taken off the grid width.
            cardWidth = ((gridWidth - bottomSpacerHeight) / rowCount) - (cardPadding * 2);
            // For example, gridWidth 1920, a bottom spacer of 120, rowCount 5 and padding 2 give
            // (1800 / 5) - 4 = 356.
            cardHeight = (int)(cardWidth * TarotRegistry.cardManager.cardAspectRatio);
        }
        else
        {
            // Tighten up the padding if there are more cards per row.
            if (rowCount > 2) cardPadding = smallMargin;

            // For example, gridWidth 1080, rowCount 3 and padding 2 give 360 - 4 = 356. An aspect
            // ratio of 1.7 then gives a height of 605.
            cardWidth = (gridWidth / rowCount) - (cardPadding * 2);
            cardHeight = (int)(cardWidth * TarotRegistry.cardManager.cardAspectRatio);
        }

        // Render out the cards using the computed size. This is used when lazy loading the cards.
        cardLayoutParams = new AbsListView.LayoutParams(cardWidth, cardHeight);
        // Spacers take the card width so they fit one grid cell.
        topSpacerLayoutParams = new AbsListView.LayoutParams(cardWidth, topSpacerHeight);
        bottomSpacerLayoutParams = new AbsListView.LayoutParams(cardWidth, bottomSpacerHeight);

        // Clear the bitmap cache, and switch to a bitmap of the current card size.
        if (loadBitmap != null)
        {
            // Cached bitmaps have the old card size, so the cache is emptied.
            loadBitmap = null;
            clearBitmapCache();
        }

        // A new load bitmap is always made at the current card size.
        loadBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

        cardFileScale = BitmapUtils.calculateSampleSize(
                resources.getInteger(AppResources.IntegerIds.card_file_width),
                resources.getInteger(AppResources.IntegerIds.card_file_height), cardWidth, cardHeight);
    }

    /**
     * Changes the bottom spacer height, to allow the bottom cards to rise so their full face is showing.
     */
    @Override
    public void onSpanChanged(int spanBottom)
    {
        // Only acts on a change, so repeated calls do not rebuild the card size.
        if (spanBottom != bottomSpacerHeight)
        {
            // Update the spacerHeight and also adjust the bottomSpacer.
            if (spanBottom > 5)
            {
                // Values of 5 or less mean no bottom spacer.
                bottomSpacerHeight = spanBottom;
            }
            else { bottomSpacerHeight = 0; }

            if (bottomSpacerLayoutParams != null) bottomSpacerLayoutParams.height = bottomSpacerHeight;

            // If we're in landscape mode, the card width depends on the bottom spacer so we have to
            // resize the cards.
            if (TarotAppController.settingsManager.landscape && cardLayoutParams != null)
            {
                // Skipped until computeCardSize has run at least once.
                computeCardSize();
            }
        }
    }

    /**
     * Called to re-map from a position including the spacer rows to an index in the card list.
     */
    public int toCardIndex(int position)
    {
        // Inverse of the grid layout. With rowCount 3, position 3 maps to card index 0.
        return compact ? position : position - rowCount;
    }

    // A row in compact mode: the card image with its name and keywords.
    class CardRowHolder extends ItemTag
    {
        CardView cardView;
        TextView titleText;
        TextView subtitleText;
        ImageView divider;

        public CardRowHolder(View view)
        {
            cardView = (CardView) view.findViewById(AppResources.IdRes.spread_icon);

            if (TarotAppController.showCardBacks)
            {
                cardView.setCardType(TarotDeck.riderSmallDeckName);
            }

            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            // The row's card view is sized to the compact card size set in the constructor.
            params.width = CardGridAdapter.this.cardWidth;
            params.height = CardGridAdapter.this.cardHeight;

            titleText = (TextView) view.findViewById(AppResources.IdRes.title_text);
            TarotAppController.settingsManager.styleTitle(titleText, false);

            subtitleText = (TextView) view.findViewById(AppResources.IdRes.subtitle_text);
            TarotAppController.settingsManager.styleBodyText(subtitleText, false);

            divider = (ImageView) view.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);
        }
    }

    // The card and position a view shows, picked up on click.
    class ItemTag
    {
        Card card;
        int position;
    }

}
