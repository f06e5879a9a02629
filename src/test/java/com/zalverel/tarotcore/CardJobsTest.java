package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.overflow;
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalverel.billing.util.BillingHelper;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.BrowseAssociationsActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.EditCardTextActivity;
import com.zalverel.tarotcore.activity.MoreDecksActivity;
import com.zalverel.tarotcore.activity.PurchaseSchemaActivity;
import com.zalverel.tarotcore.activity.ShowSchemaListActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.activity.WebViewActivity;
import com.zalverel.tarotcore.view.CardGridAdapter;
import com.zalverel.tarotcore.view.CardSectionAdapter;
import com.zalverel.tarotcore.view.SchemaContainerView;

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The card jobs as a user meets them: browse cards, the card pager, associations, personal notes
 * and the in-app web page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class CardJobsTest {

    Context context;

    @Before
    public void fill() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    @After
    public void unpaid() {
        BillingHelper.setOwned("schema_planets", false);
    }

    /** Lets worker threads, posted work and animations finish. */
    static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger down and up on the view, as the app's touch listeners expect. */
    static void tap(View view) {
        Screens.touch(view, 5, 5);
        settle();
    }

    /** A finger drawn from right to left across the view. */
    static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        int w = view.getWidth(), y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 20, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 20 - i * (w - 40) / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, y, 0));
        settle();
    }

    /** The first shown view under root whose text contains the words in any case, or null. */
    static TextView findText(View root, String words) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().toLowerCase().contains(words.toLowerCase()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), words);
                if (found != null)
                    return found;
            }
        return null;
    }

    static <T extends Activity> T open(Intent intent) {
        T activity = Screens.start(intent);
        settle();
        return activity;
    }

    static Activity openBrowseFromHome(Context context) {
        return open(Screens.fromHome(context, AppResources.IdRes.browse_card_button, BrowseCardsActivity.class));
    }

    /** What the browse screen shows in its card area: the grid, the list or the associations. */
    static View shown(Activity browse) {
        ViewGroup container = browse.findViewById(AppResources.IdRes.card_layout);
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }

    /** The cards a grid shows: its enabled cells (spacers, fillers and the header are not). */
    static int cardCount(AdapterView<?> grid) {
        int count = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((ListAdapter) grid.getAdapter()).isEnabled(i))
                count++;
        return count;
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(AppResources.IdRes.title_text)).getText().toString();
    }

    String meaning(int cardId, String type) {
        Cursor c = TarotRegistry.openReadableDatabase().rawQuery("SELECT text FROM meaning WHERE card_id=? AND type=?",
                new String[]{String.valueOf(cardId), type});
        try {
            return c.moveToNext() ? c.getString(0) : "(no row)";
        } finally {
            c.close();
        }
    }

    // Home -> browse: the grid holds the deck; a tap on a card opens the pager on that card.
    @Test
    public void browseFromHomeShowsTheDeckAndOpensTheTappedCard() {
        Activity browse = openBrowseFromHome(context);
        Screens.save(browse, "cards-1-browse-grid");
        AdapterView<?> grid = (AdapterView<?>) shown(browse);
        assertEquals(78, cardCount(grid));

        // Children 0-2 are the spacer row above the three columns, so child 4 is the second card.
        // Its face was loaded on a worker thread in place of the blank placeholder.
        Bitmap face = ((BitmapDrawable) ((ImageView) grid.getChildAt(4)).getDrawable()).getBitmap();
        assertTrue(Color.alpha(face.getPixel(face.getWidth() / 2, face.getHeight() / 2)) > 0);
        tap(grid.getChildAt(4));
        Intent next = Screens.nextStarted(browse);
        assertEquals(CardViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        CardViewPagerActivity pager = open(next);
        assertEquals("I The Magician", title(pager));
        // No analysis or reading notes here, so no buttons for them; the text starts below
        // the title bar.
        assertEquals(View.GONE, pager.findViewById(AppResources.IdRes.analysis_button).getVisibility());
        assertEquals(View.GONE, pager.findViewById(AppResources.IdRes.reading_notes_button).getVisibility());
        tap(pager.findViewById(AppResources.IdRes.text_button));
        View titleBar = pager.findViewById(AppResources.IdRes.title_view);
        int[] titleAt = new int[2], textAt = new int[2];
        titleBar.getLocationInWindow(titleAt);
        pager.findViewById(AppResources.IdRes.viewPager).findViewWithTag(1).findViewById(AppResources.IdRes.overlayView).getLocationInWindow(textAt);
        assertTrue(textAt[1] >= titleAt[1] + titleBar.getHeight());

        overflow(browse).performIdentifierAction(889, 0);
        next = Screens.nextStarted(browse);
        assertEquals(MoreDecksActivity.class.getName(), next.getComponent().getClassName());
    }

    // The pager (opened as a tap in browse opens it) shows the fronts; the text button shows
    // the card's meaning; a swipe goes to the next card; the menu offers share and notes.
    @Test
    public void cardPagerSwipesThroughCardsAndShowsTheirText() {
        CardViewPagerActivity pager = open(new Intent(context, CardViewPagerActivity.class).putExtra("position", 1));
        Screens.save(pager, "cards-2-pager-front");
        ViewPager viewPager = pager.findViewById(AppResources.IdRes.viewPager);
        assertEquals(1, viewPager.getCurrentItem());
        assertNull(findText(viewPager, "You have the tools you need"));

        tap(pager.findViewById(AppResources.IdRes.text_button));
        Screens.save(pager, "cards-3-pager-text");
        assertEquals("I The Magician", title(pager));
        assertNotNull(findText(viewPager, "You have the tools you need"));

        swipeLeft(viewPager);
        Screens.save(pager, "cards-4-pager-swiped");
        assertEquals(2, viewPager.getCurrentItem());
        assertEquals("II The High Priestess", title(pager));
        assertNotNull(findText(viewPager, "Listen to the quiet voice inside"));

        Menu menu = overflow(pager);
        assertEquals("Share", menu.findItem(6).getTitle());
        assertEquals("Add Notes", menu.findItem(14).getTitle());
        // Back leaves the text for the fronts first, then closes the pager.
        pager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(pager.isFinishing());
        assertNull(findText(viewPager, "Listen to the quiet voice inside"));
        pager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(pager.isFinishing());
    }

    // Panels switched before the associations have loaded (associations, text, associations
    // again, as quick taps do) end on the associations panel alone.
    @Test
    public void cardPagerShowsTheAssociationsOnceAfterQuickPanelSwitches() {
        CardViewPagerActivity pager = open(new Intent(context, CardViewPagerActivity.class).putExtra("position", 22));
        pager.setCardState(4);
        pager.setCardState(1);
        pager.setCardState(4);
        settle();
        ViewGroup overlay = pager.findViewById(AppResources.IdRes.viewPager).findViewWithTag(22).findViewById(AppResources.IdRes.overlayView);
        assertEquals(1, overlay.getChildCount());
        assertNotNull(findText(overlay, "Fire"));
    }

    // Rules: browserPref picks grid, sectioned list or associations; cardSizePref the columns;
    // the size buttons stay between 1 and the limit.
    @Test
    public void browsePreferencesPickTheViewAndCardSize() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("browserPref", "2").commit();
        Activity list = openBrowseFromHome(context);
        Screens.save(list, "cards-5-browse-list");
        ListView rows = (ListView) shown(list);
        assertTrue(rows.getAdapter() instanceof CardSectionAdapter);
        assertNotNull(findText(rows, "Major Arcana"));
        assertNotNull(findText(rows, "0. The Fool"));
        assertNotNull(findText(rows, "beginnings, spontaneity, trust, a leap"));
        View magician = findText(rows, "I. The Magician");
        while (magician.getParent() != rows)
            magician = (View) magician.getParent();
        tap(magician);
        Intent next = Screens.nextStarted(list);
        assertEquals(CardViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("browserPref", "3").commit();
        assertTrue(shown(openBrowseFromHome(context)) instanceof SchemaContainerView);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("browserPref", "1").putString("cardSizePref", "1").commit();
        Activity browse = openBrowseFromHome(context);
        GridView grid = (GridView) shown(browse);
        // Card size 1 is the smallest: eight cards across a portrait screen.
        assertEquals(8, grid.getNumColumns());
        View minus = browse.findViewById(AppResources.IdRes.button_minus);
        View plus = browse.findViewById(AppResources.IdRes.button_plus);
        assertFalse(minus.isEnabled());
        tap(minus);
        assertEquals(8, grid.getNumColumns());
        tap(plus);
        assertEquals(5, grid.getNumColumns());
        assertTrue(minus.isEnabled());
    }

    // Selection: a spread's empty slot opens browse for a card (as SpreadDescriptionActivity
    // builds it, request 450); a tap returns its id, a card already in the spread is refused.
    @Test
    public void selectionModeReturnsTheTappedCard() {
        Spread spread = TarotRegistry.database.getSpread(3);
        spread.setCard(1, TarotRegistry.cardManager.getCard(3));
        Bundle extras = new Bundle();
        spread.saveToBundle(extras);
        extras.putBoolean("for_selection", true);
        Activity browse = open(new Intent(context, BrowseCardsActivity.class).putExtras(extras));
        Screens.save(browse, "cards-6-browse-select");
        assertEquals("Choose Card", title(browse));
        AdapterView<?> grid = (AdapterView<?>) shown(browse);
        CardGridAdapter adapter = (CardGridAdapter) grid.getAdapter();

        View taken = null, free = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            int position = grid.getFirstVisiblePosition() + i;
            if (!adapter.isEnabled(position))
                continue;
            int index = adapter.toCardIndex(position);
            if (index == 3) taken = cell;
            else if (index == 2) free = cell;
        }
        // The card already in the spread is greyed and ignores taps.
        tap(taken);
        assertFalse(browse.isFinishing());

        tap(free);
        assertTrue(browse.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browse).getResultCode());
        assertEquals(2, shadowOf(browse).getResultIntent().getIntExtra("card_id", -1));
    }

    // Filter: a browse link names an association set and option; the grid holds its cards
    // under the option's header, and a card opens the pager within them (associations panel).
    @Test
    public void browseLinkShowsTheCardsOfAnAssociation() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zalverel.tarotcore.browse/Elements/Fire"));
        link.setPackage(context.getPackageName());
        String target = context.getPackageManager().resolveActivity(link, 0).activityInfo.name;
        assertEquals(BrowseCardsActivity.class.getName(), target);
        link.setClassName(context, target);
        Activity browse = open(link);
        Screens.save(browse, "cards-7-browse-fire");
        AdapterView<?> grid = (AdapterView<?>) shown(browse);
        assertEquals(14, cardCount(grid));
        assertNotNull(findText(grid, "Energy, will and ambition."));

        // Children: the header row (one per column), then the spacer row, then the cards.
        int columns = ((GridView) grid).getNumColumns();
        tap(grid.getChildAt(2 * columns));
        Intent next = Screens.nextStarted(browse);
        assertEquals(CardViewPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TarotRegistry.database.getSchemaOption("Elements", "Fire").id, next.getLongExtra("schema_option", 0));
        CardViewPagerActivity pager = open(next);
        assertEquals("Ace of Wands", title(pager));
        assertEquals("Elements - Fire", ((TextView) pager.findViewById(AppResources.IdRes.subtitle_text)).getText().toString());
        // The pager's associations panel names the set and the option the card carries.
        tap(pager.findViewById(AppResources.IdRes.association_button));
        Screens.save(pager, "cards-8-pager-associations");
        assertNotNull(findText(pager.findViewById(AppResources.IdRes.viewPager), "Elements"));
        assertNotNull(findText(pager.findViewById(AppResources.IdRes.viewPager), "Fire"));

        // A link to an option that does not exist shows the whole deck.
        Intent unknown = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zalverel.tarotcore.browse/Elements/Lightning"));
        unknown.setClass(context, BrowseCardsActivity.class);
        Activity plain = open(unknown);
        assertEquals(78, cardCount((AdapterView<?>) shown(plain)));
    }

    /** The association set tarot.db sells: "Planets", locked until bought. */
    static Deck lockedPlanets() {
        for (Deck deck : TarotRegistry.database.getDecks())
            if ("Planets".equals(deck.description))
                return deck;
        throw new AssertionError("no Planets set");
    }

    static View cellTitled(ViewGroup sets, String title) {
        for (int i = 0; i < sets.getChildCount(); i++)
            if (findText(sets.getChildAt(i), title) != null)
                return sets.getChildAt(i);
        throw new AssertionError("no " + title);
    }

    // Browse's associations button shows the sets: a set opens its options, an option the
    // cards that carry it; a locked set opens the purchase page, which buys it only when paid.
    @Test
    public void associationsOpenASetAndBuyALockedOne() {
        Deck planets = lockedPlanets();
        Activity browse = openBrowseFromHome(context);
        tap(browse.findViewById(AppResources.IdRes.button_schema));
        Screens.save(browse, "cards-9-associations");
        GridView sets = findGrid(shown(browse));
        assertEquals(2, sets.getAdapter().getCount());
        View elements = cellTitled(sets, "Elements");
        View locked = cellTitled(sets, "Planets");
        assertEquals(View.GONE, elements.findViewById(AppResources.IdRes.lock_image).getVisibility());
        assertEquals(View.VISIBLE, locked.findViewById(AppResources.IdRes.lock_image).getVisibility());

        tap(elements.findViewById(AppResources.IdRes.image_view));
        Intent next = Screens.nextStarted(browse);
        assertEquals(BrowseAssociationsActivity.class.getName(), next.getComponent().getClassName());
        Activity options = open(next);
        Screens.save(options, "cards-10-association-options");
        // The options are rows of pictures (their titles are hidden when an option has a full
        // picture); Fire is the first.
        ViewGroup table = options.findViewById(AppResources.IdRes.table_layout);
        View fire = table.getChildAt(0);
        while (fire instanceof TableRow)
            fire = ((ViewGroup) fire).getChildAt(0);
        tap(fire);
        next = Screens.nextStarted(options);
        assertEquals(BrowseCardsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TarotRegistry.database.getSchemaOption("Elements", "Fire").id, next.getLongExtra("schema_option", 0));

        tap(locked.findViewById(AppResources.IdRes.image_view));
        ShadowActivity.IntentForResult asked = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(PurchaseSchemaActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(47583, asked.requestCode);
        assertEquals(planets.deckId, asked.intent.getLongExtra("schema", 0));
        Activity purchase = open(asked.intent);
        Screens.save(purchase, "cards-11-purchase-schema");
        View buy = purchase.findViewById(AppResources.IdRes.purchase_button);
        tap(buy);
        assertFalse(purchase.isFinishing());
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "Could not perform purchase"));
        assertFalse(TarotRegistry.database.getSchema(planets.deckId).isAvailable());

        BillingHelper.setOwned("schema_planets", true);
        tap(buy);
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertTrue(TarotRegistry.database.getSchema(planets.deckId).isAvailable());
    }

    static GridView findGrid(View root) {
        return Screens.findView(root, GridView.class);
    }

    // Rules: the sets unticked in the list of shown associations leave the associations page;
    // with none left it offers the list.
    @Test
    public void hiddenAssociationSetsLeaveTheAssociationsPage() {
        Deck planets = lockedPlanets();
        Activity choose = open(new Intent(context, ShowSchemaListActivity.class));
        Screens.save(choose, "cards-12-show-associations");
        ListView rows = choose.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        CheckBox elementsBox = cellTitled(rows, "Elements").findViewById(AppResources.IdRes.checkbox);
        assertTrue(elementsBox.isChecked());
        elementsBox.performClick();
        assertFalse(TarotRegistry.isAssociationEnabled(context, TarotRegistry.database.getSchemaOption("Elements", "Fire").productId));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("browserPref", "3").commit();
        Activity browse = openBrowseFromHome(context);
        GridView sets = findGrid(shown(browse));
        assertEquals(1, sets.getAdapter().getCount());
        assertNotNull(findText(sets, "Planets"));

        TarotRegistry.setAssociation(context, planets.deckId, false);
        browse = openBrowseFromHome(context);
        View page = shown(browse);
        assertNull(findGrid(page).getAdapter());
        findText(page, "show associations").performClick();
        ShadowActivity.IntentForResult asked = shadowOf(browse).getNextStartedActivityForResult();
        assertEquals(ShowSchemaListActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(890, asked.requestCode);
    }

    // Rules: a set hidden from the associations page still opens from a link to it (a spread
    // rule names its set); its page shows its options though no tab is selected.
    @Test
    public void hiddenAssociationSetOpensFromALink() {
        long elements = TarotRegistry.database.getSchemaOption("Elements", "Fire").productId;
        TarotRegistry.setAssociation(context, elements, false);
        Activity options = open(new Intent(context, BrowseAssociationsActivity.class).putExtra("schema", elements));
        assertFalse(options.isFinishing());
        ViewGroup table = options.findViewById(AppResources.IdRes.table_layout);
        assertTrue(table.getChildCount() > 0);
    }

    // With Pro, the pager's Add Notes opens the editor; saved notes reach tarot.db and the
    // pager's notes panel; they can be changed; saving empty is refused; Remove clears them.
    @Test
    public void personalNotesAreWrittenChangedAndRemoved() {
        setPro(context);
        CardViewPagerActivity pager = open(new Intent(context, CardViewPagerActivity.class).putExtra("position", 4));
        View notesButton = pager.findViewById(AppResources.IdRes.notes_button);
        assertEquals(View.GONE, notesButton.getVisibility());
        overflow(pager).performIdentifierAction(14, 0);
        ShadowActivity.IntentForResult asked = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(EditCardTextActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(4, asked.intent.getIntExtra("card_id", -1));
        assertEquals("personal", asked.intent.getStringExtra("text_type"));

        EditCardTextActivity editor = open(asked.intent);
        Screens.save(editor, "cards-13-notes-editor");
        assertEquals(View.INVISIBLE, editor.findViewById(AppResources.IdRes.remove_button).getVisibility());
        ((EditText) editor.findViewById(AppResources.IdRes.edit_text)).setText("Dad, in charge again.");
        tap(editor.findViewById(AppResources.IdRes.save_button));
        assertTrue(editor.isFinishing());
        assertEquals("Dad, in charge again.", meaning(4, "personal"));

        shadowOf(pager).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        Screens.save(pager, "cards-14-pager-notes");
        assertEquals(View.VISIBLE, notesButton.getVisibility());
        tap(notesButton);
        assertNotNull(findText(pager.findViewById(AppResources.IdRes.viewPager), "Dad, in charge again."));

        overflow(pager).performIdentifierAction(15, 0);
        asked = shadowOf(pager).getNextStartedActivityForResult();
        editor = open(asked.intent);
        EditText text = editor.findViewById(AppResources.IdRes.edit_text);
        assertEquals("Dad, in charge again.", text.getText().toString());
        text.setText("Dad, calmer now.");
        tap(editor.findViewById(AppResources.IdRes.save_button));
        assertEquals("Dad, calmer now.", meaning(4, "personal"));
        shadowOf(pager).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();

        overflow(pager).performIdentifierAction(15, 0);
        editor = open(shadowOf(pager).getNextStartedActivityForResult().intent);
        ((EditText) editor.findViewById(AppResources.IdRes.edit_text)).setText("   ");
        tap(editor.findViewById(AppResources.IdRes.save_button));
        assertFalse(editor.isFinishing());
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "You did not add any personal text."));
        assertEquals("Dad, calmer now.", meaning(4, "personal"));

        tap(editor.findViewById(AppResources.IdRes.remove_button));
        Dialog confirm = ShadowDialog.getLatestDialog();
        tap(confirm.findViewById(AppResources.IdRes.yes_button));
        assertTrue(editor.isFinishing());
        assertNull(meaning(4, "personal"));
        assertNull(TarotRegistry.cardManager.getCard(4).getExtra("personal"));

        // From the notes panel a swipe to a card without notes, its associations, then notes
        // added: the notes button comes back enabled.
        swipeLeft(pager.findViewById(AppResources.IdRes.viewPager));
        tap(pager.findViewById(AppResources.IdRes.association_button));
        overflow(pager).performIdentifierAction(14, 0);
        asked = shadowOf(pager).getNextStartedActivityForResult();
        assertEquals(5, asked.intent.getIntExtra("card_id", -1));
        editor = open(asked.intent);
        ((EditText) editor.findViewById(AppResources.IdRes.edit_text)).setText("Church on Sunday.");
        tap(editor.findViewById(AppResources.IdRes.save_button));
        shadowOf(pager).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        settle();
        assertEquals(View.VISIBLE, notesButton.getVisibility());
        assertTrue(notesButton.isEnabled());
    }

    // Without Pro: Add Notes leads to the upgrade page instead of the editor.
    @Test
    public void notesWithoutProOpenTheUpgradePage() {
        CardViewPagerActivity pager = open(new Intent(context, CardViewPagerActivity.class).putExtra("position", 4));
        overflow(pager).performIdentifierAction(14, 0);
        Intent next = Screens.nextStarted(pager);
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
    }

    // The page loads the URL built from its input: a card's wiki page, a given url, or a web
    // link; anything not http(s) closes it. No network is reached: the WebView records the URL.
    @Test
    public void webPageLoadsTheUrlBuiltFromItsInput() {
        // A card tapped in Browse: its pager's menu offers Card Information, whose Wikipedia item
        // opens the card's wiki page, for a major card and a minor one.
        Activity browse = openBrowseFromHome(context);
        AdapterView<?> grid = (AdapterView<?>) shown(browse);
        assertEquals("http://en.m.wikipedia.org/wiki/The_Magician_(tarot_card)", wikiPageOf(browse, grid, 1));
        assertEquals("http://en.m.wikipedia.org/wiki/Ace_of_Wands", wikiPageOf(browse, grid, 22));

        WebViewActivity page = open(new Intent(context, WebViewActivity.class).putExtra("url", "https://example.org/tarot"));
        assertEquals("https://example.org/tarot", loaded(page));

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zalverel.tarotcore.web/Tarot/" + Uri.encode("https://en.m.wikipedia.org/wiki/Tarot")));
        link.setClass(context, WebViewActivity.class);
        WebViewActivity linked = open(link);
        assertEquals("https://en.m.wikipedia.org/wiki/Tarot", loaded(linked));
        assertFalse(linked.isFinishing());

        WebViewActivity bad = open(new Intent(context, WebViewActivity.class).putExtra("url", "javascript:alert(1)"));
        assertNull(loaded(bad));
        assertTrue(bad.isFinishing());
        Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.zalverel.tarotcore.web/Tarot"));
        shortLink.setClass(context, WebViewActivity.class);
        assertTrue(open(shortLink).isFinishing());
    }

    /** Taps the card in Browse, then Card Information and Wikipedia in its pager's menu. */
    static String wikiPageOf(Activity browse, AdapterView<?> grid, int position) {
        // the spacer row above the three columns takes the grid's first three positions
        grid.setSelection(position + 3);
        settle();
        tap(grid.getChildAt(position + 3 - grid.getFirstVisiblePosition()));
        CardViewPagerActivity pager = open(Screens.nextStarted(browse));
        overflow(pager).performIdentifierAction(8, 0);
        settle();
        tap((View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Wikipedia").getParent());
        return loaded(open(Screens.nextStarted(pager)));
    }

    static String loaded(Activity web) {
        return shadowOf((WebView) web.findViewById(AppResources.IdRes.web_holder)).getLastLoadedUrl();
    }
}
