package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.idle;
import static com.zalverel.tarotcore.Screens.tap;
import static com.zalverel.tarotcore.Screens.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.billing.util.BillingHelper;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.AppPreferenceActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.activity.SpreadArtistActivity;
import com.zalverel.tarotcore.activity.SpreadDescriptionActivity;
import com.zalverel.tarotcore.activity.SpreadPackageActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.view.SpreadArtistView;
import com.zalverel.tarotcore.view.SpreadListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SpreadCatalogueJobsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    @After
    public void tearDown() {
        BillingHelper.setOwned("package_guest", false);
        BillingHelper.setOwned("spread_two_paths", false);
    }

    /**
     * Home's spreads button opens the catalogue: the favourites, the free package, the header
     * and the locked part of the premium package, and the featured artists. A
     * collapsed group stays collapsed on the next visit; a tap opens the description; once the
     * spread settings of the menu skip it, a tap opens the reading (a locked spread still opens
     * its description).
     */
    @Test
    @Config(qualifiers = "w360dp-h1280dp-mdpi")
    public void spreadsButtonOpensTheCatalogue() {
        TarotRegistry.database.addSpreadFavourite(null, 3, 0);
        SectionSpreadListActivity catalogue = openCatalogue();
        Screens.save(catalogue, "catalogue");
        ExpandableListView list = catalogue.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("My Favorite Spreads", "Spreads", "Premium Spreads", "More Spreads", "Featured Artists"),
                groupTitles(list.getExpandableListAdapter()));
        assertEquals(View.VISIBLE, row(list, "Two Paths").findViewById(AppResources.IdRes.lock_icon).getVisibility());

        // A tap on the "Spreads" header collapses it; the next visit keeps it collapsed.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        assertFalse(list.isGroupExpanded(1));
        catalogue.finish();
        catalogue = Screens.start(new Intent(context, SectionSpreadListActivity.class));
        list = catalogue.findViewById(android.R.id.list);
        assertFalse(list.isGroupExpanded(1));
        assertTrue(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(3));

        tap(row(list, "Three Cards"));
        Intent next = Screens.nextStarted(catalogue);
        assertEquals(SpreadDescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3L, next.getLongExtra("spread", 0));

        // The menu's spread settings; there the description is set to be skipped.
        assertTrue(shadowOf(catalogue).clickMenuItem(232));
        next = Screens.nextStarted(catalogue);
        assertEquals(AppPreferenceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("spread", next.getStringExtra("preference"));
        AppPreferenceActivity settings = Screens.start(next);
        ((CheckBoxPreference) settings.findPreference("skipSpreadDescriptionPref")).setChecked(true);
        settings.finish();

        tap(row(list, "Two Paths"));
        next = Screens.nextStarted(catalogue);
        assertEquals(SpreadDescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(6L, next.getLongExtra("spread", 0));
        tap(row(list, "Three Cards"));
        next = Screens.nextStarted(catalogue);
        assertEquals(ThinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3L, next.getLongExtra("spread_id", 0));
    }

    /**
     * The catalogue's featured artist opens the artist page, its package opens the package
     * page with the package offer and the spreads' prices. Unpaid, a purchase changes nothing;
     * owned, the package is written purchased and its spreads open.
     */
    @Test
    @Config(qualifiers = "w360dp-h1280dp-mdpi")
    public void artistPageLeadsToThePackageAndItsPurchase() {
        SectionSpreadListActivity catalogue = openCatalogue();
        tap(row((ExpandableListView) catalogue.findViewById(android.R.id.list), "Guest Artist"));
        Intent next = Screens.nextStarted(catalogue);
        assertEquals(SpreadArtistActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1L, next.getLongExtra("spread_artist", 0));

        SpreadArtistActivity artist = Screens.start(next);
        Screens.save(artist, "artist");
        ListView packages = artist.findViewById(android.R.id.list);
        assertTrue(packages.getChildAt(0) instanceof SpreadArtistView);
        assertEquals("Guest Artist", textOf(packages.getChildAt(0), AppResources.IdRes.title_text));
        assertEquals("Guest Spreads", textOf(packages.getChildAt(1), AppResources.IdRes.title_text));
        tap(packages.getChildAt(1));
        next = Screens.nextStarted(artist);
        assertEquals(SpreadPackageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2L, next.getLongExtra("spread_package", 0));

        SpreadPackageActivity page = Screens.start(next);
        Screens.save(page, "package");
        ListView spreads = page.findViewById(android.R.id.list);
        View buy = spreads.getChildAt(0).findViewById(AppResources.IdRes.purchase_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Purchase Package $1.99", ((TextView) buy).getText().toString());
        assertEquals("Crossroads", textOf(spreads.getChildAt(1), AppResources.IdRes.title_text));
        assertEquals("$0.99", textOf(spreads.getChildAt(1), AppResources.IdRes.price_text));

        tap(buy);
        assertFalse(TarotRegistry.database.getSpreadPackage(null, 2, false).purchased);
        assertEquals(View.VISIBLE, spreads.getChildAt(0).findViewById(AppResources.IdRes.purchase_button).getVisibility());

        BillingHelper.setOwned("package_guest", true);
        tap(buy);
        assertTrue(TarotRegistry.database.getSpreadPackage(null, 2, false).purchased);
        spreads = page.findViewById(android.R.id.list);
        assertEquals(View.GONE, spreads.getChildAt(0).findViewById(AppResources.IdRes.purchase_button).getVisibility());
        assertEquals(View.GONE, spreads.getChildAt(1).findViewById(AppResources.IdRes.price_text).getVisibility());
        Screens.save(page, "package-owned");

        tap(spreads.getChildAt(1));
        next = Screens.nextStarted(page);
        assertEquals(SpreadDescriptionActivity.class.getName(), next.getComponent().getClassName());
        SpreadDescriptionActivity description = Screens.start(next);
        assertNotNull(description.findViewById(AppResources.IdRes.shuffle_button));
    }

    /**
     * The description of Three Cards shows its text and positions; the favourite goes on and
     * off and survives a restart of the screen; with manual selection on, a card picked in Browse
     * Cards (request 450) is placed in the chosen position; the options and the question go with
     * Start to the reading.
     */
    @Test
    @Config(qualifiers = "w360dp-h1280dp-mdpi")
    public void descriptionSetsUpTheReading() {
        SectionSpreadListActivity catalogue = openCatalogue();
        tap(row((ExpandableListView) catalogue.findViewById(android.R.id.list), "Three Cards"));
        Intent next = Screens.nextStarted(catalogue);
        SpreadDescriptionActivity description = Screens.start(next);
        Screens.save(description, "description");
        assertEquals("Three Cards", textOf(description.findViewById(AppResources.IdRes.title_view), AppResources.IdRes.title_text));
        assertEquals("Think of your question and choose three cards.", textOf(description.getWindow().getDecorView(), AppResources.IdRes.spread_description_text));
        ViewGroup positions = description.findViewById(AppResources.IdRes.spread_layout);
        assertEquals(3, positions.getChildCount());
        tapSlot(positions, 1);
        assertEquals("Present", textOf(description.getWindow().getDecorView(), AppResources.IdRes.position_text));

        // Favourite on, kept over a restart of the screen, then off again.
        description.findViewById(AppResources.IdRes.favorite_button).performClick();
        assertTrue(TarotRegistry.database.isFavorite(null, 3));
        description.finish();
        description = Screens.start(next);
        assertTrue(description.findViewById(AppResources.IdRes.favorite_button).isSelected());
        description.findViewById(AppResources.IdRes.favorite_button).performClick();
        assertFalse(TarotRegistry.database.isFavorite(null, 3));
        description.finish();
        description = Screens.start(next);
        assertFalse(description.findViewById(AppResources.IdRes.favorite_button).isSelected());

        // A card placed by hand in the first position, picked in Browse Cards.
        positions = description.findViewById(AppResources.IdRes.spread_layout);
        tapSlot(positions, 0);
        tap(description.findViewById(AppResources.IdRes.manual_button));
        ShadowActivity.IntentForResult browse = shadowOf(description).getNextStartedActivityForResult();
        assertEquals(BrowseCardsActivity.class.getName(), browse.intent.getComponent().getClassName());
        assertEquals(450, browse.requestCode);
        assertTrue(browse.intent.getBooleanExtra("for_selection", false));
        BrowseCardsActivity cards = Screens.start(browse.intent);
        for (int i = 0; i < 600 && tagged(cards.getWindow().getDecorView(), "ItemTag", new ArrayList<View>()).isEmpty(); i++) {
            idle(100);
            SystemClock.sleep(20);
        }
        Screens.save(cards, "pick-card");
        for (View card : tagged(cards.getWindow().getDecorView(), "ItemTag", new ArrayList<View>())) {
            if (!cards.isFinishing()) {
                tap(card);
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        int cardId = shadowOf(cards).getResultIntent().getIntExtra("card_id", -1);
        shadowOf(description).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(cards).getResultIntent());
        idle(500);
        assertEquals(description.getString(AppResources.StringIds.manual_remove_button),
                textOf(description.getWindow().getDecorView(), AppResources.IdRes.manual_button));

        // Options: reverse and majors only are offered (no blank card in this deck); Start takes
        // them, the question and the placed card to the reading.
        ((CompoundButton) findText(description.getWindow().getDecorView(), description.getString(AppResources.StringIds.checkbox_majors_only))).setChecked(true);
        assertNull(findText(description.getWindow().getDecorView(), description.getString(AppResources.StringIds.checkbox_allow_blank)));
        assertNotNull(findText(description.getWindow().getDecorView(), description.getString(AppResources.StringIds.checkbox_allow_reverse)));
        ((TextView) description.findViewById(AppResources.IdRes.question_text)).setText("  Which way?  ");
        tap(description.findViewById(AppResources.IdRes.shuffle_button));
        next = Screens.nextStarted(description);
        assertEquals(ThinkActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3L, next.getLongExtra("spread_id", 0));
        assertTrue(next.getBooleanExtra("majors_only", false));
        assertEquals("Which way?", next.getStringExtra("question"));
        assertEquals(cardId, next.getIntArrayExtra("spread_cards")[0]);
        assertEquals(-1, next.getIntArrayExtra("spread_cards")[1]);
        assertTrue(description.isFinishing());
    }

    /**
     * A locked spread: its description offers the purchase at the spread's price. Unpaid, the
     * screen stays locked; owned, the spread is written purchased and the screen turns into the
     * set-up screen.
     */
    @Test
    public void lockedSpreadIsBoughtFromItsDescription() {
        Intent intent = new Intent(context, SpreadDescriptionActivity.class).putExtra("spread", 6L);
        SpreadDescriptionActivity description = Screens.start(intent);
        Screens.save(description, "locked");
        TextView buy = description.findViewById(AppResources.IdRes.purchase_button);
        assertEquals("Purchase Spread $0.99", buy.getText().toString());
        assertNull(description.findViewById(AppResources.IdRes.shuffle_button));

        tap(buy);
        assertFalse(TarotRegistry.database.getSpread(6L).isUnlocked());
        assertNull(description.findViewById(AppResources.IdRes.shuffle_button));

        BillingHelper.setOwned("spread_two_paths", true);
        tap(buy);
        assertTrue(TarotRegistry.database.getSpread(6L).isUnlocked());
        assertNotNull(description.findViewById(AppResources.IdRes.shuffle_button));
        assertNull(description.findViewById(AppResources.IdRes.purchase_button));
    }

    /**
     * The catalogue's grouping rules: a spread the store says is owned leaves the locked group
     * when the catalogue opens, and goes back when the store no longer has it; with ads off the locked group is titled "Premium ..." and has no
     * header; a Pro user sees every package whole, with no locked group.
     */
    @Test
    @Config(qualifiers = "w360dp-h1280dp-mdpi")
    public void catalogueGroupsFollowPurchasesAdsAndPro() {
        BillingHelper.setOwned("spread_two_paths", true);
        SectionSpreadListActivity catalogue = Screens.start(new Intent(context, SectionSpreadListActivity.class));
        ExpandableListView list = catalogue.findViewById(android.R.id.list);
        assertTrue(TarotRegistry.database.getSpread(6L).isUnlocked());
        assertEquals(Arrays.asList("Spreads", "More Spreads", "Premium Spreads", "Featured Artists"), groupTitles(list.getExpandableListAdapter()));
        assertEquals(View.GONE, row(list, "Two Paths").findViewById(AppResources.IdRes.lock_icon).getVisibility());
        BillingHelper.setOwned("spread_two_paths", false);
        catalogue.finish();

        TarotAppController.showAds = false;
        try {
            catalogue = Screens.start(new Intent(context, SectionSpreadListActivity.class));
            list = catalogue.findViewById(android.R.id.list);
            assertFalse(TarotRegistry.database.getSpread(6L).isUnlocked());
            assertEquals(Arrays.asList("Spreads", "Premium More Spreads", "Featured Artists"), groupTitles(list.getExpandableListAdapter()));
            catalogue.finish();
        } finally {
            TarotAppController.showAds = true;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProPref", true).commit();
        catalogue = Screens.start(new Intent(context, SectionSpreadListActivity.class));
        list = catalogue.findViewById(android.R.id.list);
        assertEquals(Arrays.asList("Spreads", "More Spreads", "Featured Artists"), groupTitles(list.getExpandableListAdapter()));
        assertEquals(View.VISIBLE, row(list, "Two Paths").findViewById(AppResources.IdRes.lock_icon).getVisibility());
    }

    private SectionSpreadListActivity openCatalogue() {
        return Screens.start(Screens.fromHome(context, AppResources.IdRes.spreads_button, SectionSpreadListActivity.class));
    }

    /** The shown catalogue row of the spread or artist with this title. */
    private static View row(ExpandableListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof SpreadListAdapter.SpreadRowHolder) {
                SpreadListAdapter.SpreadRowHolder holder = (SpreadListAdapter.SpreadRowHolder) tag;
                if ((holder.spread != null && title.equals(holder.spread.title)) || (holder.artist != null && title.equals(holder.artist.name))) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static List<String> groupTitles(ExpandableListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((SpreadListAdapter.SpreadGroup) adapter.getGroup(i)).getTitle());
        }
        return titles;
    }

    /** A tap on the card back of the position at this index. */
    private static void tapSlot(ViewGroup positions, int index) {
        ViewGroup slot = (ViewGroup) positions.getChildAt(index);
        for (int i = 0; i < slot.getChildCount(); i++) {
            View side = slot.getChildAt(i);
            if (side.getVisibility() == View.VISIBLE && side.hasOnClickListeners()) {
                side.performClick();
                idle(600);
                return;
            }
        }
        throw new AssertionError("no card side to tap");
    }

    /** The views under root whose tag is of a class extending the named one. */
    private static List<View> tagged(View root, String tagClass, List<View> found) {
        if (root.getTag() != null && root.getTag().getClass().getSuperclass().getSimpleName().equals(tagClass)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tagged(((ViewGroup) root).getChildAt(i), tagClass, found);
            }
        }
        return found;
    }

    /** The first text view under root showing this text, or null. */
    private static View findText(View root, CharSequence text) {
        return Screens.find(root, view -> view instanceof TextView && text.toString().equals(((TextView) view).getText().toString()));
    }
}
