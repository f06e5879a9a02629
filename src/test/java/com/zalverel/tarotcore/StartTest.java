package com.zalverel.tarotcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot2.TestState;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.ProfileActivity;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.ThemeSettingsActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.dialog.WaitDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest {

    /**
     * A tap on the launcher icon: the splash fills the empty tarot.db under its "Installing"
     * dialog, then goes to Home; the dialog goes away even when the worker ends before the main
     * thread has shown it.
     */
    @Test
    public void launcherFillsTheDatabaseAndEndsOnHome() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(context, launcher.activityInfo.name);

        Activity splash;
        // the worker waits for this lock, so it posts the dialog only after the start ran the main
        // looper, and the main looper stays still until the worker has ended
        synchronized (TarotAppController.class) {
            splash = Screens.start(launch);
        }
        Screens.save(splash, "1-splash");
        for (int i = 0; i < 200 && shadowOf(splash).peekNextStartedActivity() == null; i++) {
            LockSupport.parkNanos(50_000_000L);
        }
        Intent next = Screens.nextStarted(splash);
        assertNotNull(next);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof WaitDialog));
        assertNull(Screens.shownDialog(WaitDialog.class));
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(78, TarotRegistry.cardManager.getCards().size());

        Activity home = Screens.start(next);
        Screens.save(home, "2-home");
    }

    /**
     * Each Home button opens its job's screen; the journal is Pro only, so it opens the upgrade page.
     */
    @Test
    public void homeButtonsOpenTheirScreens() {
        Context context = RuntimeEnvironment.getApplication();
        TestState.startFresh(context);
        int[] buttons = {IdRes.single_card_button, IdRes.day_card_button, IdRes.spreads_button,
                IdRes.browse_card_button, IdRes.journal_button, IdRes.about_button, IdRes.settings_button};
        Class<?>[] screens = {ThinkActivity.class, SingleCardActivity.class, SectionSpreadListActivity.class,
                BrowseCardsActivity.class, UpgradeActivity.class, ProfileActivity.class, ThemeSettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            Activity home = Screens.start(new Intent(context, HomeActivity.class));
            while (shadowOf(home).getNextStartedActivity() != null) {
                // screens the start itself opened
            }
            home.findViewById(buttons[i]).performClick();
            Intent next = Screens.nextStarted(home);
            assertNotNull(screens[i].getSimpleName(), next);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
    }
}
