/*
 * Shows the card collection in one of three tabs: a grid, a list, or an encyclopedia view. The
 * collection can be scoped to a single DeckInfo schema, or opened for choosing a card. onCreate
 * settles the starting tab, column count and schema from preferences, intent extras, a VIEW URI
 * and saved state, then setupViews inflates the layout and wires the buttons. The first layout of
 * the button bar applies the initial tab through setTabState. Switching or reloading a tab cancels
 * any running load task and starts a new one, which builds an adapter in the background and swaps
 * the finished view into cardContainer. cardAdapter, gridView, listView, magnify, tabState and
 * overlayState are shared by the tasks, buttons and overlay handling.
 */
package com.zalverel.tarotcore.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.BrowseTitleView;
import com.zalverel.tarotcore.view.CardGridAdapter;
import com.zalverel.tarotcore.view.CardGridView;
import com.zalverel.tarotcore.view.CardListAdapter;
import com.zalverel.tarotcore.view.CardSectionAdapter;
import com.zalverel.tarotcore.view.SchemaContainerView;
import com.zalverel.tarotcore.view.SchemaDetailView;

import java.util.List;

/**
 * The entry, reading, note and setting callbacks of SelectionListener have empty bodies here, so
 * those selections cause no change in this screen.
 */
public class BrowseCardsActivity extends OverlayActivity implements SelectionListener {

    ListView listView;
    CardGridView gridView;
    ViewGroup cardContainer;
    SchemaContainerView encyclopediaView;
    SchemaDetailView schemaHeaderView;
    BrowseTitleView titleView;
    /**
     * When non-null, grid and list loads are scoped to this schema and get a SchemaDetailView
     * header. Its id is saved and restored across recreation.
     */
    DeckInfo schema;
    /**
     * Built from the extras only when for_selection is true. When set, both load tasks construct
     * their adapters from it instead of from schema.
     */
    Spread selectionState;
    private CardListAdapter cardAdapter;
    /**
     * Grid column count. -1 lets GridLoadTask take the adapter's own columnCount instead of
     * forcing one.
     */
    int magnify;
    /**
     * cachedMagnify, cachedBrowserPage and the two flags snapshot the preferences at creation, so
     * settingsChanged can compare them when the settings request returns.
     */
    int cachedMagnify;
    boolean forSelection;
    boolean showSections;
    boolean cachedFlagA;
    boolean cachedFlagB;
    boolean showHints;
    /**
     * Preferred tab: 1 maps to grid, 2 to list, and any other value to the encyclopedia (see
     * currentTabType).
     */
    int browserPage;
    int cachedBrowserPage;
    /**
     * Holds the size passed to onTabChanged: the button bar's width in landscape, otherwise its
     * height. Each grid load forwards it to the adapter's onSpanChanged.
     */
    int titleHeight;
    boolean premium;
    /**
     * At most one load runs at a time. Each new load cancels the previous one, and a finished load
     * resets this field to null.
     */
    AsyncTask loadTask;
    int sectionIndex;
    /**
     * The last fragment reported by onScreenChanged. It is told onScreenClosed when the activity
     * is destroyed.
     */
    ActivityResultHandler resourceHandle;

    ImageButton gridButton;
    ImageButton titlesButton;
    ImageButton schemaButton;
    ImageButton plusButton;
    ImageButton minusButton;

    /**
     * The tab applied by the one-shot layout listener once the button bar has its size.
     */
    protected int initialTabState;

    /**
     * Defaults: grid page, first section, automatic column count, sections and hints on.
     */
    public BrowseCardsActivity() {
        browserPage = 1;
        sectionIndex = 0;
        magnify = -1;
        forSelection = false;
        showSections = true;
        showHints = true;
        titleHeight = 0;
        initialTabState = 0;
    }

    @Override
    public void onCreate(Bundle savedState) {
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        // Registration with defaultStateListener happens only for non-pro users.
        premium = CardPrefs.isPro(this);
        if (!premium)
            TarotAppController.defaultStateListener.register(this, this, (byte) 3);
        // Preferences are read before the extras so that any extra can override them. The snapshot
        // taken next uses the preference values, not the overridden ones.
        browserPage = TarotPreferences.getBrowserPref(this);
        magnify = TarotPreferences.getCardSizePref(this);
        cachedBrowserPage = browserPage;
        cachedMagnify = magnify;
        cachedFlagA = CardPrefs.isMajorsOnly(this);
        cachedFlagB = CardPrefs.isBlankCard(this);

        //see if this class should handle this intent
        final Intent intent = getIntent();

        //get settings from intent, if passed
        long schemaId = 0;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // getLong yields 0 when the extra is absent, and 0 is later treated as "no schema".
            schemaId = extras.getLong("schema_option");
            browserPage = extras.getInt("browser_page", browserPage);
            forSelection = extras.getBoolean("for_selection", forSelection);
            // Selection mode fixes the column count from a resource integer. Saved state or a
            // schema can still replace it further down.
            if (forSelection) {
                selectionState = Spread.fromBundle(this, extras);
                magnify = getResources().getInteger(R.integer.grid_magnify_for_result);
            }
        }

        super.onCreate(savedState);

        // For a VIEW intent the schema is looked up by the first two path segments of the data
        // URI, so the URI must carry at least two segments.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final List<String> segments = intent.getData().getPathSegments();
            schema = TarotRegistry.database.getSchemaOption(segments.get(0), segments.get(1));
        } else {
            // Only positive ids are looked up, so a missing extra leaves schema null.
            if (schemaId > 0) {
                schema = TarotRegistry.database.getSchemaOptionById(schemaId);
            }
            if (extras != null) {
                showSections = extras.getBoolean("show_sections", showSections);
            }
        }
        // With hints disabled globally, sections stay off whatever the extras asked for.
        if (!TarotAppController.showHints)
            showSections = false;

        // Saved state wins over the intent. The schema is replaced only when a positive id was
        // saved, because -1 is the default when none was saved.
        if (savedState != null) {
            magnify = savedState.getInt("magnify", magnify);
            overlayState = savedState.getInt("overlay_state", overlayState);
            initialTabState = savedState.getInt("tab_state", tabState);
            long savedSchemaId = savedState.getLong("schema_option", -1);
            if (savedSchemaId > 0)
                schema = TarotRegistry.database.getSchemaOptionById(savedSchemaId);
        } else if (schema != null) {
            magnify = -1;
            initialTabState = 65;
        } else {
            initialTabState = currentTabType();
        }

        setupViews();

        // A non-default overlay state, for example one restored from savedState, is reapplied
        // after the views exist.
        if (overlayState != OVERLAY_DEFAULT)
            setOverlayState(overlayState);

        if (schema != null) {
            // With a schema the title bar becomes interactive. Otherwise a tip is shown, unless
            // the screen was opened for choosing a card.
            titleBar.setInteractive(true);
        } else if (!forSelection) {
            TarotAppController.navigationListener.showTip(this, null, null);
        }
    }

    private void setupViews() {
        if (overlay != null)
            overlay.removeAllViews();

        setContentView(R.layout.activity_browse_cards);
        // titleBar is cast to BrowseTitleView right after this, so the inflated title bar must be
        // of that type.
        initViews(true);
        titleView = (BrowseTitleView) titleBar;
        titleView.setLoading(TarotAppController.enableSwipe);

        if (TarotAppController.settingsManager.isLandscape()) {
            // onFinishInflate is invoked again after the flag is set.
            buttonBar.useLightDivider = true;
            buttonBar.onFinishInflate();
        }

        ViewTreeObserver vto = buttonBar.getViewTreeObserver();
        // The listener removes itself on first layout, so it runs once per setupViews. It records
        // the bar's size before applying the initial tab, so the load that follows can hand that
        // size to the adapter.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = buttonBar.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                if (TarotAppController.settingsManager.landscape)
                    onTabChanged(buttonBar.getWidth());
                else
                    onTabChanged(buttonBar.getHeight());
                setTabState(initialTabState);
            }
        });

        if (schema != null)
            titleBar.setController(this);

        cardContainer = (ViewGroup) findViewById(R.id.card_layout);
        titlesButton = (ImageButton) findViewById(R.id.button_titles);
        TarotAppController.settingsManager.styleView(titlesButton);
        // Switches to the list tab, then schedules a scroll past the schema header.
        titlesButton.setOnTouchListener(new ImageButtonTouchListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTabState(66);
                        scrollToCurrentSection();
                    }
                }));

        gridButton = (ImageButton) findViewById(R.id.button_grid);
        TarotAppController.settingsManager.styleView(gridButton);
        gridButton.setOnTouchListener(new ImageButtonTouchListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setTabState(65);
                        scrollToCurrentSection();
                    }
                }));

        schemaButton = (ImageButton) findViewById(R.id.button_schema);
        TarotAppController.settingsManager.styleView(schemaButton);
        // Hidden when a schema is already shown or on a non-tablet layout. Otherwise it opens the
        // encyclopedia tab.
        if (schemaButton != null) {
            if (schema != null || !TarotAppController.tabletLayout) {
                schemaButton.setVisibility(View.GONE);
            } else {
                schemaButton.setOnTouchListener(new ImageButtonTouchListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setTabState(68);
                            }
                        }));
            }
        }

        plusButton = (ImageButton) findViewById(R.id.button_plus);
        TarotAppController.settingsManager.styleView(plusButton);
        plusButton.setOnTouchListener(new ImageButtonTouchListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field is incremented before setMagnify stores the same value. For
                        // example, with a threshold of 5 and magnify 4, a tap gives 5, and
                        // updateMagnifyButtons then disables plus.
                        if (magnify <= TarotAppController.ratingThreshold) {
                            setMagnify(++magnify);
                            scrollToCurrentSection();
                        }
                    }
                }));

        minusButton = (ImageButton) findViewById(R.id.button_minus);
        TarotAppController.settingsManager.styleView(minusButton);
        minusButton.setOnTouchListener(new ImageButtonTouchListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // 1 is the floor. For example, magnify 2 becomes 1, and minus is then
                        // disabled.
                        if (magnify > 1) {
                            setMagnify(--magnify);
                            scrollToCurrentSection();
                        }
                    }
                }));
    }

    /**
     * True if any of the four snapshot values differs from the current preference.
     * onActivityResult uses it to decide whether to restart.
     */
    private boolean settingsChanged() {
        return (cachedMagnify != TarotPreferences.getCardSizePref(this)
                || cachedBrowserPage != TarotPreferences.getBrowserPref(this)
                || cachedFlagA != CardPrefs.isMajorsOnly(this)
                || cachedFlagB != CardPrefs.isBlankCard(this));
    }

    @Override
    public void addMenuItems(Menu menu) {
        Resources res = getResources();
        // Item 890 is offered only to pro users with sharing enabled, and only on the encyclopedia
        // tab. Item 889 depends only on swipe being enabled. handleMenuItem handles both ids.
        if (premium && TarotAppController.shareEnabled) {
            if (tabState == 68)
                menu.add(Menu.NONE, 890, 0, res.getString(R.string.menu_show_associations));
        }

        if (TarotAppController.enableSwipe)
            menu.add(Menu.NONE, 889, 0, res.getString(R.string.menu_more_decks));
    }

    @Override
    public void onEntrySelected(Deck card, boolean success) {
    }

    @Override
    public synchronized void showSpread(DeckInfo schema) {
        // A schema with the same id as the current one changes nothing. A different one drops both
        // views, resets magnify to automatic and reloads whatever tab is current.
        if (schema != null) {
            if (this.schema == null || this.schema.id != schema.id) {
                this.schema = schema;
                gridView = null;
                this.listView = null;
                magnify = -1;
                reloadTab();
                schemaButton.setVisibility(View.GONE);
            }
        } else {
            // Clearing the schema moves to the grid. setTabState reloads only if the current tab
            // is not already 65.
            this.schema = null;
            gridView = null;
            this.listView = null;
            magnify = -1;
            setTabState(65);
            schemaButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReadingSelected(Spread spread, boolean success) {
    }

    @Override
    public void onNoteSelected(Product note, boolean success) {
    }

    @Override
    public void onSettingSelected(Theme theme, boolean success) {
    }

    @Override
    public void onScreenChanged(ActivityResultHandler fragment, boolean attached, boolean navigation) {
        // The reference is kept so that onDestroy can notify the fragment. The encyclopedia is
        // re-attached only when attached is true.
        this.resourceHandle = fragment;
        if (attached && encyclopediaView != null)
            encyclopediaView.attachActivity(this);
    }

    @Override
    public void onMessage(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    /**
     * Both branches make the container fill its parent. listMode places it below the title. In
     * landscape it always sits left of the button bar and ignores withButtonBar. In portrait it
     * sits above the bar only when withButtonBar is true.
     */
    public void setCardLayout(boolean listMode, boolean withButtonBar) {
        if (TarotAppController.settingsManager.landscape) {
            RelativeLayout.LayoutParams cardsParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (listMode)
                cardsParam.addRule(RelativeLayout.BELOW, R.id.title_view);
            cardsParam.addRule(RelativeLayout.LEFT_OF, R.id.button_bar);
            cardContainer.setLayoutParams(cardsParam);
        } else {
            RelativeLayout.LayoutParams cardsParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (listMode)
                cardsParam.addRule(RelativeLayout.BELOW, R.id.title_view);
            if (withButtonBar)
                cardsParam.addRule(RelativeLayout.ABOVE, R.id.button_bar);
            cardContainer.setLayoutParams(cardsParam);
        }
    }

    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 889:
                TarotAppController.openMoreDecks(this);
                return true;
            case 890:
                openSchemaList();
                return true;
            default:
                // Any other id falls through to the platform's onOptionsItemSelected.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only magnify and the schema id are written here. onCreate reads them back before picking
        // the tab.
        outState.putInt("magnify", magnify);

        if (schema != null)
            outState.putLong("schema_option", schema.id);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void setPageIndex(int sectionIndex) {
        // Repeated indexes are ignored. The stored index is also reused by the next grid load when
        // there is no schema.
        if (this.sectionIndex != sectionIndex) {
            this.sectionIndex = sectionIndex;
            if (cardAdapter != null)
                cardAdapter.onLayoutChanged(sectionIndex);
        }
    }

    @Override
    public void setCardsVisible(boolean visible) {
        // Either way the button bar becomes invisible and the overlay is removed. Only the title's
        // visibility and the recorded overlay state differ.
        if (visible) {
            titleBar.setVisibility(View.GONE);
            overlayState = OVERLAY_HIDDEN;
        } else {
            titleBar.setVisibility(View.VISIBLE);
            overlayState = OVERLAY_TITLE_ONLY;
        }
        if (buttonBar != null)
            buttonBar.setInvisible(true);
        if (overlay != null)
            overlay.setVisibility(View.GONE);
    }

    // Tab ids: 65 grid, 66 list, 68 encyclopedia
    public int currentTabType() {
        int tabType;
        // For example, browserPage 3, 0 or -1 all yield 68.
        switch (browserPage) {
            case 1:
                tabType = 65;
                break;
            case 2:
                tabType = 66;
                break;
            default:
                tabType = 68;
                break;
        }
        return tabType;
    }

    @Override
    public void onTabChanged(int space) {
        // A repeated size is ignored. A new one is stored for later grid loads and passed to the
        // current adapter, if there is one.
        if (titleHeight != space) {
            titleHeight = space;
            if (cardAdapter != null)
                cardAdapter.onSpanChanged(space);
        }
    }

    @SuppressLint("NewApi")
    public void scrollToCurrentSection() {
        // scrollListBy exists on AbsListView only from API 19, hence the version check. Without a
        // schema there is no header, so nothing scrolls.
        if (Build.VERSION.SDK_INT >= 19 && schema != null && schemaHeaderView != null) {
            ViewTreeObserver vto = schemaHeaderView.getViewTreeObserver();
            // Waits for the header's next layout so its real height is known. It then scrolls the
            // grid or list by that height, which brings the first card row to the top.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = schemaHeaderView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                    int topSpace = schemaHeaderView.getHeight();
                    if (tabState == 65) {
                        gridView.scrollListBy(topSpace);
                    } else if (tabState == 66)
                        listView.scrollListBy(topSpace);
                }
            });
        }
    }

    @Override
    public synchronized void setTabState(int tabId) {
        // Asking for the tab already shown does nothing, and unknown ids are ignored.
        if (tabState != tabId) {
            switch (tabId) {
                case 65:
                    // If the grid already exists and only the title overlay covers it, the overlay
                    // is dismissed instead of rebuilding the grid.
                    if (overlayState == OVERLAY_TITLE_OVERLAY && gridView != null)
                        dismissOverlay();
                    else {
                        if (loadTask != null) {
                            // A task cancelled this way does not run its onPostExecute, so it
                            // never swaps views or clears loadTask.
                            loadTask.cancel(true);
                        }
                        loadTask = new GridLoadTask().execute();
                    }
                    break;
                case 66:
                    if (overlayState == OVERLAY_TITLE_OVERLAY && listView != null)
                        dismissOverlay();
                    else {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new ListLoadTask().execute();
                    }
                    break;
                case 68:
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new EncyclopediaLoadTask().execute();
                    break;
            }
        }
    }

    @Override
    public void showCard(Deck card) {
        synchronized (this) {
            // schema must be non-null here, since its productId is the only extra sent. This
            // activity finishes once the associations screen starts.
            Intent showIntent = new Intent(this, BrowseAssociationsActivity.class);
            showIntent.putExtra("schema", schema.productId);
            startActivity(showIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * Same dispatch as setTabState but without the same-tab check, so the current tab is rebuilt.
     * Schema changes and a return from the schema list use this.
     */
    public synchronized void reloadTab() {
        switch (tabState) {
            case 65:
                if (overlayState == OVERLAY_TITLE_OVERLAY && gridView != null)
                    dismissOverlay();
                else {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new GridLoadTask().execute();
                }
                break;
            case 66:
                if (overlayState == OVERLAY_TITLE_OVERLAY && listView != null)
                    dismissOverlay();
                else {
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new ListLoadTask().execute();
                }
                break;
            case 68:
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new EncyclopediaLoadTask().execute();
                break;
        }
    }

    /**
     * The only background step sets tabState. The view itself is created on the UI thread in
     * onPreExecute and reused by later loads.
     */
    private class EncyclopediaLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            tabState = 68;
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (encyclopediaView == null)
                encyclopediaView = new SchemaContainerView(BrowseCardsActivity.this);
        }

        @Override
        protected void onPostExecute(Void vd) {
            Resources res = getResources();
            listView = null;
            gridView = null;
            titleView.setText(res.getString(R.string.encyclopedia));
            // The loading indicator is turned on only when swipe is off and the user is pro with
            // sharing enabled.
            if (!TarotAppController.enableSwipe && premium && TarotAppController.shareEnabled)
                titleView.setLoading(true);

            encyclopediaView.setActivity(BrowseCardsActivity.this);

            cardContainer.removeAllViews();
            TarotAppController.settingsManager.styleBackground(backgroundView);
            ViewGroup.LayoutParams listParms = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            cardContainer.addView(encyclopediaView, listParms);

            // The encyclopedia always uses the list-style layout: below the title and, in
            // portrait, above the bar.
            setCardLayout(true, true);
            gridView = null;
            listView = null;
            tabState = 68;
            updateTabButtons();

            // overlayState may still be the title overlay here, in which case dismissOverlay shows
            // the title and bar again.
            dismissOverlay();

            loadTask = null;
            TarotRegistry.eventTracker.trackEvent(BrowseCardsActivity.this, "browse - encyclopedia");
        }
    }

    private class GridLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            // Without a selection, the adapter is built from the screen size, the handler's page
            // count and the schema. With a selection, it is built from the screen size and the
            // selection state.
            final int maxSize = TarotAppController.cardManager.handler.getPageCount(BrowseCardsActivity.this);
            if (selectionState == null)
                cardAdapter = new CardGridAdapter(BrowseCardsActivity.this, TarotAppController.settingsManager.screenWidth, TarotAppController.settingsManager.screenHeight, maxSize, false, schema);
            else
                cardAdapter = new CardGridAdapter(BrowseCardsActivity.this, TarotAppController.settingsManager.screenWidth, TarotAppController.settingsManager.screenHeight, false, selectionState);

            // With a schema, the columns follow the card count: 1, 2 or 4 cards give 4 columns,
            // and 3 cards give 3. Larger sets take the adapter's columnCount after release(),
            // minus one when it is above 2. For example, 5 becomes 4, while 2 stays 2.
            if (schema != null) {
                int cardCount = cardAdapter.getItemCount();
                if (cardCount <= 2 || cardCount == 4) {
                    magnify = 4;
                    cardAdapter.setColumnCount(magnify);
                } else if (cardCount == 3) {
                    magnify = 3;
                    cardAdapter.setColumnCount(magnify);
                } else {
                    cardAdapter.release();
                    magnify = cardAdapter.columnCount;
                    if (magnify > 2) {
                        magnify--;
                        cardAdapter.setColumnCount(magnify);
                    }
                }
            } else if (magnify < 0) {
                cardAdapter.release();
                magnify = cardAdapter.columnCount;
            } else
                cardAdapter.setColumnCount(magnify);
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The grid is created on the UI thread before the background step runs, so the header
            // and title are ready when it finishes.
            gridView = new CardGridView(BrowseCardsActivity.this);
            if (schema != null) {
                titleView.setSchemaOption(schema);
                schemaHeaderView = new SchemaDetailView(cardContainer.getContext());
                schemaHeaderView.setSchemaOption(schema);
                gridView.setHeaderView(schemaHeaderView);
                TarotAppController.settingsManager.styleBackground(backgroundView);
            } else {
                if (forSelection)
                    titleView.setText("Choose Card");
                else
                    titleView.setText(getResources().getString(R.string.title_browse));
                // Without a schema the themed background is removed. The schema branch restyles it
                // instead.
                TarotAppController.settingsManager.removeTheme(backgroundView);
            }
        }

        @Override
        protected void onPostExecute(Void vd) {
            // gridView can be cleared while the task runs, for example by showSpread or an
            // encyclopedia load. In that case the task only logs.
            if (gridView != null) {
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams
                        .MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
                gridView.setLayoutParams(params);

                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setVerticalSpacing(2);
                gridView.setHorizontalSpacing(2);
                gridView.setGravity(Gravity.CENTER_HORIZONTAL);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

                gridView.setAdapter(cardAdapter);
                // The column count comes from the adapter's getRowCount() after setColumnCount.
                gridView.setNumColumns(cardAdapter.getRowCount());

                cardContainer.removeAllViews();
                cardContainer.addView(gridView);

                if (schema != null) {
                    // With a schema the grid sits below the title and starts at section 0.
                    // Otherwise it fills the container and keeps sectionIndex.
                    setCardLayout(true, false);
                    cardAdapter.onLayoutChanged(0);
                    cardAdapter.onSpanChanged(titleHeight);
                } else {
                    setCardLayout(false, false);
                    cardAdapter.onLayoutChanged(sectionIndex);
                    cardAdapter.onSpanChanged(titleHeight);
                }

                // Reapplies the column count chosen in the background step.
                setMagnify(magnify);

                listView = null;
                tabState = 65;
                showTitleAndBar();

                if (!TarotAppController.enableSwipe)
                    titleView.setLoading(false);
                updateTabButtons();
            } else {
                ViewUtils.logError(BrowseCardsActivity.this, "GridViewAsyncTask-onPostExecute", "gridView=null");
            }

            // Cleared so that later loads find no task to cancel.
            loadTask = null;
            TarotRegistry.eventTracker.trackEvent(BrowseCardsActivity.this, "browse - grid");
        }
    }

    private class ListLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... v) {
            // Without a schema and with sections on, suited cards use a CardSectionAdapter, or a
            // list-mode CardGridAdapter when a card is being chosen. Unsuited cards use a
            // single-span grid adapter. Every other case sizes the adapter by the handler's page
            // count.
            if (schema == null && showSections && TarotRegistry.cardManager.hasSuits) {
                if (selectionState == null)
                    cardAdapter = new CardSectionAdapter(BrowseCardsActivity.this, 0, schema);
                else
                    cardAdapter = new CardGridAdapter(BrowseCardsActivity.this, 0, 0, true, selectionState);
            } else if (schema == null && showSections)
                cardAdapter = new CardGridAdapter(BrowseCardsActivity.this, 1, true, schema);
            else {
                final int maxSize = TarotAppController.cardManager.handler.getPageCount(BrowseCardsActivity.this);
                cardAdapter = new CardGridAdapter(BrowseCardsActivity.this, maxSize, true, schema);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The list gets fast scrolling and, with a schema, the schema header as its first row.
            listView = new ListView(BrowseCardsActivity.this);
            ViewGroup.LayoutParams listParms = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            listView.setLayoutParams(listParms);
            TarotAppController.settingsManager.styleList(listView);
            listView.setDrawSelectorOnTop(false);
            listView.setFastScrollEnabled(true);

            if (schema != null) {
                schemaHeaderView = new SchemaDetailView(cardContainer.getContext());
                schemaHeaderView.setSchemaOption(schema);
                listView.addHeaderView(schemaHeaderView);
                TarotAppController.settingsManager.styleBackground(backgroundView);
            } else {
                TarotAppController.settingsManager.removeTheme(backgroundView);
            }
        }

        @Override
        protected void onPostExecute(Void vd) {
            // listView can be cleared while the task runs, in which case the task only logs.
            if (listView != null) {
                listView.setAdapter(cardAdapter);
                cardContainer.removeAllViews();
                cardContainer.addView(listView);
                TarotAppController.settingsManager.styleBackground(backgroundView);
                setCardLayout(true, true);
                gridView = null;
                tabState = 66;
                showTitleAndBar();
                // Selection mode titles take precedence over the schema title.
                if (forSelection)
                    titleView.setText("Choose Card");
                else if (schema != null)
                    titleView.setSchemaOption(schema);
                else
                    titleView.setText(getResources().getString(R.string.title_browse));
                if (!TarotAppController.enableSwipe)
                    titleView.setLoading(false);
                updateTabButtons();
            } else {
                ViewUtils.logError(BrowseCardsActivity.this, "ListViewAsyncTask-onPostExecute", "listView=null");
            }

            loadTask = null;
            TarotRegistry.eventTracker.trackEvent(BrowseCardsActivity.this, "browse - list");
        }
    }

    public void setMagnify(int magnify) {
        this.magnify = magnify;
        // On other tabs the value is only stored for the next grid load. On the grid, the columns
        // are recomputed, the data reloaded and the zoom buttons re-enabled to match, which needs
        // both cardAdapter and gridView.
        if (tabState == 65) {
            cardAdapter.setColumnCount(magnify);
            int count = cardAdapter.getRowCount();
            gridView.setNumColumns(count);
            cardAdapter.reload();
            cardAdapter.notifyDataSetChanged();
            updateMagnifyButtons();
        }
    }

    public void updateTabButtons() {
        // The button for the current tab is disabled and the others enabled. Zoom buttons are
        // shown only on the grid. In selection mode the schema button is hidden on the grid and
        // list tabs.
        switch (tabState) {
            case 66:
                plusButton.setVisibility(View.GONE);
                minusButton.setVisibility(View.GONE);
                if (forSelection)
                    schemaButton.setVisibility(View.GONE);
                else
                    schemaButton.setEnabled(true);
                gridButton.setEnabled(true);
                titlesButton.setEnabled(false);
                break;
            case 65:
                plusButton.setVisibility(View.VISIBLE);
                minusButton.setVisibility(View.VISIBLE);
                updateMagnifyButtons();
                if (forSelection)
                    schemaButton.setVisibility(View.GONE);
                else
                    schemaButton.setEnabled(true);
                titlesButton.setEnabled(true);
                gridButton.setEnabled(false);
                break;
            case 68:
                plusButton.setVisibility(View.GONE);
                minusButton.setVisibility(View.GONE);
                schemaButton.setEnabled(false);
                gridButton.setEnabled(true);
                titlesButton.setEnabled(true);
                break;
        }
    }

    @Override
    public void setOverlayAlpha(int alpha) {
        if (overlay != null)
            overlay.setAlpha(alpha);
        // The title bar always gets the alpha, the overlay only if it exists.
        titleBar.setAlpha(alpha);
    }

    public void updateMagnifyButtons() {
        // Plus is enabled while magnify is under TarotAppController.ratingThreshold, and minus while it
        // is above 1.
        if (magnify < TarotAppController.ratingThreshold)
            plusButton.setEnabled(true);
        else
            plusButton.setEnabled(false);

        if (magnify > 1)
            minusButton.setEnabled(true);
        else
            minusButton.setEnabled(false);
    }

    @Override
    public void showTitleAndBar() {
        // Hides the overlay and shows the title and button bar in their non-overlay form.
        overlayState = OVERLAY_TITLE_BUTTONS;
        if (overlay != null)
            overlay.setVisibility(View.INVISIBLE);
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setOverlay(false);
        if (buttonBar != null) {
            buttonBar.setInvisible(false);
            buttonBar.setOverlay(false);
        }
    }

    @Override
    public void dismissOverlay() {
        // From the title overlay it returns to whichever view exists, and loads the grid if
        // neither does. On a visible grid it hides the title and bar instead. In any other state
        // it shows them.
        if (overlayState == OVERLAY_TITLE_OVERLAY) {
            overlayState = OVERLAY_TITLE_BUTTONS;
            if (gridView == null && listView == null)
                setTabState(65);
            else if (gridView != null) {
                tabState = 65;
                showTitleAndBar();
                updateTabButtons();

            } else if (listView != null) {
                tabState = 66;
                showTitleAndBar();
                updateTabButtons();
            }
        } else if (overlayState == OVERLAY_TITLE_BUTTONS && tabState == 65) {
            titleView.setVisibility(View.GONE);
            overlayState = OVERLAY_HIDDEN;
            buttonBar.setInvisible(true);
        } else
            showTitleAndBar();
    }

    public void openSchemaList() {
        // Request 890 makes onActivityResult reload the current tab, whatever the result code.
        startActivityForResult(new Intent(this, ShowSchemaListActivity.class), 890);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 999 restarts the activity with its original intent, but only if a tracked preference
            // changed.
            case 999:
                if (settingsChanged()) {
                    finish();
                    startActivity(getIntent());
                }
                break;
            case 890:
                reloadTab();
                break;
            case 47583:
                // 47583 only re-attaches the encyclopedia, if it was created.
                if (encyclopediaView != null)
                    encyclopediaView.attachActivity(this);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back with no schema and only the title overlay showing brings back the title and
                // bar. In every other case it finishes with a fade. The key is always reported as
                // handled.
                if (schema == null && overlayState == OVERLAY_TITLE_OVERLAY)
                    showTitleAndBar();
                else {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onLowMemory() {
        // Low memory asks the adapter to reload, if one exists.
        if (cardAdapter != null)
            cardAdapter.reload();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the fragment reported by onScreenChanged react to the screen going away.
        if (resourceHandle != null)
            resourceHandle.onScreenClosed();
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is passed to the adapter's onItemSelected.
        if (cardAdapter != null)
            cardAdapter.onItemSelected(level);
    }

}
