/*
 * Robolectric tests of the paid paths: the upgrade page reached from Home and from a purchase
 * screen, the theme, association and spread purchase screens, and the inventory queries that run
 * when the theme, card-browsing and spread-list screens open. Each test begins with
 * TestState.startFresh and drives screens through Screens (start, tap, nextStarted, save).
 * Ownership and prices are set by the test itself through BillingHelper's static setters, and
 * results are read back from TarotRegistry.database and from the intents and result codes the
 * shadows record. tearDown undoes every BillingHelper value these tests set, so no test inherits
 * another's purchases.
 */
package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.tap;
import static com.zalverel.tarotcore.Screens.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zalverel.billing.util.BillingHelper;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.PurchaseSchemaActivity;
import com.zalverel.tarotcore.activity.PurchaseThemeActivity;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.activity.SpreadDescriptionActivity;
import com.zalverel.tarotcore.activity.ThemeSettingsActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.view.UpgradeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics lets Screens.save draw real pixels, and the fixed 360x640dp mdpi qualifiers keep
 * layouts and saved pictures the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PurchaseJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // BillingHelper is set through static calls, so ownership and prices could outlive a test;
        // each SKU and price this class sets is cleared here, whether or not the test got that
        // far.
        BillingHelper.setOwned("spread_two_paths", false);
        BillingHelper.setOwned("schema_planets", false);
        BillingHelper.setOwned("theme_midnight", false);
        BillingHelper.setPrice("theme_midnight", null);
    }

    /**
     * Without Pro, Home's journal button opens the upgrade page for code 4; its button opens
     * the store page; coming back without Pro keeps the page, with Pro (the test's own call) the
     * page closes with RESULT_OK for the caller to re-read Pro.
     */
    @Test
    public void proOnlyActionShowsTheUpgradePage() {
        TestState.startFresh(context);
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        // Empties the queue of screens Home's own start opened, so the next read returns only the
        // intent the journal click starts.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the start itself opened
        }
        home.findViewById(IdRes.journal_button).performClick();
        // The click may post its work to the main looper; running the looper first makes the
        // started intent visible.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The exact request code the caller expects; the theme purchase screen's upgrade offer is
        // checked against the same value below.
        assertEquals(478349567, started.requestCode);
        // The code travels as a byte extra, with 0 as the default when it is absent; code 4 picks
        // entry 4 of upgrade_texts, which is checked a few lines down.
        assertEquals(4, started.intent.getByteExtra("position", (byte) 0));

        ActivityController<UpgradeActivity> controller = Robolectric.buildActivity(UpgradeActivity.class, started.intent).setup().visible();
        UpgradeActivity upgrade = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(upgrade, "upgrade-journal");
        // The upgrade content is the first child of the scroll view, so its views are looked up
        // inside that UpgradeView.
        UpgradeView page = (UpgradeView) ((ScrollView) upgrade.findViewById(IdRes.scroll_view)).getChildAt(0);
        assertEquals(context.getResources().getStringArray(R.array.upgrade_texts)[4], textOf(page, IdRes.ad_text));

        tap(page.findViewById(IdRes.ad_button));
        // nextStarted polls the main looper for up to ten seconds, because the store intent may be
        // started only after other work has run.
        Intent store = Screens.nextStarted(upgrade);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + context.getPackageName(), store.getDataString());

        // A focus loss followed by a regain stands in for returning from the store; the page
        // checks Pro at that moment, and without Pro it stays open.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertFalse(upgrade.isFinishing());
        // Writes the same preference Screens.setPro writes, which turns Pro on without any
        // purchase.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProPref", true).commit();
        controller.windowFocusChanged(false).windowFocusChanged(true);
        // The same return now finds Pro, so the page finishes with RESULT_OK and lets its caller
        // re-read Pro.
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
    }

    /**
     * The theme strip's locked theme opens its purchase screen; there, and on the association
     * and spread purchase screens, a purchase ends unpaid and unlocks nothing; once the test's own
     * call owns the item, the purchase writes it unlocked to tarot.db and the screen returns it
     * (the theme screen then applies it; the spread screen shows the reading).
     */
    @Test
    public void purchasesUnlockOnlyOwnedItems() {
        TestState.startFresh(context);
        ThemeSettingsActivity themes = Screens.start(new Intent(context, ThemeSettingsActivity.class));
        ViewGroup strip = themes.findViewById(IdRes.theme_layout);
        // The third child of the strip must carry the theme with id 2, which is the theme this
        // test buys under "theme_midnight".
        assertEquals(2L, ((Theme) strip.getChildAt(2).getTag()).themeId);
        tap(strip.getChildAt(2));
        ShadowActivity.IntentForResult toTheme = shadowOf(themes).getNextStartedActivityForResult();
        assertEquals(PurchaseThemeActivity.class.getName(), toTheme.intent.getComponent().getClassName());
        PurchaseThemeActivity theme = Screens.start(toTheme.intent);
        Screens.save(theme, "purchase-theme");
        buyUnpaidThenOwned(theme, "theme_midnight");
        assertTrue(TarotRegistry.database.getTheme(2).isPurchased());
        // Hands the purchase screen's result intent back to the theme screen as if it were
        // returning; that screen then applies theme 2.
        shadowOf(themes).receiveResult(toTheme.intent, Activity.RESULT_OK, shadowOf(theme).getResultIntent());
        assertEquals(2L, TarotAppController.settingsManager.getTheme().themeId);

        // Takes the first Pro association, which is asserted to be the one sold as
        // "schema_planets".
        Deck locked = TarotRegistry.database.getProSchemas(null, false).get(0);
        assertEquals("schema_planets", locked.name);
        PurchaseSchemaActivity schema = Screens.start(new Intent(context, PurchaseSchemaActivity.class).putExtra("schema", locked.deckId));
        Screens.save(schema, "purchase-schema");
        buyUnpaidThenOwned(schema, "schema_planets");
        assertTrue(TarotRegistry.database.getSchema(locked.deckId).isUnlocked());
        assertEquals(locked.deckId, shadowOf(schema).getResultIntent().getLongExtra("schema", 0));

        SpreadDescriptionActivity spread = Screens.start(new Intent(context, SpreadDescriptionActivity.class).putExtra("spread", 6L));
        Screens.save(spread, "purchase-spread");
        tap(spread.findViewById(IdRes.purchase_button));
        // With the spread not owned, the tap leaves spread 6 locked and shows no shuffle button,
        // so the reading never appears.
        assertFalse(TarotRegistry.database.getSpread(6).isUnlocked());
        assertEquals(null, spread.findViewById(IdRes.shuffle_button));
        BillingHelper.setOwned("spread_two_paths", true);
        tap(spread.findViewById(IdRes.purchase_button));
        assertTrue(TarotRegistry.database.getSpread(6).isUnlocked());
        assertNotNull(spread.findViewById(IdRes.shuffle_button));
    }

    /**
     * Rules: the upgrade offer inside a purchase screen opens the upgrade page for its
     * code; each screen type's inventory query (4 themes, 3 associations, 2 spreads) writes owned
     * items unlocked and leaves the rest locked.
     */
    @Test
    public void upgradeOfferAndInventoryQueries() {
        TestState.startFresh(context);
        // The purchase screen is opened directly for theme 2, and its upgrade offer must lead to
        // upgrade text 2, not the journal's 4.
        PurchaseThemeActivity theme = Screens.start(new Intent(context, PurchaseThemeActivity.class).putExtra("theme", 2L));
        tap(theme.findViewById(IdRes.ad_button));
        ShadowActivity.IntentForResult started = shadowOf(theme).getNextStartedActivityForResult();
        assertEquals(UpgradeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(478349567, started.requestCode);
        UpgradeActivity upgrade = Screens.start(started.intent);
        assertEquals(context.getResources().getStringArray(R.array.upgrade_texts)[2], textOf(upgrade, IdRes.ad_text));

        // the price the store lists for an item not owned is written back
        BillingHelper.setPrice("theme_midnight", "$2.49");
        // Opening the theme screen runs the theme inventory query; the item is still not owned, so
        // only its store price is written back.
        Screens.start(new Intent(context, ThemeSettingsActivity.class));
        assertFalse(TarotRegistry.database.getTheme(2).isPurchased());
        assertEquals("$2.49", TarotRegistry.database.getTheme(2).price);
        BillingHelper.setOwned("theme_midnight", true);
        BillingHelper.setOwned("schema_planets", true);
        BillingHelper.setOwned("spread_two_paths", true);
        // A second open, now that all three SKUs are owned, writes theme 2 as purchased.
        Screens.start(new Intent(context, ThemeSettingsActivity.class));
        assertTrue(TarotRegistry.database.getTheme(2).isPurchased());
        long planets = TarotRegistry.database.getProSchemas(null, false).get(0).deckId;
        // Each screen type runs its own query: the browse screen unlocks the owned association and
        // the spread list unlocks spread 6.
        Screens.start(new Intent(context, BrowseCardsActivity.class));
        assertTrue(TarotRegistry.database.getSchema(planets).isUnlocked());
        Screens.start(new Intent(context, SectionSpreadListActivity.class));
        assertTrue(TarotRegistry.database.getSpread(6).isUnlocked());
        // Only spread 6's SKU is owned, so spread 5 and spread package 2 stay locked.
        assertFalse(TarotRegistry.database.getSpread(5).isUnlocked());
        assertFalse(TarotRegistry.database.getSpreadPackage(null, 2, false).purchased);
    }

    /**
     * The first tap happens while the SKU is not owned, so the purchase ends unpaid and the screen
     * stays open; after the test marks the SKU owned, a second tap on the same button finishes the
     * screen with RESULT_OK. The caller must make sure the SKU starts out not owned, which
     * startFresh and tearDown provide for these tests.
     */
    private static void buyUnpaidThenOwned(Activity screen, String sku) {
        View buy = screen.findViewById(IdRes.purchase_button);
        tap(buy);
        assertFalse(screen.isFinishing());
        BillingHelper.setOwned(sku, true);
        tap(buy);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
