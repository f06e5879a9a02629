package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.idle;
import static com.zalverel.tarotcore.Screens.journalRows;
import static com.zalverel.tarotcore.Screens.overflow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.activity.AnalyseCardsActivity;
import com.zalverel.tarotcore.activity.AppPreferenceActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.dialog.AnalyseDialog;
import com.zalverel.tarotcore.dialog.ImportDialog;
import com.zalverel.tarotcore.view.AnalysisListView;
import com.zalverel.tarotcore.view.DayCardListView;
import com.zalverel.tarotcore.view.EmptyStateView;
import com.zalverel.tarotcore.view.ReportStatsView;
import com.zalverel.tarotcore.view.RuleListView;
import com.zalverel.tarotcore.view.SavedSpreadListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Journal, CSV export and import, analyse: run from Home (or the journal) as a user
 * taps, on readings saved through the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class JournalJobsTest {

    /** The test's own call: Pro on. */
    static Context proContext() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        Screens.setPro(context);
        return context;
    }

    /** A reading as the reading screens save it: a spread dealt from a seed, then addReading. */
    static SavedReading saveReading(Context context, long spreadId, long seed, String title, long timestamp) {
        Spread spread = TarotRegistry.database.getSpread(spreadId);
        spread.drawCards(context, seed);
        SavedReading reading = new SavedReading(spread);
        reading.title = title;
        reading.notes = "notes on " + title + ", with a comma";
        reading.timestamp = timestamp;
        reading.rowId = TarotRegistry.database.addReading(reading);
        return reading;
    }

    /** The day cards of the last days, as the journal saves them on opening (autoDayCardPref). */
    static void dayCardsSince(Context context, int daysAgo) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -daysAgo);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("autoDayCardStartDate", start.getTimeInMillis()).commit();
    }

    /**
     * Waits for worker threads (AsyncTasks) while the main looper runs. Generous: the first
     * import loads and instruments commons-lang3 in the worker, which is slow on a busy machine.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A finger down and up; the app's touch listeners click once the release animation ends. */
    static void tap(View view) {
        Screens.touch(view, 1, 1);
        idle(2000);
    }

    static void pick(Activity activity, int itemId) {
        Screens.pickMenuItem(activity, itemId);
        idle(100);
    }

    /** The next dialog the app shows, skipping its progress dialogs. */
    static Dialog newDialog(Dialog before) {
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest != before && latest.isShowing()
                    && !(latest instanceof com.zalverel.tarotcore.dialog.ProgressDialog);
        });
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static View shown(Activity activity) {
        return ((ViewGroup) activity.findViewById(IdRes.main_layout)).getChildAt(0);
    }

    static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    static File exportFile() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "journal.zalverel");
    }

    /**
     * The journal is Pro only; with Pro on it shows the readings (journalPref 1) and the day
     * cards, reopens a reading and a day card, removes one reading and then all day cards.
     */
    @Test
    public void journalShowsReopensAndRemovesReadingsAndDayCards() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the start itself opened
        }
        home.findViewById(IdRes.journal_button).performClick();
        assertEquals(UpgradeActivity.class.getName(), Screens.nextStarted(home).getComponent().getClassName());

        context = proContext();
        long now = System.currentTimeMillis();
        saveReading(context, 3, 42L, "career", now - 60000);
        SavedReading single = saveReading(context, 1, 43L, "today", now);
        dayCardsSince(context, 2);
        home.findViewById(IdRes.journal_button).performClick();
        Intent next = Screens.nextStarted(home);
        assertEquals(JournalActivity.class.getName(), next.getComponent().getClassName());
        JournalActivity journal = Screens.start(next);
        Screens.save(journal, "readings");

        // readings tab first; the newest reading reopens in its own screen
        SavedSpreadListView readings = (SavedSpreadListView) shown(journal);
        assertEquals(2, readings.getCount());
        assertEquals("today", ((TextView) readings.getChildAt(0).findViewById(IdRes.title_text)).getText().toString());
        readings.performItemClick(readings.getChildAt(0), 0, 0);
        Intent reopen = Screens.nextStarted(journal);
        assertEquals(SingleCardActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(single.rowId, reopen.getLongExtra("saved_spread", -1));
        Menu menu = overflow(journal);
        assertNull("too little history to analyse", menu.findItem(235));
        assertNotNull(menu.findItem(7001));
        assertNotNull(menu.findItem(7002));
        assertNotNull(menu.findItem(10));
        assertNotNull(menu.findItem(11));
        assertNotNull(menu.findItem(5));

        // long press, Remove: the older reading goes
        readings.showContextMenuForChild(readings.getChildAt(1));
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        assertEquals("Remove", ((android.view.MenuItem) items.getAdapter().getItem(1)).getTitle().toString());
        items.performItemClick(items.getChildAt(1), 1, 1);
        idle(100);
        assertEquals(1, readings.getCount());
        assertEquals(1, count(TarotRegistry.database.querySavedSpreads()));

        // day cards tab: one card for each day since the start date, a tap opens the card pager
        tap(journal.findViewById(IdRes.button_day_cards));
        Screens.save(journal, "day-cards");
        DayCardListView days = (DayCardListView) shown(journal);
        assertEquals(3, days.getCount());
        days.performItemClick(days.getChildAt(1), 1, 1);
        Intent pager = Screens.nextStarted(journal);
        assertEquals(CardViewPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertTrue(pager.getBooleanExtra("day_cards", false));
        assertEquals(1, pager.getIntExtra("position", -1));
        pick(journal, 232);
        Intent settings = Screens.nextStarted(journal);
        assertEquals(AppPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("cardoftheday", settings.getStringExtra("preference"));

        // Remove All asks twice, then the empty state shows
        Dialog before = ShadowDialog.getLatestDialog();
        pick(journal, 5);
        Dialog ask = newDialog(before);
        tap(ask.findViewById(IdRes.yes_button));
        Dialog confirm = newDialog(ask);
        tap(confirm.findViewById(IdRes.yes_button));
        assertEquals(0, count(TarotRegistry.database.queryDayCards()));
        assertEquals(1, count(TarotRegistry.database.querySavedSpreads()));
        assertTrue(shown(journal) instanceof EmptyStateView);
        assertNull(overflow(journal).findItem(5));
        Screens.save(journal, "empty");

        // journalPref other than 1 opens on the day cards
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("journalPref", "2").commit();
        JournalActivity again = Screens.start(new Intent(context, JournalActivity.class));
        assertFalse(again.findViewById(IdRes.button_day_cards).isEnabled());
        assertTrue(again.findViewById(IdRes.button_spreads).isEnabled());
    }

    /**
     * With one day card and no readings: the day card opens in the pager on its page, and the
     * empty readings tab's button starts a reading.
     */
    @Test
    public void theOnlyDayCardOpensAndTheEmptyReadingsTabStartsAReading() {
        Context context = proContext();
        dayCardsSince(context, 0);
        JournalActivity journal = Screens.start(Screens.fromHome(context, IdRes.journal_button, JournalActivity.class));
        tap(journal.findViewById(IdRes.button_day_cards));
        DayCardListView days = (DayCardListView) shown(journal);
        assertEquals(1, days.getCount());
        days.performItemClick(days.getChildAt(0), 0, 0);
        CardViewPagerActivity pager = Screens.start(Screens.nextStarted(journal));
        assertEquals(Screens.textOf(days.getChildAt(0), IdRes.title_text), Screens.textOf(pager, IdRes.title_text));

        tap(journal.findViewById(IdRes.button_spreads));
        Screens.findView(shown(journal), Button.class).performClick();
        assertEquals(ThinkActivity.class.getName(), Screens.nextStarted(journal).getComponent().getClassName());
    }

    /**
     * A day card removed from its tab takes its cards along, so a reading saved after it
     * loads only its own cards.
     */
    @Test
    public void aRemovedDayCardLeavesNoCardsToTheNextReading() {
        Context context = proContext();
        dayCardsSince(context, 0);
        JournalActivity journal = Screens.start(Screens.fromHome(context, IdRes.journal_button, JournalActivity.class));
        tap(journal.findViewById(IdRes.button_day_cards));
        DayCardListView days = (DayCardListView) shown(journal);
        days.showContextMenuForChild(days.getChildAt(0));
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = contextMenu.getListView();
        items.performItemClick(items.getChildAt(1), 1, 1);
        Dialog ask = newDialog(contextMenu);
        tap(ask.findViewById(IdRes.yes_button));
        assertEquals(0, count(TarotRegistry.database.queryDayCards()));

        SavedReading next = saveReading(context, 3, 42L, "career", System.currentTimeMillis());
        SavedReading loaded = TarotRegistry.database.getSavedSpread(next.rowId);
        assertTrue(loaded.loadCards());
        assertEquals(next.getSpread().getCards(), loaded.getSpread().getCards());
    }

    /**
     * Export (menu) writes readings, day cards and card notes to Downloads and offers to share
     * the file; after the journal is emptied, Import (menu, Add) gives them all back.
     */
    @Test
    public void exportThenImportIntoAnEmptyJournalGivesTheJournalBack() throws Exception {
        Context context = proContext();
        long now = System.currentTimeMillis();
        saveReading(context, 3, 7L, "love", now - 120000);
        saveReading(context, 1, 8L, "work", now - 60000);
        dayCardsSince(context, 0);
        Card noted = TarotRegistry.cardManager.getCard(5);
        // as the notes editor saves a card note
        TarotRegistry.database.saveCardText(noted.getCardId(), "personal", "my note");
        noted.setExtra("personal", "my note");
        JournalActivity journal = Screens.start(new Intent(context, JournalActivity.class));
        List<String> saved = journalRows();
        assertEquals(3, saved.size());

        Dialog before = ShadowDialog.getLatestDialog();
        pick(journal, 10);
        Dialog exported = newDialog(before);
        assertEquals("Saved journal.zalverel with 2 readings, 1 day cards and 1 card notes.", text(exported, IdRes.notification_text));
        assertTrue(exportFile().exists());
        tap(exported.findViewById(IdRes.yes_button));
        Intent chooser = Screens.nextStarted(journal);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(exportFile()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // an empty journal: no readings, no day cards, no notes
        TarotRegistry.database.deleteAllReadings();
        TarotRegistry.database.deleteAllDayCards();
        TarotRegistry.database.saveCardText(noted.getCardId(), "personal", null);
        noted.setExtra("personal", null);
        journal.refresh();
        assertTrue(journalRows().isEmpty());

        before = ShadowDialog.getLatestDialog();
        pick(journal, 11);
        Dialog choose = newDialog(before);
        assertTrue(choose instanceof ImportDialog);
        tap(choose.findViewById(IdRes.add_button));
        Dialog imported = newDialog(choose);
        assertEquals("You imported 2 readings, 1 day cards, and 1 card notes.", text(imported, IdRes.notification_text));
        assertEquals(saved, journalRows());
        assertEquals("my note", TarotRegistry.cardManager.getCard(5).getExtra("personal"));
        assertEquals(2, ((SavedSpreadListView) shown(journal)).getCount());
        Screens.save(journal, "imported");
    }

    /**
     * Error paths: no export in Downloads is reported; a file that is not a journal is refused
     * and, even with Remove chosen, the journal stays; so does a spreadsheet's file whose first
     * header cell is empty, with a toast; a journal file handed over by VIEW opens the import
     * dialog, and Remove then replaces the journal with the file's.
     */
    @Test
    public void importRefusesWhatIsNotAJournal() throws Exception {
        Context context = proContext();
        saveReading(context, 3, 9L, "kept", System.currentTimeMillis());
        JournalActivity journal = Screens.start(new Intent(context, JournalActivity.class));
        List<String> kept = journalRows();

        assertFalse(exportFile().exists());
        Dialog before = ShadowDialog.getLatestDialog();
        pick(journal, 11);
        Dialog missing = newDialog(before);
        assertTrue(text(missing, IdRes.notification_text).startsWith("Could not find journal file to import."));

        File other = new File(context.getCacheDir(), "contacts.csv");
        write(other, "telephone,name\nAnn,123\n");
        before = ShadowDialog.getLatestDialog();
        ExportImportManager.showImportFileDialog(journal, other);
        Dialog choose = newDialog(before);
        tap(choose.findViewById(IdRes.delete_button));
        Dialog sure = newDialog(choose);
        assertEquals("Delete the readings and day cards in your journal before importing?", text(sure, IdRes.notification_text));
        tap(sure.findViewById(IdRes.yes_button));
        Dialog refused = newDialog(sure);
        assertEquals("Cannot import journal telephone into Tarot", text(refused, IdRes.notification_text));
        assertEquals(kept, journalRows());

        File sheet = new File(context.getCacheDir(), "sheet.csv");
        write(sheet, ",name\nAnn,123\n");
        before = ShadowDialog.getLatestDialog();
        ExportImportManager.importFile(journal, sheet, true);
        tap(newDialog(before).findViewById(IdRes.yes_button));
        waitFor(() -> "Failed to import file - Unknown Error".equals(latestToastText()));
        assertEquals(kept, journalRows());

        // a journal file handed to the journal by VIEW
        File exported = new File(context.getCacheDir(), "journal.zalverel");
        write(exported, "zalverel,500\n3,1000,q,t,n,[[1:1:0]-[2:2:0]-[3:3:0]]\n*** DAY_CARDS ***\n4,\"a note\"\n");
        JournalActivity viewer = Screens.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(exported), context, JournalActivity.class));
        Dialog offered = ShadowDialog.getLatestDialog();
        assertTrue(offered instanceof ImportDialog);
        assertEquals(String.format(context.getString(AppResources.StringIds.import_found_file), "journal.zalverel"),
                text(offered, IdRes.message_text));
        tap(offered.findViewById(IdRes.delete_button));
        Dialog replace = newDialog(offered);
        tap(replace.findViewById(IdRes.yes_button));
        Dialog done = newDialog(replace);
        assertEquals("You imported 1 readings, 0 day cards, and 1 card notes.", text(done, IdRes.notification_text));
        assertEquals(Collections.singletonList("3|1000|q|t|n|[[1:1:0]-[2:2:0]-[3:3:0]]"), journalRows());
        assertEquals("a note", TarotRegistry.cardManager.getCard(4).getExtra("personal"));
        assertFalse(viewer.isFinishing());
    }

    /** The app's toasts carry their own layout with the message in IdRes.text. */
    static String latestToastText() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(IdRes.text)).getText().toString();
    }

    static void write(File file, String content) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(content);
        }
    }

    /**
     * With enough history the journal menu opens Analyse; the editor's filter (reading cards,
     * all time) gives a report of the saved readings, the cards found most, and the common themes;
     * a card of the report opens in the pager, whose Analyse dialog sets the card's analysis.
     */
    @Test
    public void analyseReportsOnTheSavedReadings() {
        Context context = proContext();
        // the start's runtime setup (the splash runs it): how common each theme is in the deck
        TarotAppController.initRuntimeDb(context);
        long now = System.currentTimeMillis();
        // five three-card readings; these seeds deal enough Wands for a common theme (Fire)
        for (int i = 0; i < 5; i++) {
            saveReading(context, 3, 555L + i, "r" + i, now - i * 1000);
        }
        JournalActivity journal = Screens.start(Screens.fromHome(context, IdRes.journal_button, JournalActivity.class));
        pick(journal, 235);
        Intent next = Screens.nextStarted(journal);
        assertEquals(AnalyseCardsActivity.class.getName(), next.getComponent().getClassName());
        AnalyseCardsActivity analyse = Screens.start(next);
        Screens.save(analyse, "editor");

        ((Spinner) analyse.findViewById(IdRes.card_type_spinner)).setSelection(2);
        ((Spinner) analyse.findViewById(IdRes.period_spinner)).setSelection(6);
        tap(analyse.findViewById(IdRes.analyse_button));
        waitFor(() -> shown(analyse) instanceof ReportStatsView);
        Screens.save(analyse, "report");
        SearchFilter filter = TarotAppController.cardManager.getAnalysisParams();
        assertEquals(2, filter.analyzeType);
        assertEquals(15, filter.matchCount);
        assertEquals(5, filter.personalCount);
        assertEquals("15", ((TextView) analyse.findViewById(IdRes.num_cards)).getText().toString());

        tap(analyse.findViewById(IdRes.button_cards));
        waitFor(() -> shown(analyse) instanceof AnalysisListView);
        AnalysisListView cards = (AnalysisListView) shown(analyse);
        Card top = filter.getSortedMatches().get(0).card;
        assertEquals(top.name, ((TextView) cards.getChildAt(0).findViewById(IdRes.title_text)).getText().toString());
        Screens.save(analyse, "cards");

        tap(analyse.findViewById(IdRes.button_themes));
        waitFor(() -> shown(analyse) instanceof RuleListView);
        RuleListView themes = (RuleListView) shown(analyse);
        assertEquals(filter.getResults(analyse).size(), themes.getCount());
        assertTrue(themes.getCount() > 0);
        Screens.save(analyse, "themes");

        tap(analyse.findViewById(IdRes.button_cards));
        waitFor(() -> shown(analyse) instanceof AnalysisListView);
        cards = (AnalysisListView) shown(analyse);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        Intent pagerIntent = Screens.nextStarted(analyse);
        assertEquals(CardViewPagerActivity.class.getName(), pagerIntent.getComponent().getClassName());
        assertTrue(pagerIntent.getBooleanExtra("analysis_params", false));

        CardViewPagerActivity pager = Screens.start(pagerIntent);
        Dialog before = ShadowDialog.getLatestDialog();
        pick(pager, 235);
        Dialog dialog = newDialog(before);
        assertTrue(dialog instanceof AnalyseDialog);
        ((Spinner) dialog.findViewById(IdRes.period_spinner)).setSelection(0);
        tap(dialog.findViewById(IdRes.analyse_button));
        assertFalse(dialog.isShowing());
        SearchFilter today = TarotAppController.cardManager.getAnalysisParams();
        assertEquals(0, today.period);
        waitFor(() -> today.matchCount == 15);
    }

    /**
     * The rules the report rests on: tallyReport keeps to the spread type and period asked for,
     * and counts day cards as cards but not as readings; Analyse needs five readings of history.
     */
    @Test
    public void reportFiltersBySpreadTypeAndPeriod() {
        Context context = proContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autoDayCardPref", false).commit();
        long now = System.currentTimeMillis();
        saveReading(context, 3, 1L, "now", now);
        saveReading(context, 2, 2L, "day card", now - 1000);
        saveReading(context, 3, 3L, "last month", now - 20L * 24 * 3600 * 1000);

        SearchFilter all = new SearchFilter();
        all.period = 6;
        TarotRegistry.database.tallyReport(all);
        assertEquals(7, all.matchCount);
        assertEquals(2, all.personalCount);

        SearchFilter days = new SearchFilter();
        days.period = 6;
        days.analyzeType = 1;
        TarotRegistry.database.tallyReport(days);
        assertEquals(1, days.matchCount);
        assertEquals(0, days.personalCount);

        SearchFilter week = new SearchFilter();
        week.analyzeType = 2;
        TarotRegistry.database.tallyReport(week);
        assertEquals(3, week.matchCount);
        assertEquals(1, week.personalCount);

        SearchFilter yesterday = new SearchFilter();
        yesterday.period = 1;
        TarotRegistry.database.tallyReport(yesterday);
        assertEquals(0, yesterday.matchCount);
        assertTrue(yesterday.getSortedMatches().isEmpty());
        assertTrue(yesterday.getResults(context).isEmpty());

        JournalActivity journal = Screens.start(new Intent(context, JournalActivity.class));
        assertNull(overflow(journal).findItem(235));
        saveReading(context, 1, 4L, "four", now);
        saveReading(context, 1, 5L, "five", now);
        assertFalse(TarotAppController.hasEnoughHistory(journal));
        saveReading(context, 1, 6L, "six", now);
        assertTrue(TarotAppController.hasEnoughHistory(journal));
    }

    /**
     * CardSumResolver, the "sum" picker of a linked slot: the major arcana card numbered as the sum
     * of the listed slots' cards, a sum above 21 reduced to the sum of its digits.
     */
    @Test
    public void linkedSlotTakesTheMajorOfTheSum() {
        proContext();
        Spread spread = TarotRegistry.database.getSpread(3L);
        List<com.zalverel.data.store.SpreadSlot> slots = spread.loadSlots();
        int[] numbers = {19, 18, 17};
        for (int i = 0; i < 3; i++) {
            slots.get(i).setCard(TarotRegistry.cardManager.getCard(numbers[i]));
        }
        com.zalverel.data.store.SpreadSlot linked = new com.zalverel.data.store.SpreadSlot();
        linked.linkSource = "sum";
        linked.icon = slots.get(0).position + ", " + slots.get(1).position + ",  " + slots.get(2).position;
        assertEquals("The Hermit", TarotRegistry.cardManager.pickLinkedCard(slots, linked).name);
        linked.icon = slots.get(0).position + "," + slots.get(2).position;
        assertEquals(9, TarotRegistry.cardManager.pickLinkedCard(slots, linked).getCardId());
        linked.icon = String.valueOf(slots.get(1).position);
        assertEquals(18, TarotRegistry.cardManager.pickLinkedCard(slots, linked).getCardId());
        linked.icon = null;
        assertNull(TarotRegistry.cardManager.pickLinkedCard(slots, linked));
        linked.linkSource = "none";
        assertNull(TarotRegistry.cardManager.pickLinkedCard(slots, linked));
    }
}
