/*
 * Serves as the app's static hub. It holds process-wide flags and shared managers, initializes the
 * data store once, and launches the app's screens, most of them with the same fade transition.
 * initApp must succeed before any method that dereferences cardManager, and it records success by
 * setting packageName, which stops later runs. navigateAfterRestore chooses the next screen from
 * the spread currently held by cardManager. The tutorial-aware openers instead notify
 * primaryActivityListener while tutorialMode is set. Card-count progress is computed off the UI
 * thread by initRuntimeDb, and the rating prompt keeps its state in the calling activity's own
 * preferences.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SavedReadingCursor;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.activity.AppPreferenceActivity;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.CardActionListener;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.CreditsActivity;
import com.zalverel.tarotcore.activity.ZalveRelActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.activity.MoreDecksActivity;
import com.zalverel.tarotcore.activity.NewsletterActivity;
import com.zalverel.tarotcore.activity.ProfileActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.dialog.NotificationDialog;
import com.zalverel.tarotcore.dialog.RateAppDialog;
import com.zalverel.tarotcore.view.ActionHandler;
import com.zalverel.tarotcore.view.LicenseFailureHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TarotAppController {

    /**
     * While true, selectSpreadTutorial, openSavedSpread and openBrowseCards only notify
     * primaryActivityListener instead of navigating.
     */
    public static boolean tutorialMode = false;
    /**
     * Replaced with a new TarotRegistry each time a TarotAppController is constructed.
     */
    public static TarotRegistry dataManager;
    public static ThemeStyler settingsManager;
    /**
     * Assigned in initApp. navigateAfterRestore, selectSingleCard, openSavedSpread and
     * initRuntimeDb dereference it, so they depend on initApp having completed.
     */
    public static SpreadManager cardManager;
    public static Placeholder sessionTracker;

    public static String analyticsTag = "zalverel";

    public static String spreadKey = "spread";
    public static String cardKey = "card";
    public static String cardOfTheDayKey = "card_of_the_day";
    public static String castKey = "cast";
    public static String shareKey = "share";
    public static String appPackageName = "com.zalverel.tarot";
    public static String websiteUrl = "http://studio.example";
    public static String marketSearchUrl = "market://search?q=pub:Example Studio";
    public static String contentAuthority = "content://com.zalverel.tarotcore";
    public static String webPathSuffix = ".web/";
    public static String browsePathSuffix = ".browse/";
    public static String amazonPathSuffix = ".amazon/";
    public static boolean showAds = true;

    public static boolean spreadPreview = false;

    public static int ratingThreshold = 4;

    public static boolean trackOpens = true;
    public static boolean sendDiagnostics = false;
    public static boolean debugMode = false;
    public static boolean betaOptIn = false;
    public static boolean premiumUnlocked = false;

    public static String marketDetailsUrl = "market://details?id=";
    public static boolean showProFeatures = true;
    public static String proLabel = "Pro";
    public static String analyticsId = "zalverel";
    public static byte defaultCardDisplay = 1;
    public static boolean enableSwipe = true;
    public static String prefsName = "galaxytarot";
    public static String databaseName = "galaxytarot";

    public static boolean reverseEnabled = false;
    public static boolean historyEnabled = false;
    public static boolean showTutorial = true;

    public static boolean showRatingPrompt = false;

    public static boolean hasInstagram = false;
    public static boolean enableNotifications = true;
    public static boolean enableSound = false;
    public static boolean enableLocalHistory = false;
    public static boolean autoRotate = true;

    public static boolean dailyCardSeen = false;
    public static boolean showSplash = true;

    public static boolean offlineMode = false;
    public static boolean tabletLayout = true;

    public static boolean showHints = true;
    public static boolean showDeckInfo = true;
    public static boolean showBetaFeatures = true;
    public static boolean allowShare = true;
    public static boolean allowPrint = true;
    public static boolean adsLoaded = false;
    public static boolean compactMode = false;
    public static boolean reduceMotion = true;
    public static boolean showCardBacks = true;

    public static boolean soundsEnabled = true;

    public static boolean trialActive = false;

    public static boolean showWelcome = true;

    public static boolean firstRunDone = false;

    public static boolean debugLogging = false;

    public static boolean forceUpdate = false;


    public static boolean showFooter = true;
    public static boolean showHeader = true;
    public static boolean showDrawer = true;
    /**
     * Gates hasEnoughHistory, which returns false without touching the database while this is
     * false.
     */
    public static boolean historyCheckEnabled = false;
    public static boolean shareEnabled = false;

    public static boolean cacheEnabled = false;
    public static boolean reviewRequested = false;
    public static boolean skipIntro = false;

    public static int initCount = 0;

    public static boolean crashReporting = false;
    public static boolean largeLayout = false;
    public static boolean useSmallCards = false;
    public static boolean showHomeIcons = false;

    /**
     * Shares a reading as a picture: rendered by SpreadManager, written to Pictures and sent with
     * ACTION_SEND, to the Twitter or Instagram app, or by e-mail through the chooser.
     */
    public static class SpreadCardClickHandler {

        /**
         * Targets the app by package name and shows no chooser, so the caller must be sure that
         * app is installed.
         */
        public static void shareToTwitter(Activity activity, Spread reading, SavedReading saved, boolean showKeywords) {
            share(activity, reading, saved, showKeywords, "com.twitter.android");
        }

        /**
         * isInstagramInstalled can be checked before calling this, because the intent is bound to
         * that one package.
         */
        public static void shareToInstagram(Activity activity, Spread reading, SavedReading saved, boolean showKeywords) {
            share(activity, reading, saved, showKeywords, "com.instagram.android");
        }

        /**
         * The null package makes share wrap the intent in a chooser, so the user picks the mail or
         * other receiving app.
         */
        public static void shareByEmail(Activity activity, Spread reading, SavedReading saved, boolean showKeywords) {
            share(activity, reading, saved, showKeywords, null);
        }

        /**
         * Every share overwrites the same tarot_reading.png, so the latest image replaces the
         * previous one. On a write failure it logs the error and returns without starting any
         * activity. The text extra uses the saved reading's question, and falls back to the spread
         * name when saved or its question is null.
         */
        static void share(Activity activity, Spread reading, SavedReading saved, boolean showKeywords, String app) {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(directory, "tarot_reading.png");
            // The directory must exist before the FileOutputStream opens, or the write fails with
            // an exception.
            directory.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The rendered bitmap is written as PNG, where the quality argument of 100 has no
                // lossy effect.
                SpreadManager.renderSpread(activity, reading, false, showKeywords).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                ViewUtils.logError("Tarot", "share", e);
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_SUBJECT, reading.getName());
            send.putExtra(Intent.EXTRA_TEXT, (saved != null && saved.question != null) ? saved.question : reading.getName());
            // The receiving app gets a file URI into the shared Pictures folder rather than the
            // bytes themselves.
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            if (app != null) {
                send.setPackage(app);
            }
            activity.startActivity(app != null ? send : Intent.createChooser(send, "Share with..."));
        }
    }

    /**
     * The fade that screens use when they close.
     */
    public static void applyExitTransition(Activity activity) {
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    /**
     * Static, so showRateDialogIfDue evaluates the prompt at most once per process, and later
     * calls return false.
     */
    private static boolean firstRateCheck = true;

    /**
     * Stays null until initApp finishes, and doubles as its completion marker.
     */
    public static String packageName;

    /**
     * Serves as the home screen: navigateAfterRestore sends users here, and homeActivityMatcher
     * compares against it by exact class, so an instance of a subclass does not match.
     */
    public static Class<? extends HomeActivity> defaultActivityClass = HomeActivity.class;

    /**
     * The default check used by isSpecialActivity. It is true only when the activity's runtime
     * class equals defaultActivityClass.
     */
    public static LicenseFailureHandler homeActivityMatcher = new LicenseFailureHandler() {
        @Override
        public boolean check(Activity activity) {
            return activity.getClass() == defaultActivityClass;
        }
    };

    /**
     * Optional hooks, called when non-null by notifyPrimaryListener and notifySecondaryListener.
     * Their boolean result is discarded there.
     */
    public static LicenseFailureHandler primaryActivityListener;
    public static LicenseFailureHandler secondaryActivityListener;

    public static ScreenHost defaultStateListener = new DefaultTarotActions();

    public static ActionHandler activityPresenter = new LinkHandler();

    public static DialogHandler navigationListener = new TutorialManager();

    /**
     * Opens the card pager at the given position. The deck id is added under schema_option only
     * when deckInfo is non-null, and the reverse flag is always passed.
     */
    public static CardActionListener cardViewLauncher = new CardActionListener() {
        @Override
        public void showCard(Activity activity, DeckInfo deckInfo, int activeCardId, boolean includeReverse) {

            Intent intent = new Intent(activity, CardViewPagerActivity.class);
            if (deckInfo != null) {
                intent.putExtra("schema_option", deckInfo.id);
            }
            intent.putExtra("position", activeCardId);
            intent.putExtra("support_reverse", includeReverse);
            activity.startActivity(intent);
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        }
    };

    /**
     * Only resets dataManager. The rest of the state is static and is filled in by initApp.
     */
    public TarotAppController() {
        dataManager = new TarotRegistry();
    }

    /**
     * Returns false when no matcher is set. Callers use the result to skip finish(), which keeps
     * the home screen alive beneath the screen they open.
     */
    public static boolean isSpecialActivity(Activity activity) {
        if (homeActivityMatcher != null) {
            return homeActivityMatcher.check(activity);
        }

        return false;
    }

    // Initializes the store
    public static synchronized void initApp(Context context) {
        // The synchronized modifier and the packageName check together build the store once. If
        // any step throws, packageName stays null and the next call repeats every step, creating
        // fresh managers.
        if (packageName == null) {
            try {
                // Assigned before TarotRegistry.initialize runs, so the factory is already in
                // place during initialization.
                TarotRegistry.readingFactory = new ThemeOptionFactory();
                // Initialize the store
                TarotRegistry.initialize(context);
                cardManager = new SpreadManager(context);
                settingsManager = new ThemeStyler(context);
                sessionTracker = new Placeholder();

                // Schedule the daily notification if it is enabled
                if (TarotPreferences.isNotificationOrAutoDayCard(context)) {
                    NotificationReceiver.scheduleDailyNotification(context);
                }

                // Set last, so it marks success only after every earlier step returned without
                // throwing.
                packageName = context.getPackageName();
            } catch (Exception e) {
                ViewUtils.logError("Tarot", "init", e);
            }
        }
    }

    /**
     * Does nothing here. TarotApplication.onTerminate calls it.
     */
    public static void startupHook(Context context) {
    }

    /**
     * Starts UpgradeActivity for a result and passes cardStyle as the position extra. The outcome
     * returns to the activity's onActivityResult with the request code below.
     */
    public static void openSpreadPickerForResult(Activity activity, byte cardStyle) {
        Intent intent = new Intent(activity, UpgradeActivity.class);
        intent.putExtra("position", cardStyle);

        activity.startActivityForResult(intent, 478349567);
    }

    public static void openCredits(Activity activity) {
        activity.startActivity(new Intent(activity, CreditsActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void openMoreDecks(Activity activity) {
        activity.startActivity(new Intent(activity, MoreDecksActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void openPartners(Activity activity) {
        // The event is tracked before the page opens, so it is recorded even if no browser handles
        // the intent.
        TarotRegistry.eventTracker.trackEvent(activity, "partners");

        Resources res = activity.getResources();
        String partnersPage = res.getString(AppResources.StringIds.partners_page);
        // The page path comes from a string resource and is appended to the studio site's root.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://studio.example/" + partnersPage)));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void sendFeedbackEmail(Activity activity) {

        // ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps. The recipient and
        // subject come from resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        Resources res = activity.getResources();

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{res.getString(AppResources.StringIds.feedback_email)});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, res.getString(AppResources.StringIds.feedback_subject));
        activity.startActivity(Intent.createChooser(intent, "Send mail..."));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void openNewsletter(Activity activity) {
        activity.startActivity(new Intent(activity, NewsletterActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void openInstagram(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/example.studio")));
    }

    /**
     * Probes for the Facebook app first. If getPackageInfo throws, the catch falls back to opening
     * the web page.
     */
    public static void openFacebookPage(Activity activity) {
        Intent intent;

        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
        }

        activity.startActivity(intent);
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    /**
     * Returns true if either of the two package names is installed. Each missing package throws
     * NameNotFoundException, which is swallowed before the next check.
     */
    public static boolean isFacebookInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            context.getPackageManager().getApplicationInfo("com.facebook.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public static boolean isInstagramInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.instagram.android", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public static void openProfile(Activity activity) {
        activity.startActivity(new Intent(activity, ProfileActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    /**
     * Routes from activity based on the current spread. With no spread it goes home. With a saved
     * state it asks before restarting home with that state. A single-card spread goes to
     * SingleCardActivity, and any other spread goes to BetaSpreadActivity. When the activity
     * already is the target, it closes the reading in place instead of starting itself again.
     */
    public static void navigateAfterRestore(final Activity activity, final Bundle savedInstanceState, boolean tryOpenSpread) {
        Spread existing = TarotAppController.cardManager.getCurrentSpread();

        if (existing == null) {
            // Go Home!
            if (activity.getClass() != defaultActivityClass) {
                Intent intent = new Intent(activity, defaultActivityClass);
                if (savedInstanceState != null) {
                    // A saved state is forwarded whole as extras for the home screen to use.
                    // CLEAR_TOP is added only when there is no state and tryOpenSpread is set.
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.putExtras(savedInstanceState);
                } else if (tryOpenSpread) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                activity.startActivity(intent);
                activity.finish();
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        } else if (savedInstanceState != null) {
            // Ask first, then restart the home screen with the saved state
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The dialog is posted through runOnUiThread, so this method may be called
                    // from any thread. The first runnable runs on confirm and restarts home in a
                    // new task with the saved state. The second runs on decline and only finishes
                    // the activity.
                    SpreadManager.confirmFacebookLeave(activity, new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(activity, defaultActivityClass);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(savedInstanceState);

                            activity.startActivity(intent);
                            activity.finish();
                            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            });

        } else if (existing.isSingleCard()) {
            // Go to single card view
            if (activity.getClass() != SingleCardActivity.class) {

                Intent intent = new Intent(activity, SingleCardActivity.class);
                // CLEAR_TOP reuses an existing SingleCardActivity lower in the stack instead of
                // stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);

                activity.finish();
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            } else {
                ((SingleCardActivity) activity).closeReading(true);
            }
        } else {
            // Go to spreads
            if (activity.getClass() != BetaSpreadActivity.class) {

                Intent intent = new Intent(activity, BetaSpreadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);

                activity.finish();
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            } else {
                ((BetaSpreadActivity) activity).exitReading(true);
            }
        }
    }

    /**
     * Shows the dialog asking the user to enable the daily notification, once, unless forced.
     *
     * @param activity The activity to use when spawning the dialog
     * @param override Flag to show the prompt even if it was already shown
     */
    public static void showNotificationPrompt(final Activity activity, boolean override) {
        final SharedPreferences savedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean showNotificationDialog = savedPrefs.getBoolean("showNotificationDialog", true);

        if (override || showNotificationDialog) {
            // The flag is cleared before notifications are checked, so the prompt counts as used
            // even when notifications are already on and no dialog appears.
            savedPrefs.edit().putBoolean("showNotificationDialog", false).commit();

            if (!TarotPreferences.isNotification(activity)) {
                NotificationDialog dialog = new NotificationDialog(activity);
                dialog.show();
            }
        }
    }

    /**
     * Used to open the Android preferences screen
     *
     * @param context the context to use when building the intent and launching the preference screen
     * @param hash    the preference to pass to the preference screen
     */
    public static void openPreference(Context context, String hash) {
        Intent intent = new Intent(context, AppPreferenceActivity.class);
        // The preference screen receives the key under the preference extra.
        intent.putExtra("preference", hash);
        context.startActivity(intent);
    }

    public static void selectSingleCard(BaseActivity activity) {
        try {
            // Reads the spread with id 1 from the database and uses it as the single-card spread.
            Spread singleCardSpread = TarotRegistry.database.getSpread(1L);

            // Ensure that the preloaded arguments are applied
            if (singleCardSpread.reverseArg == null) {
                // A null argument means unset, so only unset arguments take the user's current
                // preference. Values already on the spread are kept. The next two blocks follow
                // the same rule.
                singleCardSpread.reverseArg = CardPrefs.isReverseCards(activity);
            }

            if (singleCardSpread.majorsArg == null) {
                singleCardSpread.majorsArg = CardPrefs.isMajorsOnly(activity);
            }

            if (singleCardSpread.blankArg == null) {
                singleCardSpread.blankArg = CardPrefs.isBlankCard(activity);
            }

            // open the card
            cardManager.openSpread(activity, singleCardSpread);

            // Any other screen finishes so the reading replaces it. The home screen stays on the
            // stack.
            if (!isSpecialActivity(activity)) {
                activity.finish();
            }

            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        } catch (Exception e) {
            // Any exception is only logged, and the user stays on the current screen.
            ViewUtils.logError("Tarot", "selectSingleCard", e);
        }
    }

    /**
     * Returns true as soon as either running count passes its limit. For example, the fifth
     * reading that is not a double spread makes tinyCount 5, which is more than 4. The two counts
     * are kept apart, so 10 double and 4 other readings still give false.
     */
    public static boolean hasEnoughHistory(Activity activity) {

        // check to see if there are enough readings
        if (historyCheckEnabled) {
            // Only device type 1 is checked. Every other type returns false.
            if (ViewUtils.getDeviceType(activity) == 1) {

                SavedReadingCursor cursor = TarotRegistry.database.getSavedSpreadCursor();
                int sizeCount = 0;
                int tinyCount = 0;
                try {
                    while (cursor.moveToNext()) {
                        if (cursor.getReading().isDoubleSpread()) {
                            ++sizeCount;
                        } else {
                            ++tinyCount;
                        }

                        if (sizeCount > 10 || tinyCount > 4) {
                            return true;
                        }
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when the loop
                    // returns early.
                    cursor.close();
                }
            }
        }

        return false;
    }

    public static void notifyPrimaryListener(Activity activity) {
        if (primaryActivityListener != null) {
            primaryActivityListener.check(activity);
        }
    }

    public static void notifySecondaryListener(Activity activity) {
        if (secondaryActivityListener != null) {
            secondaryActivityListener.check(activity);
        }
    }

    /**
     * The class lock is held only while checking and starting the thread. The thread then waits on
     * that same lock, because initRuntimeDb is static synchronized, which keeps it from
     * overlapping initApp.
     */
    public static void startBackgroundDbInit(final Context context) {

        // Ensures that the data stored locally is current and usable
        synchronized (TarotAppController.class) {
            if (TarotRegistry.initDatabase(context) && TarotRegistry.cardManager.hasCards()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TarotAppController.initRuntimeDb(context);
                    }
                }).start();
            }
        }
    }

    /**
     * Runs only when cards are not loaded yet and reloading them succeeds. Otherwise nothing is
     * started.
     */
    public static void startBackgroundDbInitIfNeeded(final Activity activity) {

        // Ensures that the data stored locally is current and usable
        synchronized (TarotAppController.class) {
            if (!TarotRegistry.areCardsLoaded() && TarotRegistry.reloadCards(activity)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TarotAppController.initRuntimeDb(activity);
                    }
                }).start();
            }
        }
    }

    /**
     * Counts, for each deck id, how many cards list that deck. It then gives each schema option
     * its count out of the total number of cards.
     */
    public static synchronized void initRuntimeDb(Context context) {
        try {
            List<Card> inventory = TarotRegistry.cardManager.getCards();

            // Seed the daily card when the auto day card is on
            if (TarotPreferences.isAutoDayCard(context)) {
                // When the auto day card preference is on, the readings are reset before any
                // counts are taken.
                TarotAppController.cardManager.handler.resetReadings(context);
            }

            // Count the cards of each schema option
            android.support.v4.util.SimpleArrayMap<Long, Integer> cardTotals = new android.support.v4.util.SimpleArrayMap<>();
            Integer currentTotal;

            // Example: if three cards each list deck 7 among their decks, the map holds 7 → 3,
            // because the first sighting stores 1 and each later one adds 1.
            for (Card card : inventory) {
                for (DeckInfo deckInfo : card.getAllCards()) {
                    currentTotal = cardTotals.get(deckInfo.id);

                    // Support initializing a new value then incrementing over it
                    currentTotal = (currentTotal == null) ? 1 : currentTotal + 1;

                    cardTotals.put(deckInfo.id, currentTotal);
                }
            }

            // Serves as the shared denominator for every option's progress.
            int numCards = inventory.size();

            // Apply the totals to each schema option
            for (SchemaOption option : TarotRegistry.getSpreads()) {
                DeckInfo deck = option.getOption();

                // All rules should have a linked active schema - any case with null is bad data!
                if (deck != null) {
                    currentTotal = cardTotals.get(deck.id);

                    if (currentTotal != null) {
                        // Example: a count of 3 with 10 cards gives setProgress(3, 10).
                        option.setProgress(currentTotal, numCards);
                    } else {
                        // An option whose deck no card lists keeps its earlier progress and is
                        // only logged.
                        ViewUtils.log("Tarot", "initRuntimeDB", "no matches, schemaOption=" + deck.title + ", numCards=" + inventory.size() + ", schemaCardTotals=" + cardTotals);
                    }
                } else {
                    ViewUtils.log("Tarot", "dbInit", "No schemaOption set in rule " + option.title);
                }
            }
        } catch (Exception e) {
            // The first exception ends the whole pass, so options after it keep their old
            // progress.
            ViewUtils.logError("Tarot", "dbInit", e);
        }
    }

    public static void openJournal(Activity activity) {
        // Users without pro are sent to UpgradeActivity with card style 4 instead.
        if (CardPrefs.isPro(activity)) {
            activity.startActivity(new Intent(activity, JournalActivity.class));
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        } else {
            TarotAppController.openSpreadPickerForResult(activity, (byte) 4);
        }
    }

    public static void openLearning(Activity activity) {
        activity.startActivity(new Intent(activity, LearningActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void openZalveRel(Activity activity) {
        activity.startActivity(new Intent(activity, ZalveRelActivity.class));
        activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
    }

    public static void selectSpreadTutorial(BaseActivity activity) {
        if (tutorialMode) {
            notifyPrimaryListener(activity);
        } else {
            // Outside tutorial mode the default screen listener takes over. The home-spread
            // tutorial step is then recorded with false.
            defaultStateListener.onScreenStopped(activity);
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);

            TarotPreferences.setTutorialShown(activity, new TutorialStep("tutorial_home_spread"), false);
        }
    }

    public static void openSavedSpread(Activity activity) {
        if (tutorialMode) {
            notifyPrimaryListener(activity);
        } else {
            Spread dailyCard = cardManager.handler.getCurrentReading(activity);
            // Opens the handler's current reading with no saved reading, an id of 0 and false for
            // the final flag.
            cardManager.openSpreadCards(activity, dailyCard, null, 0L, false);
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);

            if (!isSpecialActivity(activity)) {
                activity.finish();
            }
        }
    }

    public static void openBrowseCards(BaseActivity activity) {
        if (tutorialMode) {
            notifyPrimaryListener(activity);
        } else {
            activity.startActivity(new Intent(activity, BrowseCardsActivity.class));
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);

            if (!isSpecialActivity(activity)) {
                activity.finish();
            }
        }
    }

    public static void resetInitDate(Activity activity) {
        // Writing -1 marks the rating prompt as no longer due. showRateDialogIfDue skips it from
        // then on, until resetRatingCounters writes 0 again.
        activity.getPreferences(0).edit().putLong("initDate4", -1).commit();
        activityPresenter.perform(activity);
    }

    /**
     * Returns true only when it shows the rate dialog. The first check of a process stores the
     * start time, and later processes compare elapsed days and the check count against three
     * rules: reminders, repeat showings and the first showing. Any exception resets the date and
     * count to 0.
     */
    public static boolean showRateDialogIfDue(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(0);

        try {
            // Only run through the check once
            if (firstRateCheck) {
                firstRateCheck = false;

                // A value of -1 means the prompt is no longer due
                // A value of 0 is its absence, so it will see itself set up
                long initDate = prefs.getLong("initDate4", 0);

                // This counts the checks over time.
                int rateInitCount = prefs.getInt("initCount4", 0);

                // The count goes up on every first check per process, including the one that first
                // stores the date.
                prefs.edit().putInt("initCount4", ++rateInitCount).commit();

                if (initDate != -1) {
                    if (initDate == 0) {
                        // The first run only records the start time, so the dialog never shows on
                        // the same check that starts the clock.
                        prefs.edit().putLong("initDate4", System.currentTimeMillis()).commit();
                    } else {
                        // A day is 86,400,000 ms, which fits in an int. Integer division drops
                        // partial days, so a gap of 200,000,000 ms counts as 2 days.
                        int daysElapsed = (int) ((System.currentTimeMillis() - initDate) / (1000 * 60 * 60 * 24));
                        boolean showDialog;

                        // Applies only when remind4 was set: more than 4 days and more than 8
                        // checks.
                        if ((prefs.getBoolean("remind4", false) && daysElapsed > 4 && rateInitCount > 8)) {
                            showDialog = true;
                        } else {
                            showDialog = false;
                        }

                        if (!showDialog) {
                            // resetRatingCounters stores 4 here. Each showing after more than 60
                            // days and more than 60 checks lowers it by one, and when it would
                            // reach 0 it becomes -1 instead, so resetRatingCounters will not
                            // refill it to 4.
                            int ratingNumTimes = prefs.getInt("ratingShownNumTimes", 0);

                            if (ratingNumTimes > 0) {
                                if (daysElapsed > 60 && rateInitCount > 60) {
                                    --ratingNumTimes;
                                    if (ratingNumTimes == 0) {
                                        ratingNumTimes = -1;
                                    }
                                    prefs.edit().putInt("ratingShownNumTimes", ratingNumTimes).commit();
                                    showDialog = true;
                                }
                            } else if (daysElapsed > 2 && rateInitCount > 4) {
                                showDialog = true;
                            }
                        }

                        if (showDialog) {
                            // The date is set to -1 before the dialog shows, so the prompt is not
                            // due again until the counters are reset.
                            prefs.edit().putLong("initDate4", -1).commit();
                            RateAppDialog dialog = new RateAppDialog(activity);
                            dialog.show();
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Resetting both values makes the next process start the rating clock over.
            prefs.edit().putLong("initDate4", 0).commit();
            prefs.edit().putInt("initCount4", 0).commit();
            ViewUtils.logError("Tarot", "showRateDialag", e);
        }

        return false;
    }

    /**
     * Restarts the rating clock and the check count. The repeat allowance is set to 4 only when it
     * was never set, so a stored -1 is kept.
     */
    public static void resetRatingCounters(Activity activity) {

        SharedPreferences prefs = activity.getPreferences(0);
        prefs.edit().putLong("initDate4", 0).commit();
        prefs.edit().putInt("initCount4", 0).commit();

        if (prefs.getInt("ratingShownNumTimes", 0) == 0) {
            prefs.edit().putInt("ratingShownNumTimes", 4).commit();
        }
    }
}
