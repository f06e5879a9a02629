/*
 * Robolectric tests of the settings screens and the features those settings drive: reading options
 * carried into Home's readings, the daily card-of-the-day alarm and its notification, the reboot
 * receiver, the notification prompt, and the tutorial hints. Each test starts from
 * TestState.startFresh and reaches screens the way a user would, either through Screens.start and
 * nextStarted or by opening AppPreferenceActivity directly with a "preference" extra. The static
 * helpers handle the repeated steps: a tap that waits out delayed posts, a click on a preference
 * row by key, the walk from Home to settings, and lookups of the current tutorial dialog and the
 * time picker. Alarms, dialogs, toasts and notifications are read from their Robolectric shadows.
 */
package com.zalverel.tarotcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.AppPreferenceActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.ThemeSettingsActivity;
import com.zalverel.tarotcore.dialog.NotificationDialog;
import com.zalverel.tarotcore.dialog.TutorialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Native graphics lets Screens.save produce real pictures, and the fixed screen qualifiers keep
 * the list rows and dialogs laid out the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SettingsJobsTest {

    /** A finger down and up on the view, then the animations and delayed posts run out. */
    static void tap(View view) {
        // The touch lands at (5, 5) inside the view; a full second of main-looper time then lets
        // press animations and delayed posts, such as a dialog closing, finish before the next
        // assertion. This is longer than Screens.tap allows.
        Screens.touch(view, 5, 5);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A tap on the row of the preference with this key in the settings list. */
    static void clickPreference(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // The settings list adapter mixes categories and preferences, so each row is checked as a
        // Preference with a matching key before it is clicked.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A fresh row view is made for the click, so the preference is reached even when
                // its row is not laid out on screen.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A key missing from the list fails the test; this is why absence is checked with
        // findPreference instead, for example when journalPref is hidden for free users.
        throw new AssertionError("no preference " + key);
    }

    /** Home, the settings button, then the gear of the theme screen. */
    static AppPreferenceActivity openSettings(Context context) {
        // The path a user takes: Home's settings button opens the theme screen, and that screen's
        // gear opens AppPreferenceActivity, asserted by class before the screen is started.
        HomeActivity home = Screens.home(context);
        home.findViewById(AppResources.IdRes.settings_button).performClick();
        ThemeSettingsActivity themes = Screens.start(Screens.nextStarted(home));
        tap(themes.findViewById(AppResources.IdRes.gear));
        Intent next = Screens.nextStarted(themes);
        assertEquals(AppPreferenceActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    static TutorialDialog shownTutorial() {
        // Only the most recent dialog is checked, so a tutorial covered by a later dialog counts
        // as not shown; the result is null unless that dialog is a showing TutorialDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof TutorialDialog && dialog.isShowing() ? (TutorialDialog) dialog : null;
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(AppResources.IdRes.tutorial_title)).getText().toString();
    }

    /** Taps the next/ok line of the tutorial dialog. */
    static void next(Dialog dialog) {
        // The first child of button_layout is the next/ok line; on the last hint of a screen,
        // tapping it closes the dialog.
        tap(((ViewGroup) dialog.findViewById(AppResources.IdRes.button_layout)).getChildAt(0));
    }

    @Test
    public void changedSettingsReachTheReading() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        // With the tutorial off, no hint dialog covers the settings or the reading screen during
        // the checks.
        TarotPreferences.setShowTutorial(context, false);

        AppPreferenceActivity settings = openSettings(context);
        assertEquals(context.getString(AppResources.StringIds.app_settings), settings.getTitle().toString());
        // Each click flips a switch setting; the assertions below show that reverse cards and
        // majors only start off after startFresh.
        clickPreference(settings, "reverseCardPref");
        clickPreference(settings, "majorsOnlyPref");
        clickPreference(settings, "skipShufflePref");
        clickPreference(settings, "skipCardSelectPref");
        clickPreference(settings, "cardSizePref");
        ListView sizes = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The size choices are matched by their shown label, and the "5 columns" entry is picked
        // from the list dialog.
        for (int i = 0; i < sizes.getCount(); i++)
            if ("5 columns".equals(sizes.getItemAtPosition(i).toString()))
                sizes.performItemClick(sizes.getChildAt(i), i, i);
        Screens.save(settings, "settings");

        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        home.findViewById(AppResources.IdRes.single_card_button).performClick();
        Intent reading = Screens.nextStarted(home);
        assertEquals(SingleCardActivity.class.getName(), reading.getComponent().getClassName());
        // Home must pass the changed settings to the reading as intent extras.
        assertTrue(reading.getBooleanExtra("supports_reverse", false));
        assertTrue(reading.getBooleanExtra("majors_only", false));
        SingleCardActivity single = Screens.start(reading);
        com.zalverel.tarotcore.view.CardFlipperView flipper = single.findViewById(AppResources.IdRes.card_flipper);
        // With majors only on, the drawn card's id must be below 22, the range of the major cards.
        assertTrue(flipper.getCard().cardId < 22);

        android.widget.GridView grid = (android.widget.GridView) CardJobsTest.shown(CardJobsTest.openBrowseFromHome(context));
        assertEquals(5, grid.getNumColumns());
    }

    @Test
    public void dailyNotificationIsScheduledPostedAndOpensTheDayCard() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        // A fresh install shows two Home hints, and each must be stepped past before the day card
        // button can be used.
        next(shownTutorial());
        next(shownTutorial());
        home.findViewById(AppResources.IdRes.day_card_button).performClick();
        Intent dayCard = Screens.nextStarted(home);
        SingleCardActivity single = Screens.start(dayCard);
        TutorialDialog tutorial = shownTutorial();
        assertNotNull(tutorial);
        next(tutorial);
        // Once the day card's hint is closed, the notification prompt follows it as the latest
        // dialog.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof NotificationDialog);
        tap(prompt.findViewById(AppResources.IdRes.enable_button));
        assertTrue(TarotPreferences.isNotification(context));

        single.findViewById(AppResources.IdRes.overflow_button).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The menu item with id 232 must open the day-card settings, which are identified by the
        // "cardoftheday" extra.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(232));
        Intent daySettings = Screens.nextStarted(single);
        assertEquals("cardoftheday", daySettings.getStringExtra("preference"));
        AppPreferenceActivity settings = Screens.start(daySettings);
        clickPreference(settings, "notificationTimePref");
        android.app.AlertDialog timeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = findPicker(timeDialog.getWindow().getDecorView());
        picker.setHour(8);
        picker.setMinute(30);
        timeDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Picking 8:30 must leave a repeating alarm at that time that fires once a day and targets
        // NotificationReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's request code is expected to match the id under which the notification is
        // posted below.
        assertEquals(2332, shadowOf(alarm.operation).getRequestCode());
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        try {
            // Firing the pending intent by hand plays the role of the alarm going off; idling the
            // looper then lets the receiver post.
            alarm.operation.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2332);
        assertNotNull(notification);
        // The notification text must name card 0 of the current day reading, and tapping the
        // notification must reopen that same card.
        String today = TarotAppController.cardManager.handler.getCurrentReading(context).getCardAt(0).name;
        assertEquals(context.getString(AppResources.StringIds.card_of_the_day), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(today, notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getResources().getIdentifier("icon", "drawable", context.getPackageName()), notification.getSmallIcon().getResId());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SingleCardActivity.class.getName(), open.getComponent().getClassName());
        // The opening intent must carry spread id 2, and the screen it starts must show today's
        // card.
        assertEquals(2L, open.getLongExtra("spread_id", -1));
        SingleCardActivity opened = Screens.start(open);
        com.zalverel.tarotcore.view.CardFlipperView flipper = opened.findViewById(AppResources.IdRes.card_flipper);
        assertEquals(today, flipper.getCard().name);
        Screens.save(opened, "opened");
    }

    // A time picked earlier in this hour is notified tomorrow, not at once.
    @Test
    public void aTimeEarlierInThisHourIsNotifiedTomorrow() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        TarotPreferences.setNotification(context, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        AppPreferenceActivity day = Screens.start(new Intent(context, AppPreferenceActivity.class).putExtra("preference", "cardoftheday"));
        clickPreference(day, "notificationTimePref");
        android.app.AlertDialog timeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = findPicker(timeDialog.getWindow().getDecorView());
        // Minute 0 of the current hour is at or before now, so the alarm must not fire at once and
        // moves to the next day.
        picker.setHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        picker.setMinute(0);
        timeDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // There must be exactly one alarm, which shows the new time replaces the old alarm instead
        // of adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    static TimePicker findPicker(View view) {
        // A depth-first search of the dialog's views for the first TimePicker.
        return Screens.findView(view, TimePicker.class);
    }

    @Test
    public void tutorialsShowOnceAndTheResetBringsThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);

        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        TutorialDialog tutorial = shownTutorial();
        assertNotNull(tutorial);
        Screens.save(home, "home-tutorial");
        // The first visit opens on the single-card hint, and the two taps that follow close it.
        assertEquals(context.getString(AppResources.StringIds.tutorial_home_single_title), title(tutorial));
        next(tutorial);
        next(tutorial);
        assertFalse(tutorial.isShowing());
        home.finish();

        // the second visit gives Home's other hint, the third none
        home = Screens.start(new Intent(context, HomeActivity.class));
        tutorial = shownTutorial();
        assertNotNull(tutorial);
        assertEquals(context.getString(AppResources.StringIds.tutorial_home_spread), ((TextView) tutorial.findViewById(AppResources.IdRes.tutorial_text)).getText().toString());
        next(tutorial);
        home.finish();
        home = Screens.start(new Intent(context, HomeActivity.class));
        // The third visit has no hints left to give, so no tutorial is shown.
        assertEquals(null, shownTutorial());
        home.finish();

        AppPreferenceActivity settings = openSettings(context);
        // The reset clears the record of hints already seen, so the next Home visit starts again
        // from the first hint.
        clickPreference(settings, "resetTutorial");
        home = Screens.start(new Intent(context, HomeActivity.class));
        tutorial = shownTutorial();
        assertNotNull(tutorial);
        assertEquals(context.getString(AppResources.StringIds.tutorial_home_single_title), title(tutorial));
    }

    @Test
    public void settingsScreenFollowsProTheDayCardExtraAndGoesHome() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

        // free: the full screen without the journal (a Pro screen)
        AppPreferenceActivity settings = Screens.start(new Intent(context, AppPreferenceActivity.class));
        assertNotNull(settings.findPreference("reverseCardPref"));
        // For free users the journal setting is left out of the screen entirely, not just
        // disabled.
        assertEquals(null, settings.findPreference("journalPref"));
        // its buttons open the associations and social pages
        clickPreference(settings, "associations");
        assertEquals(com.zalverel.tarotcore.activity.ShowSchemaListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        clickPreference(settings, "socialnetworking");
        assertEquals(com.zalverel.tarotcore.activity.ZalverelFacebookActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // the day-card screen holds only the day-card settings
        AppPreferenceActivity day = Screens.start(new Intent(context, AppPreferenceActivity.class).putExtra("preference", "cardoftheday"));
        assertEquals(context.getString(AppResources.StringIds.day_card_settings), day.getTitle().toString());
        assertNotNull(day.findPreference("notificationTimePref"));
        assertEquals(null, day.findPreference("reverseCardPref"));

        // a time picked there, then the notification switched on: one alarm, at that time
        assertNotNull(alarms.peekNextScheduledAlarm());
        clickPreference(day, "notificationTimePref");
        android.app.AlertDialog timeDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(timeDialog.getWindow().getDecorView()).setHour(6);
        findPicker(timeDialog.getWindow().getDecorView()).setMinute(15);
        timeDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The click turns the notification on; 6:15 is checked as a minute of the day, 6 * 60 + 15
        // = 375, by comparing hour * 60 + minute of the trigger time.
        clickPreference(day, "notificationPref");
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(6 * 60 + 15, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // turning the notification off there takes the daily alarm away, on brings it back
        clickPreference(day, "notificationPref");
        assertFalse(TarotPreferences.isNotification(context));
        // getNextScheduledAlarm removes the alarm it returns, so a null result means no alarm is
        // left.
        assertEquals(null, alarms.getNextScheduledAlarm());
        clickPreference(day, "notificationPref");
        assertTrue(TarotPreferences.isNotification(context));
        assertNotNull(alarms.getNextScheduledAlarm());

        // the action bar's home goes back to Home
        day.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent home = shadowOf(day).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(day.isFinishing());

        // Pro: the Pro file, with the journal setting
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProPref", true).commit();
        // The preference screen decides whether to show the journal setting when it is created, so
        // a new screen is started after Pro is turned on.
        settings = Screens.start(new Intent(context, AppPreferenceActivity.class));
        assertNotNull(settings.findPreference("journalPref"));
    }

    @Test
    public void rebootReceiverAndNotificationPromptRules() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // with both the notification and the automatic day card off, a reboot schedules nothing
        NotificationReceiver.cancelDailyNotification(context);
        TarotPreferences.setAutoDayCard(context, false);
        // Robolectric delivers the broadcast to the receivers the app declares; idling the looper
        // lets their work run.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(null, alarms.getNextScheduledAlarm());
        // with the notification on, it schedules the alarm again
        TarotPreferences.setNotification(context, true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNotNull(alarms.getNextScheduledAlarm());

        // the alarm posts nothing once the notification is turned off
        TarotPreferences.setNotification(context, false);
        // The receiver is called directly, with no alarm involved, to show that it checks the
        // setting again before posting anything.
        new NotificationReceiver().onReceive(context, new Intent(context, NotificationReceiver.class));
        assertEquals(0, shadowOf(notifications).size());

        // the prompt shows once; asked again it stays away
        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        // Clearing the dialog record means getLatestDialog reports only what this prompt call
        // shows.
        ShadowDialog.reset();
        TarotAppController.showNotificationPrompt(home, false);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof NotificationDialog);
        tap(prompt.findViewById(AppResources.IdRes.disable_button));
        assertFalse(prompt.isShowing());
        assertFalse(TarotPreferences.isNotification(context));
        ShadowDialog.reset();
        TarotAppController.showNotificationPrompt(home, false);
        // Once the prompt has been answered, a second call shows no dialog at all.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void skippingTheTutorialStopsEveryHint() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);

        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        TutorialDialog tutorial = shownTutorial();
        // Skipping turns off the tutorial flag as a whole, not just the hint on screen.
        tap(tutorial.findViewById(AppResources.IdRes.skip_tutorial_text));
        assertFalse(tutorial.isShowing());
        assertFalse(TarotPreferences.isShowTutorial(context));
        home.finish();

        // Dialogs from the first visit are cleared, so the check below sees only what the day card
        // shows.
        ShadowDialog.reset();
        home = Screens.start(new Intent(context, HomeActivity.class));
        home.findViewById(AppResources.IdRes.day_card_button).performClick();
        SingleCardActivity day = Screens.start(Screens.nextStarted(home));
        // no tutorial on the day card: the notification prompt comes instead
        assertTrue(ShadowDialog.getLatestDialog() instanceof NotificationDialog);
    }

    @Test
    public void tutorialManagerGivesEachHintOnce() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        // The navigation listener is a static field on TarotAppController; a new TutorialManager
        // is put there so the hints it gives can be counted from a clean start.
        TarotAppController.navigationListener = new TutorialManager();

        for (int visit = 0; visit < 2; visit++) {
            // The toast record is cleared on each visit, so getLatestToast returns only that
            // visit's toast, or null.
            org.robolectric.shadows.ShadowToast.reset();
            HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
            home.findViewById(AppResources.IdRes.single_card_button).performClick();
            Screens.start(Screens.nextStarted(home));
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
            if (visit == 0) {
                // The first visit to the single-card screen shows the shuffle hint toast, read
                // from the toast's own text view; the second visit shows no toast.
                assertEquals("Touch or Shake Deck to Shuffle", ((TextView) toast.getView().findViewById(AppResources.IdRes.text)).getText().toString());
            } else {
                assertEquals(null, toast);
            }
        }
    }
}
