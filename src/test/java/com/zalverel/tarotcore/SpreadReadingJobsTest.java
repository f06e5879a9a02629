package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.ChooseCardActivity;
import com.zalverel.tarotcore.activity.EditSavedSpreadActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.SplashActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.dialog.CardPositionDialog;
import com.zalverel.tarotcore.dialog.YesNoDialog;
import com.zalverel.tarotcore.view.CardView;
import com.zalverel.tarotcore.view.ChooseCardLayout;
import com.zalverel.tarotcore.view.EmptyStateView;
import com.zalverel.tarotcore.view.SpreadCardFlipperView;
import com.zalverel.tarotcore.view.SpreadCardsLayout;
import com.zalverel.tarotcore.view.SpreadLayout;
import com.zalverel.tarotcore.view.SpreadNotesView;
import com.zalverel.tarotcore.view.SpreadRulesView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class SpreadReadingJobsTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
    }

    /** Lets the given time pass on the main looper and for real, for the app's worker threads. */
    static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A touch, then half a second for what it starts (button presses click once their animation ends). */
    static void tap(View view, float x, float y) {
        touch(view, x, y);
        idle(500);
    }

    /** Two fingers put down 40 pixels apart around (x, y) and moved 200 pixels apart. */
    static void pinchOut(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - 20, y, 0));
        for (int step = 0; step <= 10; step++) {
            float half = 20 + step * 8;
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = i == 0 ? x - half : x + half;
                at[i].y = y;
                at[i].pressure = 1;
                at[i].size = 1;
            }
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        long end = now + 240;
        view.dispatchTouchEvent(MotionEvent.obtain(now, end, MotionEvent.ACTION_UP, x - 100, y, 0));
    }

    /** One finger put down at (x, y) and moved dx pixels sideways. */
    static void drag(View view, float x, float y, float dx) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * step, MotionEvent.ACTION_MOVE, x + dx * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static void shake(SensorManager sensors, float x, float y, float z) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** Closes the tutorial tip a screen shows, as the user does before going on. */
    static void dismissTip() {
        Dialog tip = ShadowDialog.getLatestDialog();
        if (tip != null && tip.isShowing()) {
            tip.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String toastText() {
        TextView text = ShadowToast.getLatestToast().getView().findViewById(AppResources.IdRes.text);
        return text.getText().toString();
    }

    /** Opens "Three Cards" dealt from the seed as ChooseCardActivity hands it on. */
    private BetaSpreadActivity openReading(long seed) {
        Activity home = Screens.home(context);
        TarotAppController.cardManager.openSpreadCards(home, TarotRegistry.database.getSpread(3L), null, seed, false);
        Intent next = Screens.nextStarted(home);
        assertEquals(BetaSpreadActivity.class.getName(), next.getComponent().getClassName());
        BetaSpreadActivity reading = Screens.start(next);
        idle(2000);
        return reading;
    }

    /** Opens the title bar's menu and picks the item with the given title; returns the screen it starts. */
    static Intent pickMenuItem(Activity activity, String title) {
        activity.findViewById(AppResources.IdRes.overflow_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.contentEquals(menu.getMenu().getItem(i).getTitle())) {
                item = menu.getMenu().getItem(i);
            }
        }
        assertNotNull(title, item);
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        idle(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    private ThinkActivity openThreeCards() {
        Activity home = Screens.home(context);
        Spread spread = TarotRegistry.database.getSpread(3L);
        TarotAppController.cardManager.openSpread(home, spread);
        Intent next = Screens.nextStarted(home);
        assertEquals(ThinkActivity.class.getName(), next.getComponent().getClassName());
        return Screens.start(next);
    }

    /**
     * With stars and sound on, a tap on the deck shuffles it (stars follow the finger, the
     * shuffle sound plays); Cut deals three piles, a tap picks the left one, and Go gathers the
     * piles and goes on to choosing cards with the seed of the shuffle.
     */
    @Test
    public void shuffleAndCutGoOnToChooseCards() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("hideStarsPref", false).commit();
        ThinkActivity think = openThreeCards();
        Screens.save(think, "think");
        SoundPool sounds = TarotAppController.settingsManager.soundPool;
        int shuffleSound = context.getResources().getIdentifier("shuffling_cards", "raw", context.getPackageName());
        shadowOf(sounds).notifyResourceLoaded(shuffleSound, true);

        // The tap shuffles at once; the stars follow the finger and the sound starts 300 ms later.
        View shuffle = think.findViewById(AppResources.IdRes.shuffle_cards);
        touch(shuffle, shuffle.getWidth() / 2f, shuffle.getHeight() / 2f);
        assertTrue(think.picked);
        assertEquals(View.VISIBLE, think.findViewById(AppResources.IdRes.stars).getVisibility());
        idle(400);
        assertTrue(shadowOf(sounds).wasResourcePlayed(shuffleSound));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("toast", true));
        Screens.save(think, "shuffled");
        idle(3000);
        assertFalse(think.picked);

        Button state = think.findViewById(AppResources.IdRes.state_button);
        tap(state, 5, 5);
        idle(3000);
        ViewGroup cut = think.findViewById(AppResources.IdRes.cut_cards);
        assertEquals(View.VISIBLE, cut.getVisibility());
        assertEquals(View.GONE, shuffle.getVisibility());
        assertTrue(context.getString(R.string.shuffle).equalsIgnoreCase(state.getText().toString()));
        assertEquals(3, cut.getChildCount());
        View left = cut.getChildAt(2);
        assertTrue(left.getLeft() < cut.getChildAt(0).getLeft());
        tap(cut, left.getLeft() + left.getWidth() / 2f, left.getTop() + 10);
        assertTrue(left.isSelected());
        Screens.save(think, "cut");

        tap(think.findViewById(AppResources.IdRes.go_button), 5, 5);
        idle(3000);
        Intent next = Screens.nextStarted(think);
        assertNotNull(next);
        assertEquals(ChooseCardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getLongExtra("seed", 0L) != 0L);
        assertEquals(3L, Spread.fromBundle(context, next.getExtras()).id);
        assertTrue(think.isFinishing());
    }

    /**
     * After the shuffle, the deck is fanned out; each tap on a card sends it to the spread
     * and the hint names the next position; the third card fills "Three Cards" and the reading
     * opens with the chosen cards in order.
     */
    @Test
    public void chooseCardsOneByOneUntilTheSpreadIsFull() {
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        TarotAppController.cardManager.openSpreadAt(home, TarotRegistry.database.getSpread(3L), 4242L);
        Intent next = Screens.nextStarted(home);
        assertEquals(ChooseCardActivity.class.getName(), next.getComponent().getClassName());
        ChooseCardActivity choose = Screens.start(next);
        idle(3000);
        ChooseCardLayout fan = choose.findViewById(R.id.card_chooser);
        assertEquals(78, fan.getChildCount());
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        tutorial.dismiss();
        idle(100);
        assertTrue(toastText().startsWith("Select: "));
        Screens.save(choose, "fan");

        int[] picked = new int[3];
        for (int i = 0; i < 3; i++) {
            int x = fan.spacing / 2;
            int y = fan.spacing * (5 + 10 * i);
            Card card = fan.getCardAt(x, y).getCard();
            picked[i] = card.cardId;
            tap(fan, x, y);
            idle(1500);
            assertTrue(fan.hiddenCards.contains(card));
            if (i == 0) {
                Screens.save(choose, "one-chosen");
            }
        }
        idle(1000);
        Intent reading = Screens.nextStarted(choose);
        assertNotNull(reading);
        assertEquals(BetaSpreadActivity.class.getName(), reading.getComponent().getClassName());
        assertArrayEquals(picked, reading.getIntArrayExtra("spread_cards"));
        assertEquals(4242L, reading.getLongExtra("seed", 0L));
        assertTrue(choose.isFinishing());
    }

    /**
     * The chosen cards are dealt face down into "Three Cards"; Flip all turns them up, a tap
     * on a card shows its position, and the rules, card list and notes tabs open over the spread.
     */
    @Test
    public void spreadReadingDealsFlipsAndShowsTabs() {
        BetaSpreadActivity reading = openReading(777L);
        idle(1000);
        Screens.save(reading, "dealt");
        SpreadLayout layout = reading.findViewById(AppResources.IdRes.spread_layout);
        assertEquals(3, layout.getCardViews().size());
        for (SpreadCardFlipperView card : layout.getCardViews()) {
            assertEquals(View.VISIBLE, card.getVisibility());
            assertFalse(card.getSpreadCard().getCard().isMarked());
        }

        View all = reading.findViewById(AppResources.IdRes.button_show_all);
        tap(all, 5, 5);
        idle(3000);
        Screens.save(reading, "flipped");
        for (SpreadCardFlipperView card : layout.getCardViews()) {
            assertTrue(card.getSpreadCard().getCard().isMarked());
        }

        // Two fingers spread apart above the cards zoom in; one finger then pans.
        SpreadCardFlipperView middle = layout.getCardViews().get(1);
        int width = middle.getWidth();
        pinchOut(layout, layout.getWidth() / 2f, 100);
        idle(500);
        assertTrue(reading.zoomControl.getZoomState().getZoom() > 1f);
        assertTrue(middle.getWidth() > width);
        float centerX = reading.zoomControl.getZoomState().getCenterX();
        int left = middle.getLeft();
        drag(layout, layout.getWidth() / 2f, 100, -100);
        idle(500);
        assertTrue(reading.zoomControl.getZoomState().getCenterX() > centerX);
        assertTrue(middle.getLeft() < left);
        Screens.save(reading, "zoomed");

        // A long press on the middle card names its position and its card.
        middle.getChildAt(1).performLongClick();
        idle(500);
        Dialog position = ShadowDialog.getLatestDialog();
        assertTrue(position instanceof CardPositionDialog);
        assertEquals(middle.getSpreadCard().positionName,
                ((TextView) position.findViewById(AppResources.IdRes.popup_title)).getText().toString());
        assertEquals(middle.getSpreadCard().getTitle(),
                ((TextView) position.findViewById(AppResources.IdRes.popup_text)).getText().toString());
        position.dismiss();

        // The rules tab and the card list tab open over the spread.
        ViewGroup overlay = reading.findViewById(AppResources.IdRes.overlay_layout);
        tap(reading.findViewById(AppResources.IdRes.button_info), 5, 5);
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View rules = overlay.getChildAt(0);
        assertTrue(rules instanceof SpreadRulesView || rules instanceof EmptyStateView);
        Screens.save(reading, "rules");
        tap(reading.findViewById(AppResources.IdRes.button_card_list), 5, 5);
        idle(1000);
        assertTrue(overlay.getChildAt(0) instanceof SpreadCardsLayout);
        Screens.save(reading, "card-list");

        // Without Pro, notes lead to the upgrade page.
        tap(reading.findViewById(AppResources.IdRes.button_notes), 5, 5);
        Intent upgrade = shadowOf(reading).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
    }

    /**
     * Menu: without Pro, Save Reading leads to the upgrade page. With Pro it opens the save
     * screen; once that screen reports the saved row, the notes tab shows the saved reading and
     * the menu offers Edit Reading instead.
     */
    @Test
    public void saveMenuNeedsProThenShowsTheSavedNotes() {
        BetaSpreadActivity reading = openReading(778L);
        assertEquals(UpgradeActivity.class.getName(), pickMenuItem(reading, "Save Reading").getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isProPref", true).commit();
        Intent save = pickMenuItem(reading, "Save Reading");
        assertEquals(EditSavedSpreadActivity.class.getName(), save.getComponent().getClassName());
        Spread toSave = Spread.fromBundle(context, save.getExtras());
        assertArrayEquals(reading.getIntent().getIntArrayExtra("spread_cards"), save.getIntArrayExtra("spread_cards"));

        SavedReading saved = new SavedReading(toSave);
        saved.question = "Where next?";
        saved.notes = "Move in spring.";
        saved.rowId = TarotRegistry.database.addReading(saved);
        shadowOf(reading).receiveResult(save, Activity.RESULT_OK, new Intent().putExtra("saved_spread", saved.rowId));
        idle(1000);
        ViewGroup overlay = reading.findViewById(AppResources.IdRes.overlay_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View notes = overlay.getChildAt(0);
        assertTrue(notes instanceof SpreadNotesView);
        assertEquals("Where next?", ((TextView) notes.findViewById(AppResources.IdRes.question_text)).getText().toString());
        assertEquals("Move in spring.", ((TextView) notes.findViewById(AppResources.IdRes.notes_view)).getText().toString());
        Screens.save(reading, "notes");

        Intent edit = pickMenuItem(reading, "Edit Reading");
        assertEquals(EditSavedSpreadActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(saved.rowId, edit.getLongExtra("saved_spread", 0L));
    }

    /**
     * A reading left open: when the splash runs again it goes back to the reading, which shows the
     * same cards.
     */
    @Test
    public void splashReopensTheReadingLeftOpen() {
        BetaSpreadActivity reading = openReading(779L);
        int[] cards = reading.getIntent().getIntArrayExtra("spread_cards");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SplashActivity.class);
        Activity splash = Screens.start(launch);
        Intent next = Screens.nextStarted(splash);
        assertEquals(BetaSpreadActivity.class.getName(), next.getComponent().getClassName());
        BetaSpreadActivity reopened = Screens.start(next);
        idle(2000);
        SpreadLayout layout = reopened.findViewById(AppResources.IdRes.spread_layout);
        assertEquals(3, layout.getCardViews().size());
        for (int i = 0; i < 3; i++) {
            assertEquals(cards[i], layout.getCardViews().get(i).getSpreadCard().getCard().cardId);
        }
        Screens.save(reopened, "reopened");
    }

    /**
     * The shake rule of the shuffle screen: holding the phone still does not shuffle; two quick
     * jolts do (without stars or sound, as the preferences say); more jolts during that shuffle
     * do not start another; in cut mode shakes are ignored, and leaving then lets go of the sensor.
     */
    @Test
    public void shakingShufflesOnlyOnAJoltAndOnlyInShuffleMode() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("playAudioPref", false).commit();
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        TarotAppController.cardManager.openSpread(home, TarotRegistry.database.getSpread(3L));
        ActivityController<ThinkActivity> screen = Robolectric.buildActivity(ThinkActivity.class, Screens.nextStarted(home)).create();
        ThinkActivity think = screen.get();
        SensorManager sensors = (SensorManager) think.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        screen.start().resume().visible();
        idle(500);
        dismissTip();

        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH);
        shake(sensors, 0.1f, 0f, SensorManager.GRAVITY_EARTH);
        assertFalse(think.picked);

        // Magnitude 9.8 -> 11.3 -> 12.3: 1.5 * 0.9 + 1.0 = 2.35 passes the threshold of 2.
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 1.5f);
        assertFalse(think.picked);
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 2.5f);
        assertTrue(think.picked);
        View first = ((ViewGroup) think.findViewById(AppResources.IdRes.shuffle_cards)).getChildAt(0);
        Animation shuffle = first.getAnimation();
        assertNotNull(shuffle);
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 6f);
        assertSame(shuffle, first.getAnimation());
        // Stars are hidden by default and sound is off here: neither comes with the shuffle.
        idle(400);
        assertNull(TarotAppController.settingsManager.soundPool);
        assertEquals(View.GONE, think.findViewById(AppResources.IdRes.stars).getVisibility());
        idle(3000);
        assertFalse(think.picked);

        tap(think.findViewById(AppResources.IdRes.state_button), 5, 5);
        idle(2000);
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 10f);
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 20f);
        assertFalse(think.picked);

        // Leaving in cut mode lets go of the accelerometer; back in shuffle mode a jolt shuffles.
        screen.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        screen.resume();
        tap(think.findViewById(AppResources.IdRes.state_button), 5, 5);
        idle(2000);
        shake(sensors, 0f, 0f, SensorManager.GRAVITY_EARTH + 30f);
        assertTrue(think.picked);
    }

    /**
     * Choosing stops at the spread's size and a chosen card cannot be chosen again; Done before
     * the spread is full keeps the cards chosen so far and deals the rest from the seed.
     */
    @Test
    public void doneEarlyKeepsTheChosenCardAndDealsTheRest() {
        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        TarotAppController.cardManager.openSpreadAt(home, TarotRegistry.database.getSpread(3L), 99L);
        ChooseCardActivity choose = Screens.start(Screens.nextStarted(home));
        idle(1000);
        dismissTip();
        ChooseCardLayout fan = choose.findViewById(R.id.card_chooser);
        int x = fan.spacing / 2;
        int y = fan.spacing * 10;
        CardView picked = fan.getCardAt(x, y);
        tap(fan, x, y);
        idle(1500);
        assertEquals(1, fan.hiddenCards.size());
        assertNotSame(picked, fan.getCardAt(x, y));

        tap(choose.findViewById(R.id.card_button), 5, 5);
        idle(1000);
        Intent reading = Screens.nextStarted(choose);
        assertEquals(BetaSpreadActivity.class.getName(), reading.getComponent().getClassName());
        int[] cards = reading.getIntArrayExtra("spread_cards");
        assertEquals(3, cards.length);
        assertEquals(picked.getCard().cardId, cards[0]);
        assertTrue(cards[1] != cards[0] && cards[2] != cards[0] && cards[1] != cards[2]);
        assertTrue(cards[1] > 0 && cards[2] > 0);
    }

    /**
     * Leaving an unsaved reading asks first: "no" stays, "yes" goes Home and clears the open
     * reading. With the warning turned off, back leaves at once.
     */
    @Test
    public void leavingAnUnsavedReadingAsksFirst() {
        BetaSpreadActivity reading = openReading(780L);
        dismissTip();
        reading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(200);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof YesNoDialog);
        assertEquals("Are you sure you want to leave this reading?",
                ((TextView) ask.findViewById(AppResources.IdRes.notification_text)).getText().toString());
        tap(ask.findViewById(AppResources.IdRes.no_button), 5, 5);
        idle(500);
        assertFalse(reading.isFinishing());
        assertNotNull(TarotAppController.cardManager.getCurrentSpread());

        reading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(200);
        tap(ShadowDialog.getLatestDialog().findViewById(AppResources.IdRes.yes_button), 5, 5);
        idle(500);
        assertTrue(reading.isFinishing());
        assertNull(TarotAppController.cardManager.getCurrentSpread());
        assertEquals(HomeActivity.class.getName(), shadowOf(reading).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("skipSaveWarningPref", true).commit();
        BetaSpreadActivity again = openReading(781L);
        Dialog before = ShadowDialog.getLatestDialog();
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(200);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A saved reading whose cards are missing in tarot.db: opening it offers to remove it, and
     * "yes" deletes the row and goes Home.
     */
    @Test
    public void savedReadingWithMissingCardsIsOfferedForRemoval() {
        Spread broken = TarotRegistry.database.getSpread(3L);
        broken.setCard(1, TarotRegistry.cardManager.getCard(5));
        SavedReading saved = new SavedReading(broken);
        saved.rowId = TarotRegistry.database.addReading(saved);

        Activity home = Screens.start(new Intent(context, HomeActivity.class));
        TarotAppController.cardManager.openReading(home, TarotRegistry.database.getSavedSpread(saved.rowId));
        BetaSpreadActivity reading = Screens.start(Screens.nextStarted(home));
        idle(500);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof YesNoDialog);
        assertTrue(((TextView) ask.findViewById(AppResources.IdRes.notification_text)).getText().toString()
                .startsWith("Spread saved incorrectly with missing cards."));
        tap(ask.findViewById(AppResources.IdRes.yes_button), 5, 5);
        idle(500);
        assertNull(TarotRegistry.database.getSavedSpread(saved.rowId));
        assertTrue(reading.isFinishing());
    }
}
