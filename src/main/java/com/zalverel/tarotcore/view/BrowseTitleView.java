/*
 * Builds a title bar with a heading, a home button, an overflow button and a horizontally
 * scrolling row of tabs, all styled through TarotAppController.settingsManager. The bar runs in
 * one of three modes: a plain heading set by setText, a deck row set by setSchema, or a card row
 * set by setSchemaOption. Each setter clears the other mode's field, so at most one of schema and
 * schemaOption is non-null. The deck and card setters rebuild the tabs when the group or product
 * changes and otherwise only recolor them, recording the selected tab in selectedView so onLayout
 * can scroll it into view. Taps on tabs, the title, home and overflow go to the CardViewController
 * given by setController.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources.DrawableIds;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeStyler;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

import java.util.ArrayList;
import java.util.List;

public class BrowseTitleView extends LinearLayout implements CardDisplay {

    /**
     * Receives taps and the layout height; stays null until setController is called, so the
     * constructor always sees it as null.
     */
    CardViewController controller;

    /**
     * Current deck in deck mode; its deckId decides whether setSchema rebuilds the tab row or only
     * recolors it.
     */
    Deck schema;
    /**
     * Current card in card mode; its productId decides whether the row is rebuilt, and its id
     * decides which tab is selected.
     */
    DeckInfo schemaOption;
    /**
     * Tab whose left edge onLayout scrolls to.
     */
    TextView selectedView;
    /**
     * Tabs in display order, each tagged with its Deck or DeckInfo; null until the first rebuild
     * and replaced by a new list on every rebuild.
     */
    List<TextView> optionViews;

    boolean overflowVisible = false;
    boolean listTitle = false;
    boolean homeVisible = true;

    int alphaLevel = ThemeStyler.alphaMedium;
    /**
     * True when the bar is drawn over content; it selects the plain icon drawables and the overlay
     * backgrounds.
     */
    boolean overlay = false;

    ImageView titleDivider;
    ImageView scrollDivider;

    TextView titleText;
    HorizontalScrollView horizontalScroll;
    LinearLayout scrollLayout;
    ImageButton homeButton;
    ImageButton overflowButton;

    /**
     * Drawable shown left of the title while a deck or card is selected.
     */
    int arrowIcon;

    public BrowseTitleView(Context context) {
        this(context, null);
    }

    public BrowseTitleView(Context context, AttributeSet attribute) {
        super(context, attribute);

        setOrientation(LinearLayout.VERTICAL);
        Resources res = getResources();

        // APPLY settings
        TarotAppController.settingsManager.styleBackground(this, overlay);

        LayoutInflater.from(getContext())
                .inflate(com.zalverel.tarotcore.AppResources.LayoutIds.view_browse_title, this);

        titleDivider = (ImageView) findViewById(IdRes.titleDivider);
        // Field initializers have already run, so overlay is false here and the divider is always
        // styled rather than hidden.
        if (overlay)
            titleDivider.setVisibility(View.GONE);
        else
            TarotAppController.settingsManager.styleDivider(titleDivider);

        scrollDivider = (ImageView) findViewById(IdRes.scrollDivider);
        TarotAppController.settingsManager.styleDivider(scrollDivider);

        // TITLE TEXT
        titleText = (TextView) findViewById(IdRes.title_text);
        TarotAppController.settingsManager.styleTitle(titleText, overlay);
        titleText.setCompoundDrawablePadding(ViewUtils.dpToPx(res, 5));

        horizontalScroll = (HorizontalScrollView) findViewById(IdRes.horizontal_scroll);
        scrollLayout = (LinearLayout) findViewById(IdRes.horizontal_scroll_layout);

        homeButton = (ImageButton) findViewById(IdRes.home_button);
        TarotAppController.settingsManager.styleIcon(homeButton);
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null)
                    controller.onCardsReady();
            }
        });

        overflowButton = (ImageButton) findViewById(IdRes.overflow_button);

        updateOverflowIcon();

        TarotAppController.settingsManager.styleIcon(overflowButton);
        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller != null)
                    controller.overflow(v);
            }
        });
        overflowButton.setVisibility(overflowVisible ? VISIBLE : INVISIBLE);


        // controller is null during construction, so the home button starts invisible;
        // setInteractive(true) later shows it and picks its icon.
        if (controller == null || !homeVisible || !TarotAppController.settingsManager.showHomeButton) {
            homeButton.setVisibility(INVISIBLE);
        } else {
            homeButton.setVisibility(VISIBLE);
            updateHomeIcon();
        }

        // The arrow is chosen by theme alone because overlay is still false; setOverlay picks it
        // again when the mode changes.
        if (TarotAppController.settingsManager.getTheme().darkTheme) {
            arrowIcon = DrawableIds.btn_arrow_up_category_light;
        } else {
            arrowIcon = DrawableIds.btn_arrow_up_category;
        }
    }

    /**
     * Adds one deck tab followed by a 1dp divider, so the row alternates tab and divider and ends
     * with a divider. The tab is tagged with its Deck so the shared click listener and setSchema's
     * recolor loop can read it back. optionViews must already hold a list. Padding is 2dp
     * vertically and 6dp (three times 2dp) horizontally.
     */
    private void addSchemaView(Context context, Deck info, View.OnTouchListener listener, boolean selected) {

        Resources res = getResources();
        Theme theme = TarotAppController.settingsManager.getTheme();

        TextView v = new TextView(context);
        v.setText(ViewUtils.formatText(info.description));
        TarotAppController.settingsManager.styleTabText(v);
        if (selected) {
            v.setTextColor(theme.tabSelectedColor);
            // When no deck matches, selectedView stays null.
            selectedView = v;
        } else {
            v.setTextColor(theme.tabColor);
        }
        TarotAppController.settingsManager.styleBackground(v, overlay);
        v.setTag(info);
        v.setOnTouchListener(listener);

        int padding = ViewUtils.dpToPx(res, 2);
        v.setPadding(3 * padding, padding, 3 * padding, padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        scrollLayout.addView(v, params);
        optionViews.add(v);

        ImageView seperator = new ImageView(context);
        seperator.setBackgroundColor(theme.dividerColor);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewUtils.dpToPx(res, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        scrollLayout.addView(seperator, p);
    }

    /**
     * Same layout as addSchemaView, but for one card of the current product: the tab shows
     * info.title and is tagged with the DeckInfo.
     */
    private void addSchemaOptionView(Context context, DeckInfo info, View.OnTouchListener listener, boolean selected) {

        Resources res = getResources();
        Theme theme = TarotAppController.settingsManager.getTheme();

        TextView v = new TextView(context);
        v.setText(ViewUtils.formatText(info.title));
        TarotAppController.settingsManager.styleTabText(v);
        if (selected) {
            v.setTextColor(theme.tabSelectedColor);
            selectedView = v;
        } else {
            v.setTextColor(theme.tabColor);
        }
        TarotAppController.settingsManager.styleBackground(v, overlay);
        v.setTag(info);
        v.setOnTouchListener(listener);

        int padding = ViewUtils.dpToPx(res, 2);
        v.setPadding(3 * padding, padding, 3 * padding, padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        scrollLayout.addView(v, params);
        optionViews.add(v);

        ImageView seperator = new ImageView(context);
        seperator.setBackgroundColor(theme.dividerColor);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewUtils.dpToPx(res, 1), ViewGroup.LayoutParams.MATCH_PARENT);
        scrollLayout.addView(seperator, p);
    }

    /**
     * Picks one of four icons: the spread variant while cardManager has a current spread, and
     * within each, the plain drawable when overlay or the dark theme is on, otherwise the _dark
     * one.
     */
    private void updateHomeIcon() {

        if (TarotAppController.cardManager.getCurrentSpread() != null) {
            if (overlay || TarotAppController.settingsManager.getTheme().darkTheme) {
                homeButton.setBackgroundResource(DrawableIds.button_home_spread);
            } else {
                homeButton.setBackgroundResource(DrawableIds.button_home_spread_dark);
            }
        } else {
            if (overlay || TarotAppController.settingsManager.getTheme().darkTheme) {
                homeButton.setBackgroundResource(DrawableIds.button_home);
            } else {
                homeButton.setBackgroundResource(DrawableIds.button_home_dark);
            }
        }
    }

    private void updateOverflowIcon() {

        if (overlay || TarotAppController.settingsManager.getTheme().darkTheme) {
            overflowButton.setBackgroundResource(DrawableIds.ic_action_overflow);
        } else {
            overflowButton.setBackgroundResource(DrawableIds.ic_action_overflow_dark);
        }
    }

    @Override
    public void clear() {
        // Forwards to the controller's overflow handler with the overflow button, exactly as a tap
        // on that button does.
        if (controller != null)
            controller.overflow(overflowButton);
    }

    @Override
    public void setLabels(String primary, String second) {
        // The second label is ignored; setText also drops any deck or card selection.
        setText(primary);
    }

    /**
     * True shows the overflow button; false makes it INVISIBLE, so it keeps its space in the
     * layout.
     */
    @Override
    public void setLoading(boolean b) {
        overflowVisible = b;

        if (overflowButton != null)
            overflowButton.setVisibility(overflowVisible ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setInteractive(boolean b) {
        homeVisible = b;

        // Unlike the constructor, this ignores the controller and the showHomeButton setting.
        if (homeButton != null) {
            if (b) {
                homeButton.setVisibility(VISIBLE);
                updateHomeIcon();
            } else
                homeButton.setVisibility(INVISIBLE);
        }
    }

    public CardViewController getController() {
        return controller;
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only when the bounds change and a controller exists: the height, for example t=0 and
        // b=120 giving 120, goes to controller.setPageIndex and is stored in
        // TarotAppController.initCount.
        if (changed && controller != null) {
            int height = b - t;
            controller.setPageIndex(height);
            TarotAppController.initCount = height;
        }

        // After every layout, the tab row scrolls so the selected tab's left edge is at the start.
        // Nothing scrolls while no tab is selected.
        if ((schemaOption != null || schema != null) && selectedView != null) {
            int x = selectedView.getLeft();
            horizontalScroll.smoothScrollTo(x, 0);
        }
    }

    @Override
    public void setAlpha(int a) {
        alphaLevel = a;
        TarotAppController.settingsManager.applyAlpha(this, alphaLevel, 0, false);
    }

    @Override
    public void setController(CardViewController c) {
        controller = c;
    }

    public void setListTitle(boolean b) {
        if (listTitle != b) {
            listTitle = b;
            TarotAppController.settingsManager.styleBackground(this, overlay);
        }
    }

    @Override
    public void setOverlay(boolean b) {

        // Nothing is restyled when the value is unchanged. The title, home and overflow icons,
        // arrow, this view and every tab are restyled for the new mode.
        if (b != overlay) {
            overlay = b;
            TarotAppController.settingsManager.styleTitle(titleText, overlay);
            updateHomeIcon();
            updateOverflowIcon();
            if (overlay || TarotAppController.settingsManager.getTheme().darkTheme) {
                arrowIcon = DrawableIds.btn_arrow_up_category_light;
            } else {
                arrowIcon = DrawableIds.btn_arrow_up_category;
            }
            // The arrow is shown only while a deck or card is selected.
            if (schemaOption != null || schema != null) {
                titleText.setCompoundDrawablesWithIntrinsicBounds(arrowIcon, 0, 0, 0);
            }
            TarotAppController.settingsManager.styleBackground(this, overlay);
            // optionViews is null until the first rebuild.
            if (optionViews != null) {
                for (TextView v : optionViews)
                    TarotAppController.settingsManager.styleBackground(v, overlay);
            }
        }
    }

    /**
     * Enters deck mode. With null, the row and arrow are hidden; the title's touch listener stays,
     * but its click checks schema, now null, so it does nothing. Otherwise the row is rebuilt when
     * there was no deck or the deckId differs, and only recolored when the deckId is the same.
     */
    public void setSchema(Deck newSchema) {

        schemaOption = null;
        if (newSchema == null) {
            schema = null;
            horizontalScroll.setVisibility(View.GONE);
            scrollDivider.setVisibility(View.GONE);
            titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            boolean newGroup = schema == null || schema.deckId != newSchema.deckId;
            schema = newSchema;
            // Reset before either branch, so a tab from the previous row or mode is never scrolled
            // to.
            selectedView = null;

            Theme theme = TarotAppController.settingsManager.getTheme();

            if (newGroup) {
                optionViews = new ArrayList<TextView>();

                titleText.setText(getResources().getString(StringIds.encyclopedia));
                TarotAppController.settingsManager.styleTitle(titleText, overlay);
                horizontalScroll.setVisibility(View.VISIBLE);
                scrollDivider.setVisibility(View.VISIBLE);
                scrollLayout.removeAllViews();

                OnTouchListener listener = new TextColorTouchListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Deck select = (Deck) v.getTag();
                        controller.showCard(select);
                    }
                });

                // Tabs list the schemas visible for the current pro status, after
                // filterAssociations, in the order returned.
                List<Deck> options = TarotRegistry.database.getVisibleSchemas(CardPrefs.isPro(getContext()));
                List<Deck> layoutCopy = TarotRegistry.filterAssociations(getContext(), options);
                Context context = getContext();
                for (Deck info : layoutCopy) {
                    addSchemaView(context, info, listener, info.deckId == newSchema.deckId);
                }
            } else {
                // Reached only when schema was already non-null, which only setSchema sets after
                // building Deck-tagged tabs; setSchemaOption and setText clear schema, so the cast
                // to Deck holds.
                for (TextView v : optionViews) {
                    Deck info = (Deck) v.getTag();
                    if (info.deckId == newSchema.deckId) {
                        v.setTextColor(theme.tabSelectedColor);
                        selectedView = v;
                    } else {
                        v.setTextColor(theme.tabColor);
                    }
                }
            }

            // Both paths set the arrow and the title tap, which calls controller.reset() while a
            // deck is shown.
            titleText.setCompoundDrawablesWithIntrinsicBounds(arrowIcon, 0,0,0);
            titleText.setOnTouchListener(new TextColorTouchListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (schema != null)
                        controller.reset();
                }
            }));
        }
    }

    /**
     * Enters card mode for one card of a product. With null, the row and arrow are hidden and the
     * title's touch listener is removed. Otherwise the row is rebuilt when there was no card or
     * the productId differs, with one tab per card of the product and the tab whose id equals
     * newSchema.id selected; if the product is the same, the tabs are only recolored.
     */
    public void setSchemaOption(DeckInfo newSchema) {

        schema = null;
        if (newSchema == null) {
            schemaOption = null;
            horizontalScroll.setVisibility(View.GONE);
            scrollDivider.setVisibility(View.GONE);
            titleText.setOnTouchListener(null);
            titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            boolean newProduct = schemaOption == null || schemaOption.productId != newSchema.productId;
            schemaOption = newSchema;

            Theme theme = TarotAppController.settingsManager.getTheme();

            if (newProduct) {
                optionViews = new ArrayList<TextView>();

                titleText.setText(ViewUtils.formatText(schemaOption.getProduct().description));
                TarotAppController.settingsManager.styleTitle(titleText, overlay);
                horizontalScroll.setVisibility(View.VISIBLE);
                scrollDivider.setVisibility(View.VISIBLE);
                scrollLayout.removeAllViews();

                OnTouchListener listener = new TextColorTouchListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeckInfo select = (DeckInfo) v.getTag();
                        controller.showSpread(select);
                    }
                });

                List<DeckInfo> options = newSchema.getProduct().getCards();

                Context context = getContext();
                for (DeckInfo info : options) {
                    addSchemaOptionView(context, info, listener, info.id == newSchema.id);
                }
            } else {
                // Reached only when schemaOption was already set, which requires an earlier
                // rebuild with DeckInfo tags; setSchema and setText clear schemaOption, so the
                // cast holds.
                for (TextView v : optionViews) {
                    DeckInfo info = (DeckInfo) v.getTag();
                    if (info.id == newSchema.id) {
                        v.setTextColor(theme.tabSelectedColor);
                        selectedView = v;
                    } else {
                        v.setTextColor(theme.tabColor);
                    }
                }
            }

            titleText.setCompoundDrawablesWithIntrinsicBounds(arrowIcon, 0, 0, 0);
            // Tapping the title opens the whole product through controller.showCard.
            titleText.setOnTouchListener(new TextColorTouchListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (schemaOption != null) {
                        controller.showCard(schemaOption.getProduct());
                    }
                }
            }));
        }
    }

    /**
     * Switches to plain heading mode: drops the arrow, the title tap and both selections, and
     * hides the row. The tab views stay in scrollLayout, but the next setSchema or setSchemaOption
     * rebuilds them because both fields are now null.
     */
    public void setText(String s) {

        titleText.setText(s);
        TarotAppController.settingsManager.styleTitle(titleText, overlay);

        titleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleText.setOnTouchListener(null);
        schema = null;
        schemaOption = null;
        horizontalScroll.setVisibility(View.GONE);
        scrollDivider.setVisibility(View.GONE);
    }
}
