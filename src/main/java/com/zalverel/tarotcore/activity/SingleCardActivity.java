/*
 * Shows a one-card reading in a flipper view, in one of three ways: reloaded from a saved record,
 * rebuilt from a bundle (drawing a random card if the spread is not full), or as the card of the
 * day, which is spread id 2. onCreate sets up the layout and views, then calls loadReading.
 * onNewIntent swaps in the new intent and calls loadReading again with a null bundle. The
 * inherited spread, reading, card and savedSpread fields set there are then read by the menu,
 * back-key, close and save-state handlers, which branch on spread id 2. Instance state keeps the
 * spread bundle, the back-showing flag and the saved record's row id.
 */
package com.zalverel.tarotcore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.AppResources.AnimIds;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.LayoutIds;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.dialog.AnalyseDialog;
import com.zalverel.tarotcore.view.CardFlipperView;
import com.zalverel.tarotcore.view.SpreadCardsListener;
import com.zalverel.tarotcore.view.ImageGridView;
import com.zalverel.tarotcore.view.ViewAnimations;

import java.util.Calendar;
import java.util.Random;

public class SingleCardActivity extends CardActivity implements SpreadCardsListener {

    /**
     * Looked up in loadReading on every load, set to flip only once and to ignore touches.
     */
    protected CardFlipperView cardFlipper;
    /**
     * Starts true and is set false for the card of the day; saved and restored under "on_back".
     */
    protected boolean showingBack = true;
    /**
     * Cleared only when a saved reading is loaded by id; closeReading uses it to decide whether to
     * navigate on before finishing.
     */
    boolean freshReading = true;

    /**
     * Turns the timestamp into day-of-year and year in the default calendar, then looks up the
     * stored record for that pair. For example, a time on 1 February gives day 32 of that year.
     */
    public SavedReading getCardOfTheDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int day = cal.get(Calendar.DAY_OF_YEAR);
        int year = cal.get(Calendar.YEAR);
        return TarotAppController.cardManager.handler.getCard(day, year);
    }

    /** Loads the reading from the given state or the intent extras. */

    protected void loadReading(Bundle intent)
    {
        // Looked up again on each call, since onNewIntent also runs this method.
        cardFlipper = (CardFlipperView)findViewById(IdRes.card_flipper);
        cardFlipper.setFlipOnlyOnce(true);
        cardFlipper.setSpreadControls(this);
        cardFlipper.setTouchEnabled(false);
        cardFlipper.setCardType(TarotDeck.riderDeckName);
        cardFlipper.sampleSize = 1;
        TarotAppController.defaultStateListener.styleView(this, cardFlipper);

        // On first creation the passed bundle is the null saved state, so the launch extras are
        // used. After recreation it is the bundle written by onSaveInstanceState, which holds the
        // spread's own saveToBundle output.
        if (intent == null) {
            intent = getIntent().getExtras();
        }
        // Without extras (the splash restoring an open reading) the open spread is reopened.
        if (intent == null && TarotAppController.cardManager.getCurrentSpread() != null) {
            intent = new Bundle();
            TarotAppController.cardManager.getCurrentSpread().saveToBundle(intent);
        }

        if (intent != null) {

            // A missing "saved_spread" reads as 0, so the else branch builds a new reading.
            savedPosition = intent.getInt("position", -1);
            long readingId = intent.getLong("saved_spread");

            if (readingId > 0) { // we want to load a saved reading
                freshReading = false;
                // Cards must be loaded before the spread is taken; slot 0 holds the only card, and
                // it is flipped face up straight away.
                savedSpread = TarotRegistry.database.getSavedSpread(readingId);
                savedSpread.loadCards();
                spread = savedSpread.getSpread();
                reading = spread.getSlot(0);
                card = reading.getCard();
                cardFlipper.setCard(card);
                cardFlipper.flipCard(true, false, false, false);
                // spread id 2 is the card of the day
                if (spread.id == 2L) {
                    TarotRegistry.eventTracker.trackEvent(this, "saved card of the day");
                } else {
                    // Only saved readings that are not the card of the day become the controller's
                    // current spread.
                    TarotAppController.cardManager.setSpread(spread);
                    TarotRegistry.eventTracker.trackEvent(this, "saved single card reading");
                }
            } else {
                // The draw is skipped when the bundle already holds a full spread, so a restored
                // reading keeps its card. The card of the day is never drawn here; it uses
                // whatever the bundle carries.
                spread = Spread.fromBundle(this, intent);
                if (!spread.isFull(true) && spread.id != 2L) {
                    Random generator = new Random();
                    spread.drawCards(this, generator.nextLong());
                }

                card = spread.getCardAt(0);
                cardFlipper.setCard(card);
                // findSlot can return null, and that case is handled further down by falling back
                // to setCard.
                reading = spread.findSlot(card);

                if (spread.id == 2L) {
                    // The card of the day is labelled with today's formatted date, shown face up,
                    // and paired with today's stored record, so sharing from the menu can pass
                    // that record.
                    long now = System.currentTimeMillis();
                    reading.positionName = TarotRegistry.dateFormat.format(now);
                    showingBack = false;
                    cardFlipper.flipCard(true, false, false, false);
                    savedSpread = getCardOfTheDay(now);
                    TarotRegistry.eventTracker.trackEvent(this, "card of the day");
                } else {
                    TarotRegistry.eventTracker.trackEvent(this, "single card reading");
                    // Registering the spread as current is what lets the splash reopen it when no
                    // extras are given.
                    TarotAppController.cardManager.setSpread(spread);
                    TarotAppController.crashReporting = true;
                }
            }

            if (!TarotAppController.allowShare) {
                textButton.setVisibility(View.GONE);
            }

            // Without a slot only the card is shown; with one, the slot's position data is shown
            // as well.
            if (reading == null) {
                setCard(card);
            } else {
                setReading(reading);
            }

            // With auto-flip the face is shown at once with the default tip. Otherwise the card of
            // the day shows a tip, or the notification prompt when showTip returns false, and
            // other spreads show the "cardback" tip.
            if (TarotPreferences.isAutoFlip(this)){
                cardFlipper.flipCard(true, false, false, false);
                TarotAppController.navigationListener.showTip(this, null, spread);
            } else {
                if (spread.id == 2L) {
                    if (!TarotAppController.navigationListener.showTip(this, null, spread)) {
                        TarotAppController.showNotificationPrompt(this, false);
                    }
                }
                else {
                    TarotAppController.navigationListener.showTip(this, "cardback", spread);
                }
            }

            // The flipper fades in only after the card and texts are set.
            ViewAnimations.fadeIn(cardFlipper, 50);
            setCardsVisible(true);
        }
    }

    /**
     * The item ids added here (8, 6, 14, 235, 232, 890) are the ones handleMenuItem switches on.
     */
    @Override
    public void addMenuItems(Menu menu) {
        CardPrefs.isPro(this);
        Resources resources = getResources();
        if (TarotAppController.forceUpdate){
            menu.add(0, 8, 0, resources.getString(StringIds.card_information));
        }
        if (spread != null && TarotAppController.showTutorial) {
            menu.add(0, 6, 0, resources.getString(StringIds.card_share));
        }
        if (CardPrefs.isAllowSave(this) && card.getExtra("personal") == null){
            menu.add(0, 14, 0, resources.getString(StringIds.card_add_notes));
        }
        if (TarotAppController.hasEnoughHistory(this)) {
            menu.add(0, 235, 0, "Analyse this Card");
        }
        if (spread.id == 2L) {
            menu.add(0, 232, 0, resources.getString(StringIds.day_card_settings));
        }
        // Associations are offered only in mode 4, for pro users, with sharing enabled.
        if (TarotAppController.shareEnabled && mode == 4 && CardPrefs.isPro(this)){
            menu.add(0, 890, 0, "Show Associations");
        }
    }

    @Override
    public void onSpreadCardTapped(SpreadSlot slot) {
        if (TarotPreferences.isPlayAudio(this)) {
            TarotAppController.settingsManager.playSound(this, (byte) 4);
        }
        TarotAppController.navigationListener.showTip(this, null, spread);
    }

    /**
     * Ids 14 and 15 both open the notes editor. Any id not matched falls through to
     * onOptionsItemSelected, and every matched id returns true.
     */
    @Override
    public boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()){
            case 3:
                createSavedSpread();
                break;
            case 4:
                editSavedSpread();
                break;
            case 6:
                if (spread.id == 2L) {
                    // The card of the day shares with its own pair of keys; other readings use the
                    // cast and spread keys.
                    shareWithStoragePermission(spread, TarotAppController.shareKey, TarotAppController.cardOfTheDayKey, savedSpread);
                } else {
                    shareWithStoragePermission(spread, TarotAppController.castKey, TarotAppController.spreadKey, savedSpread);
                }
                break;
            case 8:
                showMenu();
                break;
            case 14:
            case 15:
                editNotes();
                break;
            case 232:
                Intent intent = new Intent(this, AppPreferenceActivity.class);
                intent.putExtra("preference", "cardoftheday");
                startActivity(intent);
                overridePendingTransition(AnimIds.fade_in, AnimIds.fade_out);
                break;
            case 235:
                showAnalysisEditor();
                break;
            case 890:
                Intent sIntent = new Intent(this, ShowSchemaListActivity.class);
                // The request code is the same number as the menu id.
                startActivityForResult(sIntent, 890);
                overridePendingTransition(AnimIds.fade_in, AnimIds.fade_out);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The card of the day only navigates onward. An unsaved reading asks for confirmation first,
     * unless the warning is turned off. Otherwise the current spread is cleared, fresh readings
     * navigate onward, and the activity finishes with RESULT_OK.
     */
    public void closeReading(boolean intercept) {
        if (spread.id == 2L) {
            TarotAppController.navigateAfterRestore(this, null, true);
        } else {
            if (savedSpread == null && !TarotPreferences.isSkipSaveWarning(this)) {
                SpreadManager.confirmLeaveReading(this, new Runnable() {
                    @Override
                    public void run() {
                        TarotAppController.navigateAfterRestore(SingleCardActivity.this, null, true);
                    }
                });
            } else {
                // Turns off the transition animation for the finish that follows.
                overridePendingTransition(0, 0);
                TarotAppController.cardManager.setSpread((Spread)null);
                if (freshReading) {
                    TarotAppController.navigateAfterRestore(this, null, true);
                }
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onCardFlippedFor(CardFlipperView view, SpreadSlot slot) {
    }

    @Override
    public void onCardFlipped(CardFlipperView view) {
    }

    @Override
    public void onCardItemAction(ImageGridView view, SpreadSlot slot) {
        // An item action on a card opens the overlay.
        showOverlay();
    }

    @Override
    public void onSpreadCleared() {
    }
    @Override
    public void onSpreadLoaded() {
    }

    @Override
    public void onCreate(Bundle intent) {
        // Set before super.onCreate, just like the fullscreen flag, so both are in place when the
        // base class sets up.
        facebookEnabled = true;

        if (TarotAppController.skipIntro) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(intent);
        Intent i = getIntent();
        // A launch from a widget may skip the splash, so the database initialisation is started
        // here.
        if (i.hasExtra("appWidgetId")) {
            TarotAppController.startBackgroundDbInitIfNeeded(this);
        }
        // loadReading looks up views and uses textButton, so it must run after setContentView and
        // initViews.
        setContentView(LayoutIds.activity_single_card);
        initViews(true);
        loadReading(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back closes an open overlay first and only then closes the reading; it always counts as
        // handled. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (overlay != null && overlay.getVisibility() != View.GONE) {
                dismissOverlay();
            } else {
                closeReading(freshReading);
            }
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // A null bundle makes loadReading read the new intent's extras; the cards are then resized
        // to the flipper's current size.
        loadReading((Bundle)null);
        int w = cardFlipper.getWidth();
        int h = cardFlipper.getHeight();
        cardFlipper.resizeCards(w, h);
    }

    @Override
    protected void onPause() {
        super.onPause();
        cardFlipper.clearAnimation();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        // A missing key keeps the value loadReading already set. The saved record is fetched again
        // by its row id.
        showingBack = savedState.getBoolean("on_back", showingBack);
        long readingId = savedState.getLong("saved_spread", 0);
        if (readingId > 0) {
            savedSpread = TarotRegistry.database.getSavedSpread(readingId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The spread is written under the same keys loadReading reads, so a recreated activity
        // rebuilds the same reading.
        spread.saveToBundle(outState);
        outState.putBoolean("on_back", showingBack);
        if (savedSpread != null) {
            outState.putLong("saved_spread", savedSpread.rowId);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Pro users get the analysis dialog. When it is dismissed, the parameters are read back from
     * the card manager, and if there are any they are tallied in the background. Other users are
     * sent to the spread picker with code 6.
     */
    public void showAnalysisEditor(){
        if (CardPrefs.isPro(this)) {
            AnalyseDialog d = new AnalyseDialog(this);
            d.setCard(card);
            d.setAnalysisParams(deck);
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    deck = TarotAppController.cardManager.getAnalysisParams();
                    if (deck != null) {
                        new SaveCardTask().execute();
                    }
                }
            });
            d.show();
        } else {
            TarotAppController.openSpreadPickerForResult(this, (byte) 6);
        }
    }
    /**
     * The tally runs on a worker thread; onPostExecute runs on the UI thread, where the analysis
     * button and the mode 7 overlay are shown.
     */
    private class SaveCardTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Void v = null;
            TarotRegistry.database.tallyReport(deck);
            return v;
        }
        protected void onSaveFinished(Void v){
            analysisButton.setVisibility(View.VISIBLE);
            mode = 7;
            showOverlay();
        }
        @Override
        protected void onPostExecute(Void v){
            onSaveFinished(v);
        }
    }

}
