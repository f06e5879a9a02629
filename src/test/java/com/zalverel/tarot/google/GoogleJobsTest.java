/*
 * Robolectric tests of the Google-backed jobs: backing up the journal to Drive and importing it
 * back, the Play services licence screen, Analytics hits and the crash handler the screens
 * install. Each test first runs the data layer's first start through TestState.startFresh. It then
 * drives screens through the Screens helpers, which start intents and wait on the main looper, and
 * checks both what the screens show and what TarotRegistry holds. The Drive tests read and write
 * one journal file under the app's files directory, so within a test a backup has to complete
 * before an import can find it. The private helpers at the end save seeded readings, build Drive
 * intents and read the backup panel's three counters.
 */
package com.zalverel.tarot.google;

import static com.zalverel.tarotcore.Screens.chooseMenuItem;
import static com.zalverel.tarotcore.Screens.journalRows;
import static com.zalverel.tarotcore.Screens.tap;
import static com.zalverel.tarotcore.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.Screens;
import com.zalverel.tarotcore.ActivityCrashHandler;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.activity.ProfileActivity;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Native graphics and one fixed 360 by 640 dp mdpi configuration give every run the same layout
 * sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class GoogleJobsTest {

    /**
     * The Robolectric application, shared by every TarotRegistry call and helper in the class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The journal menu's Drive backup writes readings, day cards and card notes to the Drive
     * stand-in; after the journal is emptied, the import from the same menu gives them back.
     */
    @Test
    public void driveBackupThenImportGivesTheJournalBack() {
        TestState.startFresh(context);
        // commit, unlike apply, writes synchronously, so the flag is stored before the journal
        // screen is built below.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProPref", true).commit();
        // Two readings with fixed seeds: spread 3 with seed 42, and spread 2 with seed 7. The
        // first card of the second reading becomes today's day card.
        saveReading(3, 42L, "three cards");
        Card dayCard = saveReading(2, 7L, "day card").getSpread().getCardAt(0);
        Calendar day = Calendar.getInstance();
        // The day card is keyed by year and day of year; the same key reads it back after the
        // import.
        TarotRegistry.database.setCardOfDay(dayCard, day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR));
        Card noted = TarotRegistry.cardManager.getCard(12);
        // The note is written both to the database and to the deck's in-memory Card; both are
        // cleared again before the import, so the final read from cardManager can only pass if the
        // import restored it.
        TarotRegistry.database.saveCardText(12, "personal", "my own note");
        noted.setExtra("personal", "my own note");
        // Snapshot of the journal rows, compared after the import to show that the journal came
        // back unchanged.
        List<String> before = journalRows();

        // Built with an ActivityController rather than Screens.start, so this same journal can be
        // stopped and resumed after the import.
        ActivityController<JournalActivity> screen = Robolectric.buildActivity(JournalActivity.class, new Intent(context, JournalActivity.class)).setup().visible();
        JournalActivity journal = screen.get();
        // Menu item 7001 is the backup entry; chooseMenuItem returns the intent that the choice
        // started.
        Intent backup = chooseMenuItem(journal, 7001);
        assertEquals(GoogleDriveBackupActivity.class.getName(), backup.getComponent().getClassName());
        GoogleDriveBackupActivity backupScreen = Screens.start(backup);
        waitForTitle(backupScreen, "Backup Complete");
        Screens.save(backupScreen, "google-backup");
        // Counters are readings, day cards and card notes, in that order.
        assertStats(backupScreen, "1", "1", "1");
        // The backup left a non-empty journal file in the app's files directory.
        assertTrue(new java.io.File(context.getFilesDir(), "drive-standin/journal.galaxytarot").length() > 0);

        // Empty the journal and the note.
        TarotRegistry.database.deleteAllReadings();
        TarotRegistry.database.deleteAllDayCards();
        TarotRegistry.database.saveCardText(12, "personal", null);
        noted.setExtra("personal", null);
        // The journal is now empty, so a later match with the snapshot can only come from the
        // import.
        assertEquals(0, journalRows().size());

        // Menu item 7002 starts the same Drive screen with BACKUP set to false, which is the
        // import mode that driveIntent(false) also builds.
        Intent restore = chooseMenuItem(journal, 7002);
        assertEquals(false, restore.getBooleanExtra("BACKUP", true));
        GoogleDriveBackupActivity importScreen = Screens.start(restore);
        waitForTitle(importScreen, "Found Backup to Import");
        assertStats(importScreen, "1", "1", "1");
        // Overwrite asks for confirmation first; the yes button of the newest dialog lets the
        // import run.
        tap(importScreen.overwriteButton);
        tap(ShadowDialog.getLatestDialog().findViewById(IdRes.yes_button));
        waitForTitle(importScreen, "Import Complete");
        Screens.save(importScreen, "google-import");
        assertStats(importScreen, "1", "1", "1");
        assertEquals(before, journalRows());
        assertEquals(dayCard.getCardId(), TarotRegistry.database.getCardOfDay(day.get(Calendar.YEAR), day.get(Calendar.DAY_OF_YEAR)).getCardId());
        assertEquals("my own note", TarotRegistry.cardManager.getCard(12).getExtra("personal"));

        // back in the journal, the reading shown is the restored one
        screen.pause().stop().restart().start().resume();
        ListView readings = Screens.findView(journal.findViewById(IdRes.main_layout), ListView.class);
        readings.performItemClick(readings.getChildAt(0), 0, 0);
        // After the journal has been stopped and resumed, as on a return from the import screen,
        // tapping its first row starts a screen whose saved_spread extra is the reading id. The id
        // is -1 if the extra is missing.
        long opened = Screens.nextStarted(journal).getLongExtra("saved_spread", -1);
        // The restored first row is the spread 3 reading.
        assertEquals(3L, TarotRegistry.database.getSavedSpread(opened).getSpread().id);
    }

    /**
     * Rules: import with no backup says so; a second backup shows the existing one and
     * overwrites it on confirm; combining skips readings already on the device and warns when
     * the device holds more; a failed connection without a resolution shows the error dialog.
     */
    @Test
    public void driveBackupRulesAndErrors() {
        TestState.startFresh(context);
        GoogleDriveBackupActivity noFile = Screens.start(driveIntent(false));
        // waitFor only polls; the assert that follows gives a clear message if the text never
        // appeared.
        waitFor(() -> "No backup file exists.".equals(noFile.progressText.getText().toString()));
        assertEquals("No backup file exists.", noFile.progressText.getText().toString());
        assertEquals(View.INVISIBLE, noFile.backupStatsView.getVisibility());

        saveReading(3, 1L, "first");
        // First backup, holding one reading.
        waitForTitle(Screens.start(driveIntent(true)), "Backup Complete");
        saveReading(1, 2L, "second");
        // A second backup with two readings now on the device finds the first file, which still
        // counts one reading; in backup mode there is no combine choice.
        GoogleDriveBackupActivity again = Screens.start(driveIntent(true));
        waitForTitle(again, "Found Existing Backup");
        assertStats(again, "1", "0", "0");
        assertEquals(View.INVISIBLE, again.combineButton.getVisibility());
        tap(again.overwriteButton);
        tap(ShadowDialog.getLatestDialog().findViewById(IdRes.yes_button));
        waitForTitle(again, "Backup Complete");
        // After the overwrite, the file holds both readings.
        assertStats(again, "2", "0", "0");

        saveReading(1, 3L, "third");
        GoogleDriveBackupActivity combine = Screens.start(driveIntent(false));
        waitForTitle(combine, "Found Backup to Import");
        // The device now has three readings against two in the backup, which brings up the warning
        // checked next.
        assertStats(combine, "2", "0", "0");
        assertTrue(combine.backupStatsView.messageText.getText().toString()
                .contains("You have less saved readings in your backup then currently on your device."));
        tap(combine.combineButton);
        tap(ShadowDialog.getLatestDialog().findViewById(IdRes.yes_button));
        waitForTitle(combine, "Import Complete");
        // Combining brought in nothing new: both backed-up readings were already on the device, so
        // the journal keeps exactly three.
        assertStats(combine, "0", "0", "0");
        assertEquals(3, journalRows().size());

        Dialog before = ShadowDialog.getLatestDialog();
        // A ConnectionResult built from a code alone has no resolution intent, so the screen
        // cannot resolve it and shows an error dialog instead.
        combine.onConnectionFailed(new ConnectionResult(7));
        // Runs what the failure posted to the main looper, which shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog has to be a new one, not the import's earlier confirmation.
        assertNotSame(before, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The about menu's Play services item shows the licence text the stand-in gives. */
    @Test
    public void playServicesCreditsShowTheLicenceText() {
        TestState.startFresh(context);
        Activity about = Screens.start(new Intent(context, ProfileActivity.class));
        // Menu item 236 is the Play services credits entry.
        Intent next = chooseMenuItem(about, 236);
        assertEquals(GooglePlayCreditsActivity.class.getName(), next.getComponent().getClassName());
        GooglePlayCreditsActivity credits = Screens.start(next);
        Screens.save(credits, "google-credits");
        TextView notice = (TextView) credits.creditsLayout.getChildAt(0);
        // The first child of the credits layout holds exactly the licence text from
        // GoogleApiAvailability.
        assertEquals(GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(context), notice.getText().toString());
    }

    /**
     * Opening screens records their screen views and the journal's saves their events in the
     * Analytics stand-in; the crash handler the screens set logs an uncaught exception.
     */
    @Test
    public void screensAreTrackedAndCrashesLogged() {
        TestState.startFresh(context);
        // sentHits keeps growing across the whole run, so only hits after this index belong to
        // this test.
        int first = Tracker.sentHits().size();
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        // Drains the screens that Home's own start opened, so the next nextStarted call returns
        // the about screen started by the click.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the start itself opened
        }
        home.findViewById(IdRes.about_button).performClick();
        Activity about = Screens.start(Screens.nextStarted(home));
        saveReading(1, 5L, "tracked");
        // A copy of this test's hits, so later hits cannot change the list while it is checked.
        List<Map<String, String>> hits = new ArrayList<>(Tracker.sentHits().subList(first, Tracker.sentHits().size()));
        assertTrue(hits.toString(), hasHit(hits, "type", "screenview", "screen", "home"));
        assertTrue(hits.toString(), hasHit(hits, "type", "screenview", "screen", "about"));
        assertTrue(hits.toString(), hasHit(hits, "type", "event", "category", "Database", "action", "Reading", "label", "Save"));

        // The screens started above have replaced the default handler with the app's own.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ActivityCrashHandler);
        // Cleared so that the first log under the tag is the one from this crash.
        ShadowLog.clear();
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crashed"));
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("Tarot").get(0);
        assertEquals(android.util.Log.ERROR, logged.type);
        // The message names the last screen started, the about screen.
        assertEquals("ProfileActivity.uncaughtException", logged.msg);
        assertEquals("crashed", logged.throwable.getMessage());
    }

    /** A crash on a screen goes on, once, to the handler that was set before the app's screens. */
    @Test
    public void aCrashReachesTheSystemHandler() {
        TestState.startFresh(context);
        // The handler in place before this test, restored in the finally block so later tests keep
        // it.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler installed before any screen starts, so the app's handler treats it
        // as the one to pass crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.add(ex));
        try {
            Activity home = Screens.home(context);
            home.findViewById(IdRes.about_button).performClick();
            Screens.start(Screens.nextStarted(home));
            IllegalStateException crash = new IllegalStateException("crashed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The recorder got the crash exactly once, as the same object.
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    /**
     * fields is a flat list of key and value pairs, for example "type", "screenview", "screen",
     * "home". A hit matches only when every pair matches; a missing key gives null, which never
     * equals a value. An odd count throws an ArrayIndexOutOfBoundsException on the last key.
     */
    private static boolean hasHit(List<Map<String, String>> hits, String... fields) {
        for (Map<String, String> hit : hits) {
            boolean all = true;
            for (int i = 0; i < fields.length; i += 2) {
                // &= keeps a single failed pair from being undone by later pairs that match.
                all &= fields[i + 1].equals(hit.get(fields[i]));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private Intent driveIntent(boolean backup) {
        return new Intent(context, GoogleDriveBackupActivity.class).putExtra("BACKUP", backup);
    }

    private static void assertStats(GoogleDriveBackupActivity screen, String readings, String dayCards, String notes) {
        // Counters are compared as shown text, so the expected values are strings.
        assertEquals(readings, screen.backupStatsView.readingsView.getText().toString());
        assertEquals(dayCards, screen.backupStatsView.daycardsView.getText().toString());
        assertEquals(notes, screen.backupStatsView.cardNotesView.getText().toString());
    }

    private SavedReading saveReading(long spreadId, long seed, String title) {
        // The spread comes fresh from the database, and the seed makes the dealt cards the same on
        // every run. The returned reading keeps that spread, so callers can read its cards.
        Spread spread = TarotRegistry.database.getSpread(spreadId);
        spread.drawCards(context, seed);
        SavedReading reading = new SavedReading(spread);
        reading.title = title;
        reading.notes = "notes " + title;
        TarotRegistry.database.addReading(reading);
        return reading;
    }

    /**
     * Waits on the panel's title label, which changes as the Drive job moves through its steps,
     * then asserts on it so a timeout shows the actual title.
     */
    private static void waitForTitle(GoogleDriveBackupActivity activity, String title) {
        TextView label = activity.backupStatsView.titleLabel;
        waitFor(() -> title.equals(label.getText().toString()));
        assertEquals(title, label.getText().toString());
    }
}
