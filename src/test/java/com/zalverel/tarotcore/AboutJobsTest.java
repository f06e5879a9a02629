/*
 * Robolectric tests that reach the about hub from Home and follow each of its pages: learning
 * topics, the artist's bio, credits with their licence dialog, more decks, and the studio links
 * with the newsletter form. They also cover the rate prompt shown when Home is returned to.
 * Screens are opened by tapping rows through tapRow, which returns the intent that was started, so
 * most checks are on intents rather than on started screens. The newsletter tests point the screen
 * at a local HttpServer and count the requests it receives. The rate tests seed Home's
 * preferences, then run Home through a stop and restart.
 */
package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.chooseMenuItem;
import static com.zalverel.tarotcore.Screens.findView;
import static com.zalverel.tarotcore.Screens.setOnline;
import static com.zalverel.tarotcore.Screens.tap;
import static com.zalverel.tarotcore.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalverel.tarot.google.GooglePlayCreditsActivity;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.CreditsActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.activity.MoreDecksActivity;
import com.zalverel.tarotcore.activity.NewsletterActivity;
import com.zalverel.tarotcore.activity.ProfileActivity;
import com.zalverel.tarotcore.activity.ZalveRelActivity;
import com.zalverel.tarotcore.dialog.RateAppDialog;
import com.zalverel.tarotcore.view.ArtistPanel;
import com.zalverel.tarotcore.view.CreditsLayout;
import com.zalverel.tarotcore.view.LearningView;
import com.zalverel.tarotcore.view.MenuList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The about hub and the screens it reaches, and the rate prompt, tapped from Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AboutJobsTest {

    private Context context;
    /**
     * Set only by startServer and stopped after each test, even when the test fails.
     */
    private HttpServer server;

    @Before
    public void fillDatabase() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }
    }

    /** Home's about button opens the hub: its four pages and the two credits of the menu. */
    @Test
    public void aboutHubOpensItsPagesAndCredits() {
        ProfileActivity about = openAbout();
        Screens.save(about, "about-1-hub");
        MenuList list = about.findViewById(android.R.id.list);
        // Four rows, each checked below by the screen its tap starts.
        assertEquals(4, list.getAdapter().getCount());

        assertEquals(ArtistActivity.class.getName(), tapRow(about, list, label(R.string.about_the_artist)).getComponent().getClassName());
        assertEquals(LearningActivity.class.getName(), tapRow(about, list, label(R.string.using_the_tarot)).getComponent().getClassName());
        assertEquals(MoreDecksActivity.class.getName(), tapRow(about, list, label(R.string.gt_more_apps)).getComponent().getClassName());
        assertEquals(ZalveRelActivity.class.getName(), tapRow(about, list, label(R.string.gt_galaxy_tone)).getComponent().getClassName());

        // Menu items 234 and 236 are the credits and Play services credits entries.
        assertEquals(CreditsActivity.class.getName(), chooseMenuItem(about, 234).getComponent().getClassName());
        assertEquals(GooglePlayCreditsActivity.class.getName(), chooseMenuItem(about, 236).getComponent().getClassName());
    }

    /** The topic list of "using the tarot"; a topic opens its text. */
    @Test
    public void learningTopicOpensItsText() {
        ProfileActivity about = openAbout();
        LearningActivity topics = Screens.start(tapRow(about, about.findViewById(android.R.id.list), label(R.string.using_the_tarot)));
        Screens.save(topics, "about-2-learn");
        MenuList list = findView(topics.getWindow().getDecorView(), MenuList.class);
        // The topic entries come from the app's state listener, so the row count and labels are
        // checked against the same source the list uses.
        CardSlot[] entries = TarotAppController.defaultStateListener.getMenuEntries(topics);
        assertEquals(entries.length, list.getAdapter().getCount());

        // The position field of an entry is a string resource id, used here as the row's label.
        Intent opened = tapRow(topics, list, context.getString(entries[1].position));
        assertEquals(1, opened.getIntExtra("position", -1));
        LearningActivity topic = Screens.start(opened);
        Screens.save(topic, "about-3-topic");
        LearningView text = findView(topic.getWindow().getDecorView(), LearningView.class);
        assertNotNull(text);
        // Every string linked to the topic has to appear somewhere in the topic's text view.
        for (int id : entries[1].links) {
            assertTrue(hasText(text, context.getString(id)));
        }
    }

    /** About the artist shows the artist's panel with the bio and a link. */
    @Test
    public void artistPageShowsTheBio() {
        ProfileActivity about = openAbout();
        ArtistActivity artist = Screens.start(tapRow(about, about.findViewById(android.R.id.list), label(R.string.about_the_artist)));
        Screens.save(artist, "about-4-artist");
        ArtistPanel panel = findView(artist.getWindow().getDecorView(), ArtistPanel.class);
        assertNotNull(panel);
        assertTrue(hasText(panel, context.getString(com.zalverel.tarot.R.string.artist_section_1_a)));
    }

    /** The credits screen, and its copyright line opens the licence notice. */
    @Test
    public void creditsShowTheLicence() {
        ProfileActivity about = openAbout();
        CreditsActivity credits = Screens.start(chooseMenuItem(about, 234));
        Screens.save(credits, "about-5-credits");
        ScrollView scroll = credits.findViewById(R.id.scroll_view);
        CreditsLayout layout = (CreditsLayout) scroll.getChildAt(0);
        assertTrue(hasText(layout, "Sources & Credits"));

        TextView copyright = findTextContaining(layout, "\u00a9");
        Spanned line = (Spanned) copyright.getText();
        // Its first clickable span is invoked directly, as a tap on the link would; the idle step
        // after it lets the licence dialog show.
        line.getSpans(0, line.length(), ClickableSpan.class)[0].onClick(copyright);
        idle();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(licence).getMessage().toString().contains("protected by copyright"));
    }

    /** More decks lists the promos; a tap opens the deck in the store. */
    @Test
    public void moreDecksOpenTheStore() {
        ProfileActivity about = openAbout();
        MoreDecksActivity decks = Screens.start(tapRow(about, about.findViewById(android.R.id.list), label(R.string.gt_more_apps)));
        Screens.save(decks, "about-6-decks");
        ListView list = decks.findViewById(android.R.id.list);
        List<AppPromo> promos = TarotAppController.defaultStateListener.getSections(decks);
        // One row per promo section.
        assertEquals(promos.size(), list.getAdapter().getCount());

        TextView title = list.getChildAt(0).findViewById(R.id.deck_title);
        assertEquals(promos.get(0).name, title.getText().toString());
        tap(title);
        Intent store = Screens.nextStarted(decks);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent opens the market details of the first promo's package.
        assertTrue(store.getDataString().startsWith("market://details?id=" + promos.get(0).packageName));
    }

    /** The studio page's items each start their intent or screen. */
    @Test
    public void studioPageStartsEachLink() {
        ProfileActivity about = openAbout();
        ZalveRelActivity studio = Screens.start(tapRow(about, about.findViewById(android.R.id.list), label(R.string.gt_galaxy_tone)));
        Screens.save(studio, "about-7-studio");
        MenuList list = studio.findViewById(android.R.id.list);

        Intent rate = tapRow(studio, list, label(R.string.gt_rate_this_app));
        // Rating opens the store page of this app's own package.
        assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());

        Intent feedback = tapRow(studio, list, label(R.string.gt_send_feedback));
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        // Feedback is a chooser that wraps a mail intent addressed to the app's feedback address.
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(context.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(NewsletterActivity.class.getName(), tapRow(studio, list, label(R.string.gt_newsletter_signup)).getComponent().getClassName());
        assertEquals("https://www.facebook.com/ExampleStudio", tapRow(studio, list, label(R.string.gt_facebook)).getDataString());
        assertEquals("http://instagram.com/example.studio", tapRow(studio, list, label(R.string.gt_instagram)).getDataString());

        // The banner is not a list row, so it is clicked directly and its started intent is read.
        studio.findViewById(R.id.bannerImage).performClick();
        assertEquals("http://deckstudio.example", Screens.nextStarted(studio).getDataString());
    }

    /**
     * Offline message, refresh, then the form; the typed address reaches the subscribe
     * server and its answer shows the confirmation.
     */
    @Test
    public void newsletterPostsTheAddress() throws Exception {
        // The local server answers every post with 200 and records the method and body of each
        // request.
        List<String> received = startServer(200);
        setOnline(false);
        ZalveRelActivity studio = openStudio();
        NewsletterActivity newsletter = Screens.start(tapRow(studio, studio.findViewById(android.R.id.list), label(R.string.gt_newsletter_signup)));
        // The screen's private subscribeUrl is pointed at the local server through reflection; the
        // port is the one the system picked.
        setField(newsletter, "subscribeUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/subscribe");
        Screens.save(newsletter, "about-8-offline");
        TextView headline = newsletter.findViewById(R.id.text_body1);
        assertEquals("We do not detect an internet connection!", headline.getText().toString());
        EditText email = newsletter.findViewById(R.id.email_edit);
        // While offline, the form stays hidden.
        assertEquals(View.INVISIBLE, email.getVisibility());

        setOnline(true);
        // Once online, the first tap on signup shows the form instead of sending.
        tap(newsletter.findViewById(R.id.signup_button));
        assertEquals(View.VISIBLE, email.getVisibility());
        Screens.save(newsletter, "about-9-form");

        email.setText("reader@example.com");
        tap(newsletter.findViewById(R.id.signup_button));
        waitFor(() -> headline.getText().toString().startsWith("Almost finished"));
        assertEquals(1, received.size());
        // The body carries the address form-encoded, with the @ sign encoded as %40.
        assertTrue(received.get(0), received.get(0).contains("reader%40example.com"));
        Screens.save(newsletter, "about-10-confirm");
    }

    /** Rules: empty and malformed addresses are refused; a failed answer shows the error. */
    @Test
    public void newsletterRefusesBadAddressesAndShowsServerErrors() throws Exception {
        // The server answers with 500 this time, to reach the error path.
        List<String> received = startServer(500);
        setOnline(true);
        NewsletterActivity newsletter = Screens.start(new Intent(context, NewsletterActivity.class));
        setField(newsletter, "subscribeUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/subscribe");
        EditText email = newsletter.findViewById(R.id.email_edit);
        View button = newsletter.findViewById(R.id.signup_button);

        email.setText("");
        tap(button);
        assertEquals("Please enter your email to signup.", latestToast());
        email.setText("reader@example");
        tap(button);
        // An address without a dot in its domain is refused.
        assertEquals("Please enter a valid email address to signup.", latestToast());
        email.setText("reader at example.com");
        tap(button);
        // Spaces make an address invalid.
        assertEquals("Please enter a valid email address to signup.", latestToast());
        // Lets any send that might have been posted run before the request count is checked.
        idle();
        assertEquals(0, received.size());

        // Underscore, plus sign and a subdomain are all accepted.
        email.setText("first_last+tarot@mail.example.org");
        tap(button);
        TextView headline = newsletter.findViewById(R.id.text_body1);
        waitFor(() -> headline.getText().toString().startsWith("An Unknown Error"));
        assertEquals(1, received.size());
        // After the error, the form is hidden again.
        assertEquals(View.INVISIBLE, email.getVisibility());
    }

    /** After enough days and starts, Home's return shows the rate prompt; rate opens the store. */
    @Test
    public void ratePromptOpensTheStore() throws Exception {
        // Three days and four starts are enough to bring up the prompt.
        ActivityController<HomeActivity> home = homeWithRateCounters(3, 4);
        RateAppDialog dialog = rateDialog();
        assertNotNull(dialog);
        Screens.save(home.get(), "about-11-rate");
        tap(dialog.findViewById(R.id.rate_button));
        Intent store = Screens.nextStarted(home.get());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());
        // After rating, initDate4 holds -1; the default of 0 makes a missing key fail the check.
        assertEquals(-1L, ratePrefs(home.get()).getLong("initDate4", 0));
        assertFalse(dialog.isShowing());
    }

    /** Rule: not before three days and five starts; feedback mails; later resets the counters. */
    @Test
    public void ratePromptRulesAndChoices() throws Exception {
        // Enough starts but too few days, then enough days but too few starts: neither shows the
        // prompt.
        homeWithRateCounters(2, 10);
        assertNull(rateDialog());
        homeWithRateCounters(10, 3);
        assertNull(rateDialog());

        ActivityController<HomeActivity> home = homeWithRateCounters(3, 4);
        RateAppDialog dialog = rateDialog();
        tap(dialog.findViewById(R.id.email_button));
        assertEquals(Intent.ACTION_CHOOSER, Screens.nextStarted(home.get()).getAction());

        home = homeWithRateCounters(3, 4);
        dialog = rateDialog();
        tap(dialog.findViewById(R.id.no_button));
        SharedPreferences prefs = ratePrefs(home.get());
        // Later resets both counters to 0; the default of -5 shows that the keys were written.
        assertEquals(0L, prefs.getLong("initDate4", -5));
        assertEquals(0, prefs.getInt("initCount4", -5));
        assertEquals(4, prefs.getInt("ratingShownNumTimes", 0));
        assertFalse(dialog.isShowing());
    }

    // ---- helpers ----

    private ProfileActivity openAbout() {
        return Screens.start(Screens.fromHome(context, R.id.about_button, ProfileActivity.class));
    }

    private ZalveRelActivity openStudio() {
        ProfileActivity about = openAbout();
        return Screens.start(tapRow(about, about.findViewById(android.R.id.list), label(R.string.gt_galaxy_tone)));
    }

    /** Home with rate counters set, opened, left and come back to (the prompt is checked on return). */
    private ActivityController<HomeActivity> homeWithRateCounters(int daysAgo, int starts) throws Exception {
        // Forgets earlier dialogs, so rateDialog can only find one shown by this Home.
        ShadowDialog.reset();
        // The static flag is set back to true on every call, since statics carry over between the
        // Home screens that one test builds.
        Field first = TarotAppController.class.getDeclaredField("firstRateCheck");
        first.setAccessible(true);
        first.set(null, true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class));
        // The counters are written before setup, so Home's first start already reads them. The
        // date is daysAgo days plus one more minute in the past; for 3, that is 259200000 + 60000
        // ms before now. Without the extra minute, the time spent in the test could leave the day
        // count just short.
        ratePrefs(home.get()).edit().clear()
                .putLong("initDate4", System.currentTimeMillis() - daysAgo * 86400000L - 60000L)
                .putInt("initCount4", starts).commit();
        home.setup().visible();
        idle();
        // The prompt is checked on return, so Home is stopped and restarted, then the looper runs
        // what that posted.
        home.pause().stop().restart().start().resume();
        idle();
        return home;
    }

    private static RateAppDialog rateDialog() {
        return Screens.shownDialog(RateAppDialog.class);
    }

    private String label(int id) {
        return context.getString(id);
    }

    private static String latestToast() {
        // The toast text is read from the TextView with id text inside the toast's view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static SharedPreferences ratePrefs(Activity activity) {
        // Mode 0 is MODE_PRIVATE: the activity's own private preferences.
        return activity.getPreferences(0);
    }

    private List<String> startServer(int status) throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, read later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/subscribe", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // The list is locked because the server thread adds to it while the test thread
                // reads its size.
                synchronized (received) {
                    received.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return received;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField only searches the runtime class itself, not its superclasses.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Taps the row of a menu list whose title is the label, and returns the screen it started. */
    private static Intent tapRow(Activity activity, ListView list, String label) {
        // Runs pending work first, so the list has created its row views before they are searched.
        idle();
        // Only row views already created are searched, so the row has to be among the visible
        // children. Labels are compared ignoring case. If no row matches, an AssertionError is
        // thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title_text);
            if (title != null && label.equalsIgnoreCase(title.getText().toString())) {
                tap(row);
                return Screens.nextStarted(activity);
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findTextContaining(View root, String part) {
        // hasText treats a null result as no matching text.
        return (TextView) Screens.find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(part));
    }

    private static boolean hasText(View root, String text) {
        return findTextContaining(root, text) != null;
    }
}
