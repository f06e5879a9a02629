/*
 * Shows one upgrade screen, chosen by a byte position, inside a scroll view on a plain black
 * background with the title hidden. onCreate reads the position from the launching intent and
 * passes it to loadUpgrade. loadUpgrade logs an event, asks the view factory for a holder view,
 * places it in the scroll view and keeps it as the current ActivityAware view. That view gets the
 * first chance to handle activity results, and its cursor is closed when it is replaced or when
 * the activity is destroyed.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.TitleView;

/**
 * Handles the dedicated upgrade activity screen.
 */
public class UpgradeActivity extends BaseActivity {

    TitleView titleView;
    ScrollView scrollView;
    /**
     * The view currently placed in the scroll view. It stays null until loadUpgrade first runs, so
     * every caller checks it before use.
     */
    ActivityAware upgradeView;
    /**
     * Position of the upgrade now shown; it also forms part of the tracked event name.
     */
    byte position;

    /**
     * Loads a specified upgrade screen.
     * @param position The upgrade position.
     */
    public void loadUpgrade(byte position) {
        this.position=position;
        // The previous upgrade view's cursor is closed and the view removed before a new one is
        // added. A ScrollView holds only one direct child, so without this reloading would throw.
        if (this.upgradeView != null) {
            this.upgradeView.closeCursor();
        }
        scrollView.removeAllViews();
        // The event name is built from the position, so position 3 gives "upgrade -3".
        TarotRegistry.eventTracker.trackEvent(this, "upgrade -" + this.position);
        View upgradeView = TarotAppController.settingsManager.viewFactory.createHolderView(this,this.position);
        scrollView.addView(upgradeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The factory's view must implement ActivityAware, or this cast throws ClassCastException
        // after the view has already been added.
        this.upgradeView = (ActivityAware)upgradeView;
        this.upgradeView.setScrollView(scrollView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The result goes to the current upgrade view first. The base activity handles it only
        // when no view is loaded or the view reports that it did not handle it.
        boolean handled = false;

        if (upgradeView!=null) {
            handled = upgradeView.handleActivityResult(requestCode,resultCode, data);
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_scroll);
        BackgroundView backgroundView = (BackgroundView) findViewById(AppResources.IdRes.background);
        backgroundView.setBackgroundStyle("color");
        backgroundView.setColor(0xFF000000);

        this.scrollView = (ScrollView) findViewById(AppResources.IdRes.scroll_view);
        this.titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
        titleView.setVisibility(View.GONE);

        // With no extras the upgrade at position 0 is shown. With extras but no "position" key,
        // Bundle.getByte also returns 0.
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            loadUpgrade(extras.getByte("position"));
        } else {
            loadUpgrade((byte) 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor of the last loaded view; loadUpgrade already closed the cursors of
        // views it replaced.
        if (upgradeView != null) {
            upgradeView.closeCursor();
        }
    }
}
