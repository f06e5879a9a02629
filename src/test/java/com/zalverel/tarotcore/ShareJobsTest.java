/*
 * Robolectric tests that drive the sharing and Facebook screens through taps, menu picks and
 * intents, then check what each screen shows or starts. Before each test, TestState.startFresh
 * runs and the network is set online. After each test, the static Facebook profile and access
 * token are cleared. Most sharing paths open a single card from Home with the shuffle and choice
 * steps skipped, pick overflow item 6, and follow the ShareDialog to a send intent whose PNG
 * assertPicture inspects. The Facebook tests set a profile, a token or a GraphRequest object, then
 * follow the intents between Home, the login screen and the reading screens.
 */
package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.idle;
import static com.zalverel.tarotcore.Screens.setOnline;
import static com.zalverel.tarotcore.Screens.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.ZalverelFacebookActivity;
import com.zalverel.tarotcore.dialog.ShareDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Share a reading or a card and Facebook (login screen, shared readings), started from
 * Home as a user taps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ShareJobsTest {

    /**
     * The application context, assigned again before every test.
     */
    private Context context;

    @Before
    public void fillDatabase() {
        // This must be assigned before startFresh, which is passed this context.
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        // Online is the default, so network-gated sharing goes ahead; the path test switches it
        // off and on itself.
        setOnline(true);
    }

    /**
     * Profile and AccessToken hold static current values, so a login set in one test would
     * otherwise carry into the next.
     */
    @After
    public void signOut() {
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * A dealt single card, shared from its menu by e-mail: the share dialog offers the
     * keywords, the picture of the reading is written and sent with ACTION_SEND.
     */
    @Test
    public void sharingASingleCardWritesItsPictureAndSendsIt() throws IOException {
        // The permission is granted before the menu pick, so sharing opens the dialog straight
        // away instead of asking for storage.
        grantStorage();
        SingleCardActivity single = openSingleCardFromHome();
        Intent chooser = chooseMenuItem(single, 6);
        // Picking the share item starts no activity; it only shows the dialog.
        assertNull(chooser);
        ShareDialog dialog = shareDialog();
        assertNotNull(dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.show_keywords).getVisibility());
        Screens.save(single, "share-1-single");

        tap(dialog.findViewById(R.id.email_button));
        // The e-mail button wraps the ACTION_SEND intent inside an ACTION_CHOOSER, so the send is
        // read from EXTRA_INTENT.
        Intent sent = Screens.nextStarted(single);
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertPicture(send);
        assertFalse(dialog.isShowing());
    }

    /**
     * Paths: offline nothing is shared; without the storage permission it is asked for
     * (request 123) and the share goes on once granted; Twitter gets its own send intent; the card
     * pager shares its card; a three-card reading with no sharing app installed goes straight to the e-mail chooser.
     */
    @Test
    public void sharePathsFollowNetworkPermissionAndApps() throws IOException {
        // Storage is deliberately not granted here, so the second pick below has to request it.
        SingleCardActivity single = openSingleCardFromHome();
        setOnline(false);
        chooseMenuItem(single, 6);
        assertEquals(context.getString(R.string.network_unavailable), toastText());
        // While offline, only the toast appears and no ShareDialog is shown.
        assertNull(shareDialog());

        setOnline(true);
        chooseMenuItem(single, 6);
        ShadowActivity.PermissionsRequest asked = shadowOf(single).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(shareDialog());
        // The shadow application is granted the permission before the result callback, so it
        // matches the PERMISSION_GRANTED result passed next.
        grantStorage();
        // The permission result is delivered by hand with the same request code 123; only then
        // does the dialog appear.
        single.onRequestPermissionsResult(123, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShareDialog dialog = shareDialog();
        assertNotNull(dialog);

        dialog.findViewById(R.id.twitter_button).performClick();
        // idle(500) lets the posted work that follows the click run before the started intent is
        // read.
        idle(500);
        Intent tweet = Screens.nextStarted(single);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertPicture(tweet);

        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class));
        // Opens a card from Home through the launcher; the started intent is then launched as the
        // pager screen.
        TarotAppController.cardViewLauncher.showCard(home, null, 7, false);
        BaseActivity pager = Screens.start(Screens.nextStarted(home));
        idle(2000);
        // Forgets the dialogs recorded so far, so the next lookup cannot return the single card
        // screen's dialog.
        ShadowDialog.reset();
        chooseMenuItem(pager, 6);
        dialog = shareDialog();
        assertNotNull(dialog);
        tap(dialog.findViewById(R.id.email_button));
        Intent card = Screens.nextStarted(pager);
        assertPicture(card.getParcelableExtra(Intent.EXTRA_INTENT));

        // The assertions in sharedReadingIdOpensThatReading turn this string into spread 3 with
        // cards 5, 10 and 15, where only the second card, the one followed by ",r", is reversed.
        TarotAppController.cardManager.openSpreadCards(home, Spread.parseSpread("3:5:10,r:15"), null, 0L, false);
        BetaSpreadActivity reading = Screens.start(Screens.nextStarted(home));
        ShadowDialog.reset();
        // No sharing app is installed, so the menu pick itself returns the chooser and no dialog
        // is shown.
        Intent mail = chooseMenuItem(reading, 6);
        assertNull(shareDialog());
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertPicture(mail.getParcelableExtra(Intent.EXTRA_INTENT));
    }

    /**
     * To Facebook, and sharing: with the Facebook app installed and nobody logged in, the
     * Facebook choice opens the login screen with the reading; logging in posts it there (the
     * stand-in ends the post cancelled) and the screen closes.
     */
    @Test
    public void facebookShareWaitsForLoginThenPosts() {
        grantStorage();
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        // Registering com.facebook.katana in the shadow package manager makes the Facebook app
        // look installed, which sends the Facebook choice to the login screen.
        shadowOf(context.getPackageManager()).installPackage(facebookApp);
        SingleCardActivity single = openSingleCardFromHome();
        chooseMenuItem(single, 6);
        ShareDialog dialog = shareDialog();
        tap(dialog.findViewById(R.id.facebook_button));
        Intent login = Screens.nextStarted(single);
        assertEquals(ZalverelFacebookActivity.class.getName(), login.getComponent().getClassName());
        // Spread id 1 is the single card spread opened from Home.
        assertEquals(1L, login.getLongExtra("spread_id", 0));
        assertEquals(TarotAppController.castKey, login.getStringExtra("action"));

        ZalverelFacebookActivity facebook = Screens.start(login);
        // Started with a reading to post, the login screen hides its connection layout; started
        // with no extras, it shows it.
        assertEquals(View.GONE, facebook.findViewById(R.id.connection_layout).getVisibility());
        assertFalse(facebook.isFinishing());
        // Setting a current profile counts as logging in; after idle(500) the screen has posted
        // and is finishing.
        Profile.setCurrentProfile(new Profile("1001", "Ann Reader"));
        idle(500);
        assertTrue(facebook.isFinishing());
    }

    /** The login screen, logged out and then logged in (by this test's own call). */
    @Test
    public void loginScreenShowsLoggedOutAndLoggedIn() {
        ZalverelFacebookActivity facebook = Screens.start(new Intent(context, ZalverelFacebookActivity.class));
        Screens.save(facebook, "share-2-facebook-out");
        TextView greeting = facebook.findViewById(R.id.greeting);
        assertEquals("Log in to Facebook to post your readings.", greeting.getText().toString());
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.connection_layout).getVisibility());
        assertNotNull(facebook.findViewById(R.id.like_view));

        // A click alone completes no login, so the greeting stays logged out until the profile is
        // set below.
        facebook.findViewById(R.id.login_button).performClick();
        assertEquals("Log in to Facebook to post your readings.", greeting.getText().toString());

        Profile.setCurrentProfile(new Profile("1001", "Ann Reader"));
        idle(100);
        // The greeting is formatted from hello_user with the profile's name, here "Ann Reader".
        assertEquals(context.getString(R.string.hello_user, "Ann Reader"), greeting.getText().toString());
        Screens.save(facebook, "share-3-facebook-in");
    }

    /**
     * Home opened with a shared reading's object id sends a logged-out user to the login
     * screen; once logged in, the id is read through GraphRequest and the reading opens with its
     * cards.
     */
    @Test
    public void sharedReadingIdOpensThatReading() throws Exception {
        // Registers the JSON that GraphRequest gives for object id 777; its cardsmap is the same
        // three-card string used in the share test.
        GraphRequest.setObject("777", new JSONObject().put("data", new JSONObject().put("cardsmap", "3:5:10,r:15")));
        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class).putExtra("facebook_object_id", "777"));
        // With no access token, Home forwards the object id to the login screen instead of opening
        // the reading.
        Intent login = Screens.nextStarted(home);
        assertEquals(ZalverelFacebookActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("777", login.getStringExtra("facebook_object_id"));

        ZalverelFacebookActivity facebook = Screens.start(login);
        TextView greeting = facebook.findViewById(R.id.greeting);
        assertEquals("Log in to Facebook to view this shared reading.", greeting.getText().toString());
        // Before anyone logs in, the login screen starts nothing.
        assertNull(shadowOf(facebook).getNextStartedActivity());

        // The token is set before the profile, so the profile change finds a session with which to
        // read the object.
        AccessToken.setCurrentAccessToken(new AccessToken("token"));
        Profile.setCurrentProfile(new Profile("1001", "Ann Reader"));
        Intent opened = Screens.nextStarted(facebook);
        assertEquals(BetaSpreadActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3L, opened.getLongExtra("spread_id", 0));
        assertArrayEquals(new int[]{5, 10, 15}, opened.getIntArrayExtra("spread_cards"));
        // Only the card written with ",r" (10) is reversed, so the flags are false, true, false.
        assertArrayEquals(new boolean[]{false, true, false}, opened.getBooleanArrayExtra("reverse_status"));
        BetaSpreadActivity reading = Screens.start(opened);
        idle(3000);
        Screens.save(reading, "share-4-shared-reading");
    }

    /**
     * Other paths: logged in, Home opens the shared reading itself; an id Facebook does not
     * answer only tells the user; the broadcast receiver logs the app calls.
     */
    @Test
    public void sharedReadingPathsAndAppCallLog() throws Exception {
        // "1:21" is spread 1 with the single card 21, so the reading opens in SingleCardActivity
        // rather than the spread screen.
        GraphRequest.setObject("778", new JSONObject().put("data", new JSONObject().put("cardsmap", "1:21")));
        // With a token present before Home starts, Home reads the object itself and skips the
        // login screen.
        AccessToken.setCurrentAccessToken(new AccessToken("token"));
        HomeActivity home = Screens.start(new Intent(context, HomeActivity.class).putExtra("facebook_object_id", "778"));
        Intent opened = Screens.nextStarted(home);
        assertEquals(SingleCardActivity.class.getName(), opened.getComponent().getClassName());
        assertArrayEquals(new int[]{21}, opened.getIntArrayExtra("spread_cards"));

        // No object was registered for id 404, so the lookup fails, a toast appears and nothing
        // starts.
        home = Screens.start(new Intent(context, HomeActivity.class).putExtra("facebook_object_id", "404"));
        idle(100);
        assertEquals("Unknown Facebook Error", toastText());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Clears earlier log output, so only the two broadcasts below can produce the expected
        // lines.
        ShadowLog.clear();
        // setPackage limits delivery to this app's own receivers; a result without an error extra
        // is logged as succeeded.
        context.sendBroadcast(new Intent("com.facebook.platform.AppCallResultBroadcast").setPackage(context.getPackageName()).putExtra("call_id", "c1"));
        // The "error" extra turns this call's log line into "failed".
        context.sendBroadcast(new Intent("com.facebook.platform.AppCallResultBroadcast").setPackage(context.getPackageName()).putExtra("call_id", "c2").putExtra("error", "x"));
        idle(100);
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HelloFacebook")) {
            log.append(item.msg).append('\n');
        }
        // The joined log is also the assertion message, so a failure prints what was actually
        // logged.
        assertTrue(log.toString(), log.toString().contains("call c1 succeeded"));
        assertTrue(log.toString(), log.toString().contains("call c2 failed"));
    }

    // ---- helpers ----

    private SingleCardActivity openSingleCardFromHome() {
        // commit writes synchronously, so Home reads both skip flags when the button is tapped.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("skipShufflePref", true).putBoolean("skipCardSelectPref", true).commit();
        return Screens.start(Screens.fromHome(context, R.id.single_card_button, SingleCardActivity.class));
    }

    private void grantStorage() {
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The picture the send intent carries: a PNG file of the rendered reading, with a size. */
    private static void assertPicture(Intent send) throws IOException {
        // The stream Uri is read as a file path, so this expects a file Uri on local disk.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        byte[] png = Files.readAllBytes(new File(stream.getPath()).toPath());
        // Each call overwrites the same copy under target/screens.
        new File("target/screens").mkdirs();
        Files.write(new File("target/screens/share-picture.png").toPath(), png);
        // The first four bytes must match the PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // The PNG standard puts the image width and height as big-endian ints at byte 16; for
        // example, bytes 00 00 01 68 read as 360.
        ByteBuffer header = ByteBuffer.wrap(png, 16, 8);
        // The first getInt reads the width and the second reads the height; both must be positive.
        assertTrue(header.getInt() > 0 && header.getInt() > 0);
    }

    private static ShareDialog shareDialog() {
        return Screens.shownDialog(ShareDialog.class);
    }

    private static String toastText() {
        String text = ShadowToast.getTextOfLatestToast();
        // A toast with no text of its own but a custom view is read from that view's R.id.text;
        // the result stays null if there is no toast or no such view.
        if (text == null && ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null) {
            TextView view = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
            text = view == null ? null : view.getText().toString();
        }
        return text;
    }

    /** Opens the screen's overflow menu, picks the item and returns the screen it started, if any. */
    private static Intent chooseMenuItem(BaseActivity activity, int id) {
        Screens.pickMenuItem(activity, id);
        // idle(500) lets work posted by the menu item run before the started activity is read.
        idle(500);
        // getNextStartedActivity removes the intent it returns, so a later nextStarted call sees
        // only newer starts; it returns null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }
}
