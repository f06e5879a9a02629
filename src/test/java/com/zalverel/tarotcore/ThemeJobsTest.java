/*
 * Drives the theme settings through real screens under Robolectric and checks the result by
 * colour: pixel renders a screen and reads one point, centreOf reads the middle of a drawable,
 * textColour reads the Home button text, and deckColour opens the shuffle screen from a given Home
 * and samples its centre. Each test calls TestState.startFresh and turns the tutorial off before
 * opening Home. It then compares colours before and after a change, and after a simulated restart.
 * The state set here lives outside the activities, in the default preferences,
 * TarotAppController.settingsManager and BillingHelper's owned flag, which unpaid clears after
 * every test.
 */
package com.zalverel.tarotcore;

import static com.zalverel.tarotcore.Screens.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalverel.billing.util.BillingHelper;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.activity.PurchaseThemeActivity;
import com.zalverel.tarotcore.view.SelectorStripView;
import com.zalverel.tarotcore.activity.AppPreferenceActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.ThemeSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ThemeJobsTest {

    /** The colour the screen shows at a point. */
    static int pixel(Activity activity, int x, int y) {
        // The whole decor view is drawn into a new ARGB_8888 bitmap on every call, so the colour
        // is whatever the view tree draws at that moment; with the mdpi qualifier one dp is one
        // pixel, so points fall in a 360 by 640 area and (5, 600) is near the lower left corner.
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture.getPixel(x, y);
    }

    static int centreOf(Context context, String drawable) {
        // The drawable is looked up by its name at run time, and only the colour at its centre is
        // compared with the shuffle screen's centre, so that one colour must tell the card backs
        // apart.
        Bitmap art = BitmapFactory.decodeResource(context.getResources(),
                context.getResources().getIdentifier(drawable, "drawable", context.getPackageName()));
        return art.getPixel(art.getWidth() / 2, art.getHeight() / 2);
    }

    static int textColour(HomeActivity home) {
        // The text colour of the single card button stands for the theme's text colour on Home.
        return ((TextView) home.findViewById(AppResources.IdRes.single_card_button)).getCurrentTextColor();
    }

    /** The deck the shuffle screen shows after the single card button. */
    static int deckColour(HomeActivity home) {
        // The click only records an intent on the given Home, which Screens.nextStarted takes and
        // Screens.start opens; callers pass a freshly opened Home, so the Home they keep using is
        // not clicked.
        home.findViewById(AppResources.IdRes.single_card_button).performClick();
        Activity think = Screens.start(Screens.nextStarted(home));
        Screens.save(think, "deck-" + TarotAppController.settingsManager.getTheme().title);
        // (180, 320) is the middle of the 360 by 640 screen, where the deck is sampled.
        int colour = pixel(think, 180, 320);
        think.finish();
        return colour;
    }

    @Test
    public void secondThemeShowsOnTheNextScreensAndSurvivesARestart() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        TarotPreferences.setShowTutorial(context, false);

        HomeActivity home = home(context);
        // Default theme: background near the lower left, white button text and the plain card back
        // on the shuffle screen.
        assertEquals(Color.parseColor("#2E2447"), pixel(home, 5, 600));
        assertEquals(Color.WHITE, textColour(home));
        assertEquals(centreOf(context, "cardback"), deckColour(home(context)));

        home.findViewById(AppResources.IdRes.settings_button).performClick();
        ThemeSettingsActivity themes = Screens.start(Screens.nextStarted(home));
        ViewGroup strip = themes.findViewById(AppResources.IdRes.theme_layout);
        // The theme strip holds one view per theme with its Theme as tag; the second child must be
        // the theme with id 1 before it is tapped.
        assertEquals(1L, ((Theme) strip.getChildAt(1).getTag()).themeId);
        SettingsJobsTest.tap(strip.getChildAt(1));
        // Runs main-looper tasks due within the next two seconds, so the change of theme has
        // settled before the screenshot is taken.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Screens.save(themes, "night");
        themes.finish();

        home = home(context);
        Screens.save(home, "home-night");
        assertEquals(Color.parseColor("#1D1A2B"), pixel(home, 5, 600));
        assertEquals(Color.parseColor("#F2C94C"), textColour(home));
        assertEquals(centreOf(context, "cardback_dark"), deckColour(home(context)));

        // a new process: the theme comes back from the preferences
        ((android.app.Application) context).onCreate();
        TestState.startFresh(context);
        home = home(context);
        assertEquals(Color.parseColor("#1D1A2B"), pixel(home, 5, 600));
        assertEquals(Color.parseColor("#F2C94C"), textColour(home));

        AppPreferenceActivity settings = SettingsJobsTest.openSettings(context);
        // Resetting from the preference screen brings back the Default colours and card back at
        // once, and the restart below shows the preferences keep the reset too.
        SettingsJobsTest.clickPreference(settings, "reset");
        home = home(context);
        assertEquals(Color.parseColor("#2E2447"), pixel(home, 5, 600));
        assertEquals(centreOf(context, "cardback"), deckColour(home(context)));
        ((android.app.Application) context).onCreate();
        TestState.startFresh(context);
        home = home(context);
        assertEquals(Color.parseColor("#2E2447"), pixel(home, 5, 600));
        assertEquals(Color.WHITE, textColour(home));
    }

    @Test
    public void cardBackChoiceIsKeptPerThemeAndALockedThemeGoesToItsPurchasePage() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        TarotPreferences.setShowTutorial(context, false);

        HomeActivity home = home(context);
        home.findViewById(AppResources.IdRes.settings_button).performClick();
        ThemeSettingsActivity themes = Screens.start(Screens.nextStarted(home));

        // the second card back of the Default theme
        ViewGroup rows = themes.findViewById(AppResources.IdRes.layout);
        // Row 1 of the settings layout is the card-back selector, and its first child holds one
        // button per back, two for Default.
        SelectorStripView backs = (SelectorStripView) rows.getChildAt(1);
        ViewGroup buttons = (ViewGroup) backs.getChildAt(0);
        assertEquals(2, buttons.getChildCount());
        SettingsJobsTest.tap(buttons.getChildAt(1));
        // The choice is stored in the default preferences under a key that names the Default
        // theme.
        assertEquals("cardback_dark", android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("Default--cardback", null));
        // back on the screen, only the chosen back shows pressed
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // A pause and resume checks that the pressed state still matches the stored choice when
        // the screen comes back.
        instrumentation.callActivityOnPause(themes);
        instrumentation.callActivityOnResume(themes);
        assertFalse(buttons.getChildAt(0).isPressed());
        assertTrue(buttons.getChildAt(1).isPressed());
        // Picking a back leaves the current theme at Default, id 0, while the shuffle screen
        // already shows the chosen back.
        assertEquals(0L, TarotAppController.settingsManager.getTheme().themeId);
        assertEquals(centreOf(context, "cardback_dark"), deckColour(home(context)));

        // a locked theme opens its purchase page and is not applied
        ViewGroup strip = themes.findViewById(AppResources.IdRes.theme_layout);
        View locked = null;
        // The last child whose theme is dirty and not unlocked is kept, so with several locked
        // themes the one furthest along the strip is used.
        for (int i = 0; i < strip.getChildCount(); i++) {
            Theme theme = (Theme) strip.getChildAt(i).getTag();
            if (theme.dirty && !theme.isUnlocked()) locked = strip.getChildAt(i);
        }
        assertNotNull(locked);
        SettingsJobsTest.tap(((ViewGroup) locked).getChildAt(0));
        Intent purchase = Screens.nextStarted(themes);
        assertEquals(PurchaseThemeActivity.class.getName(), purchase.getComponent().getClassName());
        // getLongExtra gives -1 when the "theme" extra is absent, so a missing extra fails this
        // check.
        assertEquals(((Theme) locked.getTag()).themeId, purchase.getLongExtra("theme", -1));
        assertEquals(0L, TarotAppController.settingsManager.getTheme().themeId);

        // bought: applied, with its back on the shuffle screen and a row of backs
        PurchaseThemeActivity buy = Screens.start(purchase);
        BillingHelper.setOwned("theme_midnight", true);
        SettingsJobsTest.tap(buy.findViewById(AppResources.IdRes.purchase_button));
        // The buy screen's result intent is handed to the settings screen as the answer to the
        // purchase intent, with RESULT_OK; after that the current theme must be id 2.
        shadowOf(themes).receiveResult(purchase, Activity.RESULT_OK, shadowOf(buy).getResultIntent());
        assertEquals(2L, TarotAppController.settingsManager.getTheme().themeId);
        assertEquals(centreOf(context, "cardback_midnight"), deckColour(home(context)));
        home.findViewById(AppResources.IdRes.settings_button).performClick();
        rows = Screens.<ThemeSettingsActivity>start(Screens.nextStarted(home)).findViewById(AppResources.IdRes.layout);
        // The bought theme's selector row has three backs, one more than Default's two.
        assertEquals(3, ((ViewGroup) ((SelectorStripView) rows.getChildAt(1)).getChildAt(0)).getChildCount());
    }

    @After
    public void unpaid() {
        // The owned flag is set through a static BillingHelper call and outlives the test, so it
        // is cleared after every test, passed or failed.
        BillingHelper.setOwned("theme_midnight", false);
    }
}
