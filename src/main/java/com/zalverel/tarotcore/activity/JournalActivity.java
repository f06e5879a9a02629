/*
 * Shows the user's journal in one of two modes, saved readings or saved day cards, putting either
 * a list view or an empty-state prompt into the main frame layout. showSpreads and showDayCards
 * each query the registry database, build their list view on the first non-empty result and set
 * showingDayCards and isEmpty. The options menu, the remove-all flow and the context-menu actions
 * read those two flags to decide which data set to act on. Removing everything takes two dialogs,
 * promptRemoveAll then confirmRemoveAll, before removeAll deletes rows and redraws the current
 * mode. An incoming intent that carries a URI is routed to an import dialog.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.ExportImportManager;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.dialog.YesNoDialog;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.DayCardListView;
import com.zalverel.tarotcore.view.EmptyStateView;
import com.zalverel.tarotcore.view.SavedSpreadListView;
import com.zalverel.tarotcore.view.TitleView;

import java.io.File;

public class JournalActivity extends BaseActivity {
    /**
     * Set by requestRefresh and consumed once in onResume, so the rebuild is deferred until the
     * activity is in front again.
     */
    boolean needsRefresh = false;
    TitleView titleView;
    FrameLayout mainLayout;

    ImageButton spreadsButton;
    ImageButton dayCardsButton;

    SavedSpreadListView spreadsList;
    DayCardListView dayCardsList;

    /**
     * Which mode is on screen; every action that differs between readings and day cards (remove
     * all, view, remove one, day-card settings) branches on this.
     */
    boolean showingDayCards = false;
    /**
     * True when the current mode's query found no rows; it hides the Analyse and Remove All menu
     * items and turns promptRemoveAll into a no-op.
     */
    boolean isEmpty = true;

    /**
     * Switches to the readings mode: the title changes, the frame is cleared, and either the
     * readings list or an empty-state prompt is added depending on whether the database has any
     * saved readings.
     */
    private void showSpreads() {

        Resources resources = getResources();

        showingDayCards = false;
        titleView.setLabels("Journal", "Your Readings");

        // Clearing first means only one of list or empty state is ever in the frame; without it,
        // switching modes would stack views on top of each other.
        mainLayout.removeAllViews();

        // This cursor only tests whether any row exists, since moveToFirst is false on an empty
        // result; the list loads its own data through loadCursor, so this one is closed below on
        // both paths.
        final Cursor cursor = TarotRegistry.database.querySavedSpreads();
        if (cursor.moveToFirst()) {
            // The list is built once and reused across mode switches; refresh sets it back to null
            // to force a fresh load.
            if (spreadsList == null) {
                spreadsList = new SavedSpreadListView(this);
                spreadsList.loadCursor(this);
            }
            mainLayout.addView(spreadsList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            registerForContextMenu(spreadsList);
            isEmpty = false;
        } else {
            EmptyStateView emptyState = new EmptyStateView(this);
            emptyState.setIconName(getResources().getString(AppResources.StringIds.journal_spreads_icon));
            emptyState.setHeader(resources.getString(AppResources.StringIds.journal_no_saved_readings));

            // The description embeds icon markup as format arguments, and the overflow icon has a
            // separate dark-theme variant.
            if (!TarotAppController.settingsManager.getTheme().darkTheme) {
                emptyState.setDescription(resources.getString(AppResources.StringIds.journal_no_saved_readings_description, "[img src=ic_action_overflow/]","[img src=btn_daycard/]"));
            }
            else {
                emptyState.setDescription(resources.getString(AppResources.StringIds.journal_no_saved_readings_description, "[img src=ic_action_overflow_dark/]", "[img src=btn_daycard/]"));
            }

            emptyState.setAction(resources.getString(AppResources.StringIds.journal_no_saved_readings_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TarotAppController.selectSingleCard(JournalActivity.this);
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ViewUtils.dpToPx(getResources(),20);
            params.gravity = Gravity.CENTER_VERTICAL;
            mainLayout.addView(emptyState, params);

            isEmpty = true;
        }
        cursor.close();
        // The button for the mode now showing is disabled and the other enabled, so each button
        // only ever switches modes.
        spreadsButton.setEnabled(false);
        dayCardsButton.setEnabled(true);

        TarotRegistry.eventTracker.trackEvent(this, "journal - readings");
    }

    /**
     * Mirror of showSpreads for the day-card mode, using the day-card query, list view and
     * empty-state strings.
     */
    private void showDayCards() {
        showingDayCards = true;

        final Resources resources = getResources();

        titleView.setLabels("Journal", resources.getString(AppResources.StringIds.your_daily_cards));

        mainLayout.removeAllViews();

        final Cursor cursor = TarotRegistry.database.queryDayCards();
        if (cursor.moveToFirst()) {
            if (dayCardsList == null) {
                dayCardsList = new DayCardListView(this);
                dayCardsList.loadCursor(this);
            }
            mainLayout.addView(dayCardsList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            registerForContextMenu(dayCardsList);
            isEmpty = false;
        } else {
            final EmptyStateView emptyState = new EmptyStateView(this);
            emptyState.setIconName(resources.getString(AppResources.StringIds.journal_daycard_icon));
            emptyState.setHeader(resources.getString(AppResources.StringIds.journal_no_saved_cards));
            // Unlike the readings prompt, this one always embeds the light overflow icon, whatever
            // the theme.
            emptyState.setDescription(resources.getString(AppResources.StringIds.journal_no_saved_cards_description, "[img src=ic_action_overflow/]"));

            emptyState.setAction(resources.getString(AppResources.StringIds.journal_no_saved_cards_button), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TarotAppController.openSavedSpread(JournalActivity.this);
                }
            });
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ViewUtils.dpToPx(getResources(),20);
            params.gravity = Gravity.CENTER_VERTICAL;
            mainLayout.addView(emptyState, params);

            isEmpty = true;
        }
        cursor.close();
        spreadsButton.setEnabled(true);
        dayCardsButton.setEnabled(false);

        TarotRegistry.eventTracker.trackEvent(this, "journal - day cards");

    }

    /**
     * Menu ids here are the ones handleMenuItem switches on: 5 Remove All, 10 export, 11 import,
     * 232 day-card settings, 235 Analyse. Analyse needs both a non-empty current list and enough
     * history.
     */
    @Override
    public void addMenuItems(Menu menu) {

        final Resources resources = getResources();

        if (!isEmpty) {
            if (TarotAppController.hasEnoughHistory(this)) {
                menu.add(0, 235, 0, "Analyse");
            }
        }

        // The listener may add its own items; anything it adds comes back through the default
        // branch of handleMenuItem.
        TarotAppController.defaultStateListener.prepareJournalMenu(this, menu, isEmpty);


        menu.add(0, 10, 0, "Example Tarot 3.x File Export");
        menu.add(0, 11, 0, "Example Tarot 3.x File Import");

        if (!isEmpty)
            menu.add(0, 5, 0, "Remove All");

        // The day-card settings item is only offered while day cards are showing.
        if (showingDayCards)
            menu.add(0, 232, 0, resources.getString(AppResources.StringIds.day_card_settings));

    }

    /**
     * Dispatches the ids added in addMenuItems; ids it does not know go to the listener first and
     * then to the base options handling if the listener declines them.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {

        switch (item.getItemId()) {

            case 5:

                promptRemoveAll();

                return true;


            case 10:

                ExportImportManager.exportJournal(this);

                return true;

            case 11:

                ExportImportManager.importJournal(this);

                return true;

            case 232:
                // Opens the preference activity with "cardoftheday" under the "preference" extra.
                if (showingDayCards) {
                    Intent preferenceIntent = new Intent(this, AppPreferenceActivity.class);
                    preferenceIntent.putExtra("preference", "cardoftheday");
                    startActivity(preferenceIntent);
                    return true;
                }

                // Without the day card list showing, the item is handled like any other
                if (!TarotAppController.defaultStateListener.handleJournalMenuItem(this, item))
                    return super.onOptionsItemSelected(item);
                return true;

            case 235:

                openAnalyse();

                return true;

            // Items the listener added in prepareJournalMenu land here; a false return from the
            // listener passes them to the base handling.
            default:
                if (!TarotAppController.defaultStateListener.handleJournalMenuItem(this, item))
                    return super.onOptionsItemSelected(item);
                return true;
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Non-pro users leave at once; the return is needed because finish does not stop the rest
        // of onCreate from running.
        if (!CardPrefs.isPro(this)) {
            finish();
            return;
        }

        setContentView(AppResources.LayoutIds.activity_journal);

        final BackgroundView backgroundView = (BackgroundView) findViewById(AppResources.IdRes.background);
        TarotAppController.settingsManager.styleBackground(backgroundView);

        titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
        titleView.setController(this);
        titleView.setLoading(true);

        spreadsButton = (ImageButton) findViewById(AppResources.IdRes.button_spreads);
        TarotAppController.settingsManager.styleView(spreadsButton);
        spreadsButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpreads();
            }
        }));

        dayCardsButton = (ImageButton) findViewById(AppResources.IdRes.button_day_cards);
        TarotAppController.settingsManager.styleView(dayCardsButton);
        dayCardsButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayCards();
            }
        }));


        mainLayout = (FrameLayout) findViewById(AppResources.IdRes.main_layout);

        // A stored value of 1 opens on readings; any other value opens on day cards.
        if (TarotPreferences.getJournalPref(this) == 1) {
            showSpreads();
        } else {
            showDayCards();
        }

        // A data URI means an import request: a content URI is opened read-only through the
        // content resolver, and any other scheme is treated as a file path that is only imported
        // if the file exists. Any exception is logged and the journal stays on screen.
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data != null) {
            try {
                AssetFileDescriptor asset;
                if ("content".equals(data.getScheme())) {
                    asset = getContentResolver().openAssetFileDescriptor(data, "r");
                    if (asset != null)
                        ExportImportManager.showImportDialog(this, asset);
                } else {
                    String path = data.getEncodedPath();
                    if (path != null) {
                        File file = new File(path);
                        if (file.exists()) {
                            ExportImportManager.showImportFileDialog(this, file);
                        }
                    }
                }
            } catch (Exception e) {
                ViewUtils.logError(this,"onCreate",e);
            }

        } else if (TarotPreferences.isAutoDayCard(this)) {
            TarotAppController.cardManager.handler.resetReadings(this);
        }
    }

    /**
     * Context-menu ids are 8 View and 5 Remove; selections arrive in onContextItemSelected, not
     * handleMenuItem, so id 5 does not clash with Remove All.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 8, 0, "View");
        menu.add(0, 5, 0, "Remove");

    }

    /**
     * Only the lists' own cursors stay open here; the query cursors in showSpreads and
     * showDayCards are already closed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (spreadsList != null) {
            spreadsList.closeCursor();
        }

        if (dayCardsList != null) {
            dayCardsList.closeCursor();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent; the URI is then routed to an
        // import dialog as in onCreate.
        setIntent(intent);
        Intent newIntent = getIntent();
        Uri data = newIntent.getData();
        if (data != null) {
            if ("content".equals(data.getScheme())) {
                try {
                    AssetFileDescriptor asset = getContentResolver().openAssetFileDescriptor(data, "r");
                    if (asset != null)
                        ExportImportManager.showImportDialog(this, asset);
                    asset.close();
                } catch (Exception e) {
                    ViewUtils.logError(this,"onNewIntent",e);
                }

            } else {
                String path = data.getEncodedPath();
                if (path != null) {
                    File file = new File(path);
                    if (file.exists()) {
                        ExportImportManager.showImportFileDialog(this, file);
                    }

                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh) {
            // The flag is cleared before refreshing, so one request causes one rebuild.
            needsRefresh = false;
            refresh();
        }
    }


    /**
     * Deletes every row of the current mode and redraws it, which now shows the empty state;
     * clearing day cards also advances the auto day-card start preference.
     */
    public void removeAll() {
        if (showingDayCards) {
            TarotRegistry.database.deleteAllDayCards();
            TarotPreferences.advanceAutoDayCardStart(this);
            showDayCards();
        } else {
            TarotRegistry.database.deleteAllReadings();
            showSpreads();
        }

    }

    /**
     * Closes and drops both cached lists so the next show call rebuilds the current mode's list
     * from a new cursor.
     */
    public void refresh() {
        if (dayCardsList != null) {
            dayCardsList.closeCursor();
        }
        if (spreadsList != null) {
            spreadsList.closeCursor();
        }
        dayCardsList = null;
        spreadsList = null;

        if (showingDayCards)
            showDayCards();
        else
            showSpreads();
    }

    /**
     * The position comes from the context menu, which is only registered on a list once that list
     * has been built.
     */
    public void viewItem(int position) {
        if (showingDayCards)
            dayCardsList.openEntry(position);
        else
            spreadsList.openEntry(position);
    }

    /**
     * Marks the journal stale; the rebuild happens in the next onResume.
     */
    public void requestRefresh() {
        needsRefresh = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                // A child activity reports a removed entry through remove_position; the default -1
                // means nothing was removed, and any value of 0 or more reloads the current list's
                // cursor.
                int removePosition = data.getIntExtra("remove_position", -1);
                if (removePosition > -1) {
                    if (showingDayCards)
                        dayCardsList.loadCursor(this);
                    else
                        spreadsList.loadCursor(this);
                }
            }

        }
    }

    /**
     * Day cards ask their list to confirm before removing, while readings are deleted straight
     * away.
     */
    public void removeItem(final int position) {
        if (showingDayCards)
            dayCardsList.confirmRemove(position);
        else
            spreadsList.deleteEntry(position);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position is that of the list item the context menu was opened on.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 8:
                viewItem(menuInfo.position);
                return true;
            case 5:
                removeItem(menuInfo.position);
                return true;

            default:
                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public void openAnalyse() {
        Intent intent = new Intent(this, AnalyseCardsActivity.class);

        startActivity(intent);
        overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    /**
     * First of two confirmation dialogs; its yes button closes it and opens confirmRemoveAll, and
     * it does nothing when the current list is empty.
     */
    public void promptRemoveAll() {
        if (!isEmpty) {
            final Resources resources = getResources();
            YesNoDialog dialog = new YesNoDialog(this);
            if (showingDayCards) {
                dialog.setNotificationText(resources.getString(AppResources.StringIds.journal_saved_cards_remove_all));
            } else {
                dialog.setNotificationText(resources.getString(AppResources.StringIds.journal_saved_spreads_remove_all));
            }
            dialog.setYesListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();
                    confirmRemoveAll();
                }
            });
            dialog.setNoListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.show();
        }
    }

    /**
     * Second dialog with Confirm and Cancel buttons; only its confirm button runs removeAll for
     * the mode showing when it was built.
     */
    public void confirmRemoveAll() {
        final Resources resources = getResources();
        YesNoDialog dialog = new YesNoDialog(this, "Confirm", "Cancel");
        if (showingDayCards) {
            dialog.setNotificationText(resources.getString(AppResources.StringIds.journal_saved_cards_remove_all_confirm));
        } else {
            dialog.setNotificationText(resources.getString(AppResources.StringIds.journal_saved_spreads_remove_all_confirm));
        }
        dialog.setYesListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                removeAll();
            }
        });
        dialog.setNoListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();


    }
}
