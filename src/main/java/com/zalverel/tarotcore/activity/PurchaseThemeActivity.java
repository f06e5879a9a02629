/*
 * Purchase screen for one theme, loaded by the positive id in the "theme" intent extra; with no
 * such theme the screen logs and closes. Registering with the state listener leads it to call
 * onScreenChanged, which supplies the purchase manager. The purchase button opens that manager's
 * settings dialog for the theme, and onSettingSelected returns the bought theme id to the caller
 * or shows a toast. Activity results other than code 478349567 go to the manager first, and the
 * manager is told when the screen is destroyed.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.LayoutIds;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.PurchaseThemeView;
import com.zalverel.tarotcore.view.TitleView;
import com.zalverel.tarotcore.view.UpgradeAdView;

/**
 * Activity for purchasing a theme.
 *
 */
public class PurchaseThemeActivity extends BaseActivity implements SelectionListener {

    /**
     * Theme to purchase.
     */
    Theme theme;

    /**
     * Dependent instance of purchase manager, set by onScreenChanged.
     */
    ActivityResultHandler purchaseManager;

    @Override
    public void onEntrySelected(Deck selected, boolean onStore) {}

    @Override
    public void onReadingSelected(Spread selectedSpread, boolean onStore) {}

    @Override
    public void onNoteSelected(Product selectedNote, boolean onStore) {}

    /**
     * A store-backed selection returns OK with the theme id and closes the screen. Otherwise a
     * toast raised 100 pixels from the vertical centre explains the failure and the screen stays
     * open.
     */
    @Override
    public void onSettingSelected(Theme selected, boolean onStore) {
        if (onStore) {

            // Add the new id to the return intent.
            Intent result = getIntent();
            // The launch intent doubles as the result, so the caller's original extras come back
            // alongside the theme id.
            result.putExtra("theme", selected.themeId);
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            showToastAt("Could not perform purchase. Check network and Google account.", Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL, -100, false);
        }
    }

    /**
     * Sole setter of purchaseManager; both the purchase button and onActivityResult rely on it.
     */
    @Override
    public void onScreenChanged(ActivityResultHandler activityResultHandler, boolean fragmentInstance, boolean onStore) {
        purchaseManager = activityResultHandler;
    }

    @Override
    public void onMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with this code close the screen with OK only on success; cancelled or failed
        // results leave it open.
        if (requestCode == 478349567) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        else {
            // Other results go to the manager first and reach the base class, and through it
            // Facebook, only if the manager declines them; this needs onScreenChanged to have run.
            if (!purchaseManager.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Load the theme to purchase.
        if (extras != null) {
            // A missing key reads as 0, which fails the positive-id check and leads to the close
            // branch below.
            long id = extras.getLong("theme");
            if (id > 0L) {
                theme = TarotRegistry.database.getTheme(id);
            }
        }

        if (theme != null) {

            // Track the optional item
            TarotRegistry.eventTracker.trackEvent(this, "purchase theme -" + theme.title);

            // Initialize the optional purchase loader
            TarotAppController.defaultStateListener.register(this, this, (byte) 0);

            // Resources are captured in a final local for the string lookups below.
            final Resources resources = getResources();

            // Set the layout and get a reference to the background.
            setContentView(LayoutIds.activity_purchase_theme);
            BackgroundView background = (BackgroundView) findViewById(IdRes.background);
            TarotAppController.settingsManager.styleBackground(background);

            TitleView title = (TitleView) findViewById(IdRes.title_view);
            // The title is the theme's title followed by " Theme", with no second label.
            title.setLabels(theme.title + " Theme", null);

            // Show the preview view
            PurchaseThemeView previewView = (PurchaseThemeView) findViewById(IdRes.purchase_theme_view);
            // The preview view renders the theme being offered.
            previewView.setTheme(theme);

            // Add the purchase text.
            final TextView text = (TextView) findViewById(IdRes.purchase_text);
            // Themes without a subtitle fall back to the generic purchase text.
            if (theme.subtitle == null) text.setText(resources.getString(StringIds.purchase_theme_text));
            else text.setText(theme.subtitle);

            TarotAppController.settingsManager.styleText(text, false);

            // Format button text based on price
            Button purchaseButton = (Button) findViewById(IdRes.purchase_button);
            // The label is the localized purchase text, plus a space and the price when one is
            // set.
            String messageText = resources.getString(StringIds.purchase_theme);
            if (theme.price != null) messageText += " " + theme.price;
            purchaseButton.setText(messageText);
            TarotAppController.settingsManager.styleButton(purchaseButton);

            // Load purchase dialog on button press
            purchaseButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Does nothing until the manager arrives through onScreenChanged; this
                    // activity is both the dialog's host and its listener.
                    if (purchaseManager != null) purchaseManager.showSettings(PurchaseThemeActivity.this, theme, PurchaseThemeActivity.this);
                }
            }));

            UpgradeAdView upgradeView = (UpgradeAdView) findViewById(IdRes.upgrade_view);
            // The ad view shows message type 2 with the purchase-or-upgrade text.
            upgradeView.setAdMessage((byte) 2, resources.getString(StringIds.purchase_or_upgrade));

        } else {

            // No theme was found, notify the user and close the activity.
            ViewUtils.logError(this, "onCreate", "No theme passed in.");
            // With no theme no layout is set, so the screen closes right after creation.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Manager shutdown follows the base class cleanup, which stops the access token tracker.
        super.onDestroy();

        // Ensure purchase manager is shutdown.
        if (purchaseManager != null) purchaseManager.onScreenClosed();
    }

}
