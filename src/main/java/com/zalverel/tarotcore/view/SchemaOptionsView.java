/*
 * Shows, for one Card, the decks associated with it as rows of SchemaOptionView tiles inside a
 * scrolling layout. The constructor picks a column count from the screen class and derives a
 * per-card width, both kept in static fields shared by every instance. setSchema rebuilds the
 * content in a fixed order: a top spacer, rows packed so the cards per row stay within the column
 * count, an optional screen view, and a bottom spacer. With no decks left after filtering it shows
 * an empty state instead. The spacer heights can be changed later through the two buffer setters,
 * and taps on the background or on filler space go to the CardViewController.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Deck;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.ShowSchemaListActivity;
import com.zalverel.tarotcore.TarotAppController;

import java.util.ArrayList;
import java.util.List;

public class SchemaOptionsView extends RelativeLayout {

    /**
     * Static, so each new instance overwrites the values every other instance uses.
     */
    public static int columnCount;
    public static int cardWidth;
    int topBufferHeight = 0;
    Card schema;
    /**
     * Tracks the tiles bound in addCardRow so clearCards can release them before a rebuild.
     */
    List<SchemaOptionView> cardViews = new ArrayList<>();
    LinearLayout browseLayout;
    CardViewController controller;
    int bottomBufferHeight = 0;
    View bottomBufferView;
    View topBufferView;
    boolean loaded = false;
    ScrollView scrollView;
    /**
     * Created once per process as a blank 100 dp square and then shared.
     */
    public static Bitmap placeholderBitmap;
    public SchemaOptionsView(Context context) {
        this(context, null);
    }

    public SchemaOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Screen class 4 and above, or class 3 with a height under 320, gives 6 columns on large
        // layouts and 4 otherwise. A height under 240 gives 4 or 3, and anything else gives 5 or
        // 3. Example: class 2, height 300, not large falls to the last branch and gets 3 columns.
        if (TarotAppController.settingsManager.screenSize >= 4) {
            columnCount = TarotAppController.settingsManager.isLarge() ? 6 : 4;
        }
        else if (TarotAppController.settingsManager.screenSize >= 3 && TarotAppController.settingsManager.screenHeight < 320) {
            columnCount = TarotAppController.settingsManager.isLarge() ? 6 : 4;
        }
        else if (TarotAppController.settingsManager.screenHeight < 240) {
            columnCount = TarotAppController.settingsManager.isLarge() ? 4 : 3;
        }
        else {
            columnCount = TarotAppController.settingsManager.isLarge() ? 5 : 3;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(AppResources.LayoutIds.schema_options_view, this);
        scrollView = findViewById(AppResources.IdRes.scroll_view);
        browseLayout = findViewById(AppResources.IdRes.browse_layout);

        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null)
                    controller.setCardsVisible(true);
            }
        });

        int spacerWidth = ViewUtils.dpToPx(getResources(), 10);

        // Screen width minus one 10 dp gap per column, split evenly with truncation. Example: 1080
        // px wide, 30 px gaps and 4 columns give (1080 - 120) / 4 = 240.
        cardWidth = (TarotAppController.settingsManager.screenWidth - spacerWidth * columnCount) / columnCount;
        
        if (placeholderBitmap == null)
        {
        	int imaageSize = ViewUtils.dpToPx(getResources(), 100);
            placeholderBitmap = Bitmap.createBitmap(imaageSize, imaageSize, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Adds one horizontal row. Each deck tile is as wide as min(columnCount, its card count)
     * cards, and space left in the row gets a filler that also reveals cards.
     */
    private void addCardRow(List<Deck> cards) {

        Context context = getContext();

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        int spacing = ViewUtils.dpToPx(getResources(), 1);
        int cardCount = 0;

        for (Deck card : cards) {
            SchemaOptionView schemaOptionView = new SchemaOptionView(context);
            schemaOptionView.setController(controller);
            schemaOptionView.bindOptions(schema, card, card.cachedCards);

            cardViews.add(schemaOptionView);

            // cachedCards is non-null here because setSchema only passes decks whose list it has
            // just set and checked.
            int assocSize = card.cachedCards.size();
            cardCount += assocSize;

            int viewWidth;
            int assocCount = Math.min(columnCount, assocSize);
            if (TarotAppController.settingsManager.isLarge()) {
                // Example: cardWidth 240 and spacing 3 px on a normal layout give 252 px per card;
                // two cards give 504 plus 2 * 3 = 510.
                viewWidth = (cardWidth + spacing * 3) * assocCount;
            }
            else {
                viewWidth = (cardWidth + spacing * 4) * assocCount;
            }
            if (assocCount > 1)
                viewWidth += assocCount * spacing;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(viewWidth, LayoutParams.MATCH_PARENT);

            layoutParams.leftMargin = spacing;
            layoutParams.topMargin = spacing;
            layoutParams.bottomMargin = spacing;

            rowLayout.addView(schemaOptionView, layoutParams);
        }

        // Fill the rest of a short row with a tappable filler
        if (cardCount < columnCount) {
            int fillerCount = columnCount - cardCount;

            ImageView fillerView = new ImageView(context);
            fillerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            TarotAppController.settingsManager.sizeIcon(fillerView);

            int backWidth;
            if (TarotAppController.settingsManager.isLarge()) {
                backWidth = (cardWidth + spacing * 3) * fillerCount;
            }
            else {
                backWidth = (cardWidth + spacing * 4) * fillerCount;
            }
            if (fillerCount > 1)
                backWidth += fillerCount * spacing;

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(backWidth, LayoutParams.MATCH_PARENT);

            layoutParams.leftMargin = spacing;
            layoutParams.topMargin = spacing;
            layoutParams.bottomMargin = spacing;

            rowLayout.addView(fillerView, layoutParams);

            fillerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controller != null)
                        controller.setCardsVisible(true);
                }
            });
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        browseLayout.addView(rowLayout, layoutParams);
    }

    public void clearCards() {
        for (SchemaOptionView schemaOptionView : cardViews) {
            schemaOptionView.clearOptionViews();
        }

        cardViews.clear();
    }

    /**
     * Rebuilds only when forced or when a different Card object is passed, compared by identity.
     * Returns false only when the empty state is shown; an unchanged schema returns true without
     * touching the views.
     */
    public boolean setSchema(Card schema, boolean force) {
        if (force || schema != this.schema) {
            this.schema = schema;

            browseLayout.removeAllViews();
            clearCards();

            Context context = getContext();

            // Decks are chosen by pro status, then filtered by TarotRegistry before layout.
            List<Deck> cards = schema.getDecks(CardPrefs.isPro(context));
            cards = TarotRegistry.filterAssociations(context, cards);

            if (!cards.isEmpty()) {

                addTopBuffer();

                List<Deck> rowCards = new ArrayList<>();
                int rowCount = 0;
                boolean firstRow = true;

                // Pack decks into rows of at most columnCount cards
                for (Deck card : cards) {
                    // Stored on the Deck itself so addCardRow and the tile read the same list.
                    card.cachedCards = schema.getCardsForDeck(card);

                    if (card.cachedCards != null) {
                        int optionCount = card.cachedCards.size();
                        // A deck too big for any row is placed alone. At the start it is flushed
                        // at once; later it flushes the current row, starts its own, and is
                        // flushed by the next deck or at the end. Example with 4 columns and sizes
                        // 3, 2, 1: rows [3] and [2, 1].
                        if ((rowCount + optionCount) <= columnCount) {
                            rowCards.add(card);
                            rowCount += optionCount;
                            firstRow = false;
                        }
                        else if (firstRow) {
                            rowCards.add(card);
                            addCardRow(rowCards);
                            rowCards.clear();
                            rowCount = 0;
                        }
                        else {
                            addCardRow(rowCards);
                            rowCards.clear();
                            rowCards.add(card);
                            rowCount = optionCount;
                            firstRow = false;
                        }
                    }
                    else {
                        // Decks with no card list are skipped and logged, leaving the rest of the
                        // layout intact.
                        ViewUtils.logError(this, "doInBackground", "schema.cardOptions=null for card " + schema.name);
                    }
                }

                if (!rowCards.isEmpty()) {
                    addCardRow(rowCards);
                }

                addAdView();

                addBottomBuffer();

                return true;
            }
            else {
                showEmptyState();
                return false;
            }
        }

        return true;
    }

    private void showEmptyState() {
        browseLayout.removeAllViews();

        // The view must live in an Activity context for this cast and for startActivityForResult.
        final Activity activity = (Activity) getContext();

        EmptyStateView emptyStateView = new EmptyStateView(activity);

        emptyStateView.setIconName("cardtype_courts");

        emptyStateView.setDescription("You have no visible associations.");
        emptyStateView.setAction("Show Associations", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ShowSchemaListActivity.class);
                activity.startActivityForResult(intent, 890);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        });

        // Only a top buffer is added here; the empty state gets no bottom buffer.
        addTopBuffer();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.topMargin = ViewUtils.dpToPx(getResources(), 50);
        browseLayout.addView(emptyStateView, layoutParams);
    }

    private void addTopBuffer() {
        topBufferView = new View(getContext());
        // Uses the height stored at creation time; later changes go through setTopBufferHeight.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, topBufferHeight);
        browseLayout.addView(topBufferView, layoutParams);
    }

    private void addBottomBuffer() {
        bottomBufferView = new View(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottomBufferHeight);
        browseLayout.addView(bottomBufferView, layoutParams);
    }

    public void addAdView() {
        // createScreenView may return null, in which case nothing is added.
        View adView = TarotAppController.defaultStateListener.createScreenView(getContext(), scrollView, (byte) 3);

        if (adView != null) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = ViewUtils.dpToPx(getResources(), 5);
            layoutParams.bottomMargin = layoutParams.topMargin;
            browseLayout.addView(adView, layoutParams);
        }
    }

    /**
     * Applies at once and is remembered for buffers created by later rebuilds.
     */
    public void setBottomBufferHeight(int height) {
        bottomBufferHeight = height;
        if (bottomBufferView != null) {
            LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) bottomBufferView.getLayoutParams());
            layoutParams.height = height;
            bottomBufferView.setLayoutParams(layoutParams);
        }
    }

    public void setController(CardViewController controller) {
        this.controller = controller;
    }

    /**
     * The update is posted to the view's queue. The runnable reads topBufferView when it runs, so
     * it resizes whichever buffer exists then.
     */
    public void setTopBufferHeight(final int height) {
        topBufferHeight = height;
        if (topBufferView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) topBufferView.getLayoutParams());
                    layoutParams.height = height;
                    topBufferView.setLayoutParams(layoutParams);
                }
            });
        }
    }
}
