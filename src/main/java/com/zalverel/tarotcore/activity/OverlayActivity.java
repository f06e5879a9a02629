package com.zalverel.tarotcore.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.ButtonBarView;
import com.zalverel.tarotcore.view.CardDisplay;
import com.zalverel.tarotcore.view.OverlayView;

/**
 * A specialized activity which uses the presence of an overlay and a title bar to hide
 * the content cards and buttons.
 *
 */
public abstract class OverlayActivity extends BaseActivity {

    /**
     * The different button states.
     */

    // All views are transparent. No buttons are visible.
    protected static final byte OVERLAY_HIDDEN = 0;

    // The title label is visible, overlay and buttons are transparent/hidden.
    protected static final byte OVERLAY_TITLE_ONLY = 2;

    // The title label and button bar are visible, overlay is transparent.
    protected static final byte OVERLAY_TITLE_BUTTONS = 3;

    // Title, overlay and buttons are visible, title and buttons in overlay mode.
    protected static final byte OVERLAY_TITLE_OVERLAY = 4;

    // Initial state before any overlay change.
    protected static final byte OVERLAY_DEFAULT = 1;


    /**
     * The current overlay state
     */
    protected int overlayState = OVERLAY_DEFAULT;

    /**
     * Save and restore the activity tab state.
     */
    protected int tabState = 0;


    /**
     * Hide the title bar when cards are visible, otherwise show it; buttons and overlay are hidden.
     */
    @Override
    public void setCardsVisible(boolean visible) {
        // Cards shown hides the title (state HIDDEN); cards hidden shows a plain title (state
        // TITLE_ONLY). Either way the buttons are hidden, the overlay is removed and the tab state
        // resets. No change callback fires here; dismissOverlay adds it.
        if (visible) {
            titleBar.setVisibility(View.GONE);
            overlayState = OVERLAY_HIDDEN;
        } else {
            titleBar.setVisibility(View.VISIBLE);
            titleBar.setOverlay(false);
            overlayState = OVERLAY_TITLE_ONLY;
        }
        // The button bar is null unless initViews was called with useButtonBar true, so every use
        // is guarded.
        if (buttonBar != null) {
            buttonBar.setOverlay(false);
            buttonBar.setInvisible(true);
        }
        // GONE rather than INVISIBLE matters: onKeyDown only consumes the back key while the
        // overlay is not GONE, so after this call back navigates normally.
        if (overlay != null) overlay.setVisibility(View.GONE);
        tabState = 0;
    }

    /**
     * Explicitly show both the title bar label and button bar, hide the overlay.
     */
    public void showTitleAndBar() {
        // Hide the overlay layout we are showing full controls on the screen.
        overlayState = OVERLAY_TITLE_BUTTONS;
        // INVISIBLE keeps the overlay in the layout, and the back key is still consumed, which
        // dismisses everything.
        if (overlay != null) overlay.setVisibility(View.INVISIBLE);

        // Show title label and buttons, remove overlay effect.
        titleBar.setVisibility(View.VISIBLE);
        if (buttonBar != null) {
            buttonBar.setInvisible(false);
            buttonBar.setOverlay(false);
        }
        titleBar.setOverlay(false);

        // Reset the tab state
        tabState = 0;
        // Fired last so listeners see the finished state.
        onOverlayChanged();
    }

    /**
     * Explicitly show both the title bar label and button bar, show the overlay.
     */
    public void showOverlay() {
        // Show overlay.
        overlayState = OVERLAY_TITLE_OVERLAY;
        if (overlay != null) overlay.setVisibility(View.VISIBLE);

        // Show title label and buttons with the overlay effect.
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setOverlay(true);
        if (buttonBar != null) {
            buttonBar.setInvisible(false);
            buttonBar.setOverlay(true);
            onOverlayChanged();
        }
    }

    /**
     * Explicitly show only the title bar label.
     */
    public void showTitleOnly() {
        // Hide the overlay layout we are showing full controls on the screen.
        overlayState = OVERLAY_TITLE_ONLY;
        // INVISIBLE, not GONE, so the back key still routes to dismissOverlay from this state.
        if (overlay != null) overlay.setVisibility(View.INVISIBLE);

        // Show title, overlap content, but leave buttons hidden.
        titleBar.setVisibility(View.VISIBLE);
        titleBar.setOverlay(false);
        if (buttonBar != null) buttonBar.setInvisible(true);
    }

    /**
     * Explicitly mark the menu bar closed to hide everything.
     */
    @Override
    public void dismissOverlay() {
        // Hides title, buttons and overlay and sets the state to HIDDEN before listeners are
        // notified.
        setCardsVisible(true);
        onOverlayChanged();
    }

    /**
     * Switch between shown and hidden overlay.
     */
    public void toggleOverlay() {

        // If not fully shown, toggle to show overlay
        if (overlayState != OVERLAY_TITLE_OVERLAY) {
            // Every other state goes straight to the full overlay, including DEFAULT and
            // TITLE_BUTTONS.
            setOverlayState(OVERLAY_TITLE_OVERLAY);
        }

        // Fully shown, so toggle to hide everything
        else {
            setOverlayState(OVERLAY_HIDDEN);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Falls back to the current state when the key is missing.
        overlayState = savedInstanceState.getInt("overlay_state", overlayState);
        // DEFAULT means nothing changed after initViews, so the initial layout is left alone.
        // Restore runs after onCreate, so the views should already be looked up.
        if (overlayState != OVERLAY_DEFAULT) {
            setOverlayState(overlayState);
        }
        setTabState(savedInstanceState.getInt("tab_state", tabState));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onRestoreInstanceState.
        outState.putInt("overlay_state", overlayState);
        outState.putInt("tab_state", tabState);
        super.onSaveInstanceState(outState);
    }

    /**
     * The title bar is used without null checks, so every subclass layout must provide it.
     */
    protected CardDisplay titleBar;
    protected ButtonBarView buttonBar;
    protected OverlayView overlay;
    protected BackgroundView backgroundView;

    /**
     * Update the layout to correctly format the overlay.
     */
    public void updateOverlayLayout(boolean singleOverlay, boolean layoutCenter) {

        // Reformat the overlay if there is a button bar
        if (buttonBar != null) {
            // Starts full size in both directions; the rules below then clip it vertically.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            // Position below the title bar.
            if (!layoutCenter) params.addRule(RelativeLayout.BELOW, IdRes.title_view);

            // Join button overlay with title overlay
            if (singleOverlay) params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            else params.addRule(RelativeLayout.ABOVE, IdRes.button_bar);

            // Set the correct layout.
            overlay.setLayoutParams(params);
        }
    }

    /**
     * Look up the title, background, overlay and button bar views and attach their listeners.
     */
    public void initViews(boolean useButtonBar) {
        // Back to OVERLAY_DEFAULT, so a later restore with no saved change skips re-applying the
        // state.
        overlayState = OVERLAY_DEFAULT;

        // Save references to the views and register this activity as controller
        titleBar = (CardDisplay) findViewById(IdRes.title_view);
        titleBar.setController(this);
        backgroundView = (BackgroundView) findViewById(IdRes.background);

        // Get an overlay view, and make the menu dismiss on tap.
        overlay = (OverlayView) findViewById(IdRes.overlay_layout);
        if (overlay != null) {
            // Starts GONE, so the back key passes through until an overlay state is shown.
            overlay.setVisibility(View.GONE);
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissOverlay();
                }
            });
        }

        // Without a button bar the field stays null, and the guarded calls elsewhere skip it.
        if (useButtonBar) {
            buttonBar = (ButtonBarView) findViewById(IdRes.button_bar);
            buttonBar.setController(this);

            // A tap on the bar while everything is hidden brings back title and buttons. From any
            // other state it hides everything.
            buttonBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Click will dismiss menu or overlay
                    if (overlayState == OVERLAY_HIDDEN) showTitleAndBar();
                    else dismissOverlay();
                }
            });
        }
    }

    /**
     * Set the state of the tab bar
     * @param tabIndex The index tab value
     */
    public void setTabState(int tabIndex) {
        // Only the value is stored; no tab-specific layout is applied.
        tabState = tabIndex;

        switch (tabState) {
            default:
                break;
        }
    }

    /**
     * Set the alpha value for the overlay.
     */
    public void setOverlayAlpha(int alpha) {
        if (overlay != null) overlay.setAlpha(alpha);
    }

    /**
     * Called whenever the overlay changes state. Override to execute an action.
     */
    public void onOverlayChanged() {}


    /**
     * Set the overlay state according to the started activity.
     */
    public void setOverlayState(int state) {
        // Set before dispatch so the field holds the new value even for states with no case.
        // DEFAULT and unknown values only change the field.
        overlayState = state;

        // setup the state to match the incoming overlay value
        switch (overlayState) {
            case OVERLAY_TITLE_ONLY:
                showTitleOnly();
                break;
            case OVERLAY_TITLE_OVERLAY:
                showOverlay();
                break;
            case OVERLAY_TITLE_BUTTONS:
                showTitleAndBar();
                break;
            case OVERLAY_HIDDEN:
                dismissOverlay();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Capture back button to dismiss overlay
        if (keyCode == KeyEvent.KEYCODE_BACK && overlay != null && overlay.getVisibility() != View.GONE) {
            // Consumes back only while the overlay is VISIBLE or INVISIBLE. It is GONE only after
            // initViews or setCardsVisible.
            dismissOverlay();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key clears the title bar and is consumed, so the base class never sees it.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            titleBar.clear();
            return true;
        }
        else {
            return super.onKeyUp(keyCode, event);
        }
    }

}
