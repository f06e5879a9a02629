package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.setPro;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.ChooseCardActivity;
import com.zalverel.tarotcore.activity.EditCardTextActivity;
import com.zalverel.tarotcore.activity.EditSavedSpreadActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.SplashActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.dialog.AnalyseDialog;
import com.zalverel.tarotcore.dialog.YesNoDialog;
import com.zalverel.tarotcore.view.CardFlipperView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Single-card reading, card of the day and saving or editing a reading, each started from Home
 * as a user taps, on cards dealt from tarot.db.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SingleCardJobsTest {

    Context context;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    /**
     * Home's single card button, shuffle and card choice turned off, opens the single card
     * screen on a card of tarot.db; a tap flips it, a second tap shows its meaning; the reading
     * notes button leads to the upgrade page while Pro is off; leaving asks first (no "save" while
     * Pro is off), and "yes" closes the reading unsaved.
     */
    @Test
    public void singleCardFromHomeFlipsAndShowsItsMeaning() {
        skipShuffleAndChoice();
        SingleCardActivity single = openSingleCardFromHome();
        Screens.save(single, "1-back");

        CardFlipperView flipper = single.findViewById(AppResources.IdRes.card_flipper);
        Card card = flipper.getCard();
        assertNotNull(TarotRegistry.database.getCard(card.getCardId()));
        assertEquals("back", flipper.getCurrentView().getTag());
        assertEquals(View.GONE, single.findViewById(AppResources.IdRes.analysis_button).getVisibility());

        flipper.getCurrentView().performClick();
        idle();
        assertEquals("front", flipper.getCurrentView().getTag());
        Screens.save(single, "2-front");

        flipper.getCurrentView().performClick();
        idle();
        View overlay = single.findViewById(AppResources.IdRes.overlay_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        String shown = texts(single.getWindow().getDecorView());
        assertTrue(shown, shown.contains(card.name));
        assertTrue(shown, shown.contains(card.getExtra(card.isFlagged() ? "keywordsReverse" : "keywords")));
        Screens.save(single, "3-meaning");

        tap(single.findViewById(AppResources.IdRes.reading_notes_button));
        Intent upgrade = Screens.nextStarted(single);
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

        back(single);
        assertEquals(View.GONE, overlay.getVisibility());
        back(single);
        Dialog leave = ShadowDialog.getLatestDialog();
        assertTrue(leave instanceof YesNoDialog && leave.isShowing());
        assertEquals(View.GONE, leave.findViewById(AppResources.IdRes.save_button).getVisibility());
        Screens.save(single, "4-leave");
        tap(leave.findViewById(AppResources.IdRes.yes_button));

        assertTrue(single.isFinishing());
        assertNull(TarotAppController.cardManager.getCurrentSpread());
        assertEquals(0, count("saved_spread WHERE spread_id=1"));
    }

    /**
     * Leaving a single card reading (SingleCardActivity.closeReading, SpreadManager.confirmLeaveReading):
     * "no" keeps the reading open; with Pro on (this test's own call) "save and exit" stores the
     * reading with its card; with the save warning turned off the reading closes at once.
     */
    @Test
    public void leavingAReadingAsksToSaveUnlessTheWarningIsOff() {
        skipShuffleAndChoice();
        setPro(context);
        SingleCardActivity single = openSingleCardFromHome();
        Card card = ((CardFlipperView) single.findViewById(AppResources.IdRes.card_flipper)).getCard();
        back(single);
        Dialog leave = ShadowDialog.getLatestDialog();
        tap(leave.findViewById(AppResources.IdRes.no_button));
        assertFalse(leave.isShowing());
        assertFalse(single.isFinishing());

        back(single);
        leave = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, leave.findViewById(AppResources.IdRes.save_button).getVisibility());
        tap(leave.findViewById(AppResources.IdRes.save_button));
        assertTrue(single.isFinishing());
        List<SavedReading> saved = savedReadings(1L);
        assertEquals(1, saved.size());
        saved.get(0).loadCards();
        assertEquals(card.getCardId(), saved.get(0).getSpread().getCardAt(0).getCardId());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("skipSaveWarningPref", true).commit();
        SingleCardActivity quiet = openSingleCardFromHome();
        Dialog before = ShadowDialog.getLatestDialog();
        back(quiet);
        assertTrue(quiet.isFinishing());
        assertTrue(before == ShadowDialog.getLatestDialog());
        assertEquals(1, count("saved_spread WHERE spread_id=1"));
    }

    /**
     * Menu: the overflow offers what the app's settings allow (share, add notes); notes lead to
     * the upgrade page while Pro is off and to the note editor with Pro on (this test's own call);
     * card info opens the panel menu, whose associations item shows the card's association sets;
     * "Analyse this Card", offered once the journal holds enough readings, opens the AnalyseDialog.
     */
    @Test
    public void singleCardMenuOpensInfoNotesAnalyseAndAssociations() {
        skipShuffleAndChoice();
        SingleCardActivity single = openSingleCardFromHome();
        Card card = ((CardFlipperView) single.findViewById(AppResources.IdRes.card_flipper)).getCard();
        // only the minor arcana carry the Elements set, so draw until a minor comes up
        for (int i = 0; i < 30 && card.getType() == 1; i++) {
            single.finish();
            single = openSingleCardFromHome();
            card = ((CardFlipperView) single.findViewById(AppResources.IdRes.card_flipper)).getCard();
        }

        Menu menu = Screens.overflow(single);
        assertEquals(context.getString(R.string.card_add_notes), menu.findItem(14).getTitle().toString());
        assertNull(menu.findItem(235));
        Screens.pickMenuItem(single, 14);
        assertEquals(UpgradeActivity.class.getName(), Screens.nextStarted(single).getComponent().getClassName());

        Screens.pickMenuItem(single, 8);
        idle();
        Dialog panels = ShadowDialog.getLatestDialog();
        tap((View) textView(panels.getWindow().getDecorView(), context.getString(R.string.card_associations)).getParent());
        for (int i = 0; i < 100 && !texts(single.getWindow().getDecorView()).toLowerCase().contains("elements"); i++) {
            idle();
            SystemClock.sleep(50);
        }
        assertTrue(texts(single.getWindow().getDecorView()).toLowerCase().contains("elements"));
        Screens.save(single, "5-associations");

        setPro(context);
        Screens.pickMenuItem(single, 14);
        Intent notes = Screens.nextStarted(single);
        assertEquals(EditCardTextActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals(card.cardId, notes.getIntExtra("card_id", -1));
        // five single-card readings are history enough for "Analyse this Card"
        for (int i = 0; i < 5; i++) {
            JournalJobsTest.saveReading(context, 1, i, "day " + i, System.currentTimeMillis());
        }
        Screens.pickMenuItem(single, 235);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AnalyseDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * EditSavedSpreadActivity as the code says: cancel stores nothing; empty question and notes
     * are stored empty, and the reading then offers to add a journal entry; notes are trimmed, the
     * question is not. Removing today's day-card journal entry keeps the day card and clears its
     * notes, and the day card screen closes.
     */
    @Test
    public void emptyOrCancelledEntriesAndTodaysDayCardRemoval() {
        skipShuffleAndChoice();
        setPro(context);
        SingleCardActivity single = openSingleCardFromHome();
        tap(single.findViewById(AppResources.IdRes.reading_notes_button));
        Intent newIntent = Screens.nextStarted(single);
        EditSavedSpreadActivity cancelled = Screens.start(newIntent);
        tap(cancelled.findViewById(R.id.cancel_button));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals(0, count("saved_spread WHERE spread_id=1"));

        EditSavedSpreadActivity empty = Screens.start(newIntent);
        ((EditText) empty.findViewById(R.id.notes_text)).setText("   ");
        tap(empty.findViewById(R.id.save_button));
        SavedReading saved = savedReadings(1L).get(0);
        assertEquals("", saved.question);
        assertEquals("", saved.notes);
        assertFalse(saved.hasNotes());
        shadowOf(single).receiveResult(newIntent, Activity.RESULT_OK, shadowOf(empty).getResultIntent());
        idle();
        assertNotNull(textView(single.getWindow().getDecorView(), "Add Journal Entry"));

        EditSavedSpreadActivity blank = Screens.start(newIntent);
        ((EditText) blank.findViewById(R.id.question_text)).setText("  ");
        tap(blank.findViewById(R.id.save_button));
        assertEquals("  ", TarotRegistry.database.getSavedSpread(shadowOf(blank).getResultIntent().getLongExtra("saved_spread", -1)).question);

        SingleCardActivity day = openDayCardFromHome();
        tap(day.findViewById(AppResources.IdRes.reading_notes_button));
        Intent dayIntent = Screens.nextStarted(day);
        long dayRow = dayIntent.getLongExtra("saved_spread", -1);
        EditSavedSpreadActivity dayEdit = Screens.start(dayIntent);
        ((EditText) dayEdit.findViewById(R.id.notes_text)).setText("Rain.");
        tap(dayEdit.findViewById(R.id.save_button));
        EditSavedSpreadActivity dayRemove = Screens.start(dayIntent);
        assertEquals(context.getString(R.string.journal_todaycard_title), ((TextView) dayRemove.findViewById(R.id.header)).getText().toString());
        tap(dayRemove.findViewById(R.id.remove_button));
        tap(ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.yes_button));
        SavedReading kept = TarotRegistry.database.getSavedSpread(dayRow);
        assertNotNull(kept);
        assertNull(kept.notes);
        assertEquals(1, count("card_of_day"));
        assertNull(shadowOf(dayRemove).getResultIntent());
        shadowOf(day).receiveResult(dayIntent, Activity.RESULT_OK, null);
        assertTrue(day.isFinishing());
    }

    /**
     * DefaultSpreadLauncher: without the skip preferences the single card starts with shuffling
     * (ThinkActivity), with shuffling skipped it starts with choosing the card, and the single card
     * spread carries id 1 in the extras.
     */
    @Test
    public void singleCardStartsWithTheStepsTheUserKeeps() {
        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        home.findViewById(AppResources.IdRes.single_card_button).performClick();
        Intent first = Screens.nextStarted(home);
        assertEquals(ThinkActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(1L, Spread.fromBundle(context, first.getExtras()).id);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("skipShufflePref", true).commit();
        home = Screens.start(new Intent(context, HomeActivity.class));
        home.findViewById(AppResources.IdRes.single_card_button).performClick();
        Intent choose = Screens.nextStarted(home);
        assertEquals(ChooseCardActivity.class.getName(), choose.getComponent().getClassName());
    }

    /**
     * The day card button opens today's card face up under today's date; it is stored in
     * card_of_day and the same card comes back on a second visit; leaving asks nothing. With Pro on
     * (by this test's own call) the notes it gets are kept in the day-card journal, and the next
     * visit finds them.
     */
    @Test
    public void cardOfTheDayIsTheSameAllDayAndKeptInTheJournal() {
        SingleCardActivity day = openDayCardFromHome();
        Screens.save(day, "1-day-card");
        CardFlipperView flipper = day.findViewById(AppResources.IdRes.card_flipper);
        Card card = flipper.getCard();
        assertEquals("front", flipper.getCurrentView().getTag());
        Calendar today = Calendar.getInstance();
        assertEquals(card.getCardId(), TarotRegistry.database.getCardOfDay(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR)).getCardId());
        assertEquals(1, count("card_of_day"));

        back(day);
        assertFalse(ShadowDialog.getLatestDialog() instanceof YesNoDialog);
        assertTrue(day.isFinishing());

        setPro(context);
        SingleCardActivity again = openDayCardFromHome();
        assertEquals(card.getCardId(), ((CardFlipperView) again.findViewById(AppResources.IdRes.card_flipper)).getCard().getCardId());
        assertEquals(1, count("card_of_day"));

        tap(again.findViewById(AppResources.IdRes.reading_notes_button));
        Intent editIntent = Screens.nextStarted(again);
        assertEquals(EditSavedSpreadActivity.class.getName(), editIntent.getComponent().getClassName());
        EditSavedSpreadActivity edit = Screens.start(editIntent);
        assertEquals(View.GONE, edit.findViewById(R.id.question_text).getVisibility());
        ((EditText) edit.findViewById(R.id.notes_text)).setText("A calm day.");
        Screens.save(edit, "2-day-notes");
        tap(edit.findViewById(R.id.save_button));

        List<SavedReading> journal = TarotRegistry.database.getDailySavedSpreads();
        assertEquals(1, journal.size());
        assertEquals("A calm day.", journal.get(0).notes);
        journal.get(0).loadCards();
        assertEquals(card.getCardId(), journal.get(0).getSpread().getCardAt(0).getCardId());
        assertEquals(journal.get(0).rowId, again.getCardOfTheDay(System.currentTimeMillis()).rowId);
        shadowOf(again).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertTrue(texts(again.getWindow().getDecorView()).contains("A calm day."));
    }

    /**
     * With Pro on (this test's own call) the reading notes button of a single card opens the
     * editor; question and notes are saved with the card to saved_spread/saved_spread_card and come
     * back to the reading; the saved reading is edited, then removed after the confirmation.
     */
    @Test
    public void readingIsSavedEditedAndRemoved() {
        skipShuffleAndChoice();
        setPro(context);
        SingleCardActivity single = openSingleCardFromHome();
        Card card = ((CardFlipperView) single.findViewById(AppResources.IdRes.card_flipper)).getCard();

        tap(single.findViewById(AppResources.IdRes.reading_notes_button));
        Intent newIntent = Screens.nextStarted(single);
        EditSavedSpreadActivity edit = Screens.start(newIntent);
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.remove_button).getVisibility());
        ((EditText) edit.findViewById(R.id.question_text)).setText("Should I move?");
        ((EditText) edit.findViewById(R.id.notes_text)).setText("  Go north.  ");
        Screens.save(edit, "1-new");
        tap(edit.findViewById(R.id.save_button));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        long rowId = shadowOf(edit).getResultIntent().getLongExtra("saved_spread", -1);

        SavedReading saved = TarotRegistry.database.getSavedSpread(rowId);
        assertEquals("Should I move?", saved.question);
        assertEquals("Go north.", saved.notes);
        saved.loadCards();
        assertEquals(card.getCardId(), saved.getSpread().getCardAt(0).getCardId());

        shadowOf(single).receiveResult(newIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertTrue(texts(single.getWindow().getDecorView()).contains("Go north."));
        Screens.save(single, "2-notes-shown");

        tap(textView(single.getWindow().getDecorView(), "Edit Journal Entry"));
        Intent editIntent = Screens.nextStarted(single);
        assertEquals(rowId, editIntent.getLongExtra("saved_spread", -1));
        EditSavedSpreadActivity again = Screens.start(editIntent);
        assertEquals("Should I move?", ((EditText) again.findViewById(R.id.question_text)).getText().toString());
        ((EditText) again.findViewById(R.id.notes_text)).setText("Go south.");
        tap(again.findViewById(R.id.save_button));
        assertEquals("Go south.", TarotRegistry.database.getSavedSpread(rowId).notes);
        assertEquals(1, count("saved_spread_card WHERE saved_spread_id=" + rowId));

        EditSavedSpreadActivity remove = Screens.start(editIntent);
        tap(remove.findViewById(R.id.remove_button));
        Dialog confirm = ShadowDialog.getLatestDialog();
        Screens.save(remove, "3-remove");
        tap(confirm.findViewById(AppResources.IdRes.yes_button));
        assertNull(TarotRegistry.database.getSavedSpread(rowId));
        assertEquals(0, count("saved_spread_card WHERE saved_spread_id=" + rowId));
        assertTrue(remove.isFinishing());
    }

    /**
     * A single card reading is open when the launcher icon is tapped again; the splash
     * reopens it on the same card, whose menu opens and whose Back asks before leaving.
     */
    @Test
    public void launcherReopensTheOpenSingleCardReading() {
        skipShuffleAndChoice();
        SingleCardActivity single = openSingleCardFromHome();
        Card card = ((CardFlipperView) single.findViewById(AppResources.IdRes.card_flipper)).getCard();
        Activity splash = Screens.start(new Intent(Intent.ACTION_MAIN).setClass(context, SplashActivity.class));
        SingleCardActivity reopened = Screens.start(Screens.nextStarted(splash));
        assertEquals(card.getCardId(), ((CardFlipperView) reopened.findViewById(AppResources.IdRes.card_flipper)).getCard().getCardId());
        assertNotNull(Screens.overflow(reopened).findItem(8));
        back(reopened);
        assertTrue(ShadowDialog.getLatestDialog() instanceof YesNoDialog);
    }

    /**
     * With Pro on (this test's own call), the reading editor's and the card note editor's
     * button rows lie inside the window, and above the keyboard once it shows (Robolectric's
     * visible frame is the display, so a display 300 px shorter stands for the keyboard).
     */
    @Test
    public void editorButtonsStayInTheWindowWithAndWithoutTheKeyboard() {
        skipShuffleAndChoice();
        setPro(context);
        SingleCardActivity single = openSingleCardFromHome();
        tap(single.findViewById(AppResources.IdRes.reading_notes_button));
        Activity reading = Screens.start(Screens.nextStarted(single));
        tap(single.findViewById(AppResources.IdRes.notes_button));
        Activity notes = Screens.start(Screens.nextStarted(single));
        for (int keyboard : new int[] {0, 300}) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(640 - keyboard);
            for (Activity editor : new Activity[] {reading, notes}) {
                editor.getWindow().getDecorView().requestLayout();
                idle();
                View save = editor.findViewById(R.id.save_button);
                Rect visible = new Rect();
                save.getWindowVisibleDisplayFrame(visible);
                int[] at = new int[2];
                save.getLocationOnScreen(at);
                assertTrue(editor.getLocalClassName() + " save ends at " + (at[1] + save.getHeight()), at[1] + save.getHeight() <= visible.bottom);
            }
        }
    }

    private void skipShuffleAndChoice() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("skipShufflePref", true).putBoolean("skipCardSelectPref", true).commit();
    }

    private SingleCardActivity openSingleCardFromHome() {
        Intent next = Screens.fromHome(context, AppResources.IdRes.single_card_button, SingleCardActivity.class);
        assertEquals(1L, Spread.fromBundle(context, next.getExtras()).id);
        return Screens.start(next);
    }

    private SingleCardActivity openDayCardFromHome() {
        Intent next = Screens.fromHome(context, AppResources.IdRes.day_card_button, SingleCardActivity.class);
        assertEquals(2L, Spread.fromBundle(context, next.getExtras()).id);
        return Screens.start(next);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A finger down and up on the view, as the app's touch listeners expect. */
    private static void tap(View view) {
        Screens.touch(view, 5, 5);
        idle();
    }

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(texts(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    private static View textView(View view, String text) {
        return Screens.find(view, v -> v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    private static List<SavedReading> savedReadings(long spreadId) {
        List<SavedReading> out = new ArrayList<>();
        com.zalverel.data.store.SavedReadingCursor cursor = TarotRegistry.database.getSavedSpreadCursor();
        while (cursor.moveToNext()) {
            if (cursor.getReading().getSpread().id == spreadId) {
                out.add(cursor.getReading());
            }
        }
        cursor.close();
        return out;
    }

    private static int count(String table) {
        Cursor c = TarotRegistry.openReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
