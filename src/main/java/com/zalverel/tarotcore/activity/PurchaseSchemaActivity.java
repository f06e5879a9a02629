/*
 * Purchase screen for one association schema, loaded by the positive id in the "schema" intent
 * extra; with no such schema the screen logs and closes. Registering with the state listener leads
 * it to call onScreenChanged, which supplies the purchase manager. The purchase button opens that
 * manager's dialog for the schema, and onEntrySelected turns the outcome into a result for the
 * caller or a toast. Activity results are routed to the manager, except those with code 478349567,
 * and the manager is told when the screen is destroyed.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zalverel.tarotcore.view.BrowseAssociationsView;
import com.zalverel.tarotcore.view.TitleView;
import com.zalverel.tarotcore.view.UpgradeAdView;

/**
 * Activity for purchasing an association schema.
 *
 */
public class PurchaseSchemaActivity extends BaseActivity implements SelectionListener {

    /**
     * Schema to purchase.
     */
    Deck schema;

    /**
     * Dependent instance of purchase manager, set by onScreenChanged.
     */
    ActivityResultHandler purchaseManager;

    /**
     * Only a store-backed selection counts as a purchase. It returns OK to the caller with the
     * bought deck's id and closes. Otherwise a toast centred vertically and raised by 100 pixels
     * stays on screen.
     */
    @Override
    public void onEntrySelected(Deck selected, boolean onStore) {
        if (onStore) {

            // Add the new id to the return intent.
            Intent result = getIntent();
            // The launch intent is reused as the result, so the caller gets back its own extras
            // together with the deck id.
            result.putExtra("schema", selected.deckId);
            setResult(RESULT_OK, result);
            finish();
        }
        else {
            showToastAt("Could not perform purchase. Check network and Google account.", Toast.LENGTH_LONG, Gravity.CENTER_VERTICAL, -100, false);
        }
    }

    @Override
    public void onReadingSelected(Spread selectedSpread, boolean onStore) {}

    @Override
    public void onNoteSelected(Product selectedNote, boolean onStore) {}

    @Override
    public void onSettingSelected(Theme selectedSetting, boolean onStore) {}

    /**
     * This is the only place purchaseManager is set; the button and onActivityResult depend on it.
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
        // For this request code only success matters: OK is passed on and the screen closes. Any
        // other result code leaves the screen open.
        if (requestCode == 478349567) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
        else {
            // The purchase manager gets the first chance to consume every other result; the base
            // class sees only the ones it declines. This assumes onScreenChanged has already run.
            if (!purchaseManager.handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate may already have killed the process if no cards are loaded, so
        // everything below assumes card data exists.
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        // Load the schema to purchase.
        if (extras != null) {
            // getLong yields 0 for a missing key, so a missing or zero id leaves schema null and
            // the screen closes.
            long id = extras.getLong("schema");
            if (id > 0L) {
                schema = TarotRegistry.database.getSchema(id);
            }
        }

        if (schema != null) {
            // Resources are captured in a final local for the text and image lookups below.
            final Resources resources = getResources();

            // Track the optional item
            TarotRegistry.eventTracker.trackEvent(this, "purchase schema -" + schema.description);

            // Initialize the optional purchase loader
            TarotAppController.defaultStateListener.register(this, this, (byte) 0);

            // Set the layout and get a reference to the background.
            setContentView(LayoutIds.activity_purchase_schema);
            BackgroundView background = (BackgroundView) findViewById(IdRes.background);
            TarotAppController.settingsManager.styleBackground(background);

            TitleView title = (TitleView) findViewById(IdRes.title_view);
            // The title is the schema's description followed by " Associations", with no second
            // label.
            title.setLabels(schema.description + " Associations", null);

            View panel = findViewById(IdRes.panel);
            TarotAppController.settingsManager.styleRoundedBox(panel, false, true , false);

            ImageView schemaView = (ImageView) findViewById(IdRes.schema_image);
            // The image resource is chosen by the schema itself from the app's resources.
            schemaView.setImageResource(schema.getDrawableResId(resources));

            // Show the preview view
            BrowseAssociationsView previewView = (BrowseAssociationsView) findViewById(IdRes.browse_view);
            // The embedded association browser only previews this schema and does not launch
            // anything from it.
            previewView.setLaunch(false);
            previewView.setSchema(schema);

            // Add the purchase text
            final TextView text = (TextView) findViewById(IdRes.purchase_text);
            text.setText(schema.subtitle);
            TarotAppController.settingsManager.styleText(text, false);

            // Format button text based on price
            Button purchaseButton = (Button) findViewById(IdRes.purchase_button);
            // The label is the localized purchase text, plus a space and the display name when one
            // is set. For example, a string "Purchase" and display name "Full" give "Purchase
            // Full".
            String messageText = resources.getString(StringIds.purchase_association);
            if (schema.displayName != null) messageText += " " + schema.displayName;
            purchaseButton.setText(messageText);
            TarotAppController.settingsManager.styleButton(purchaseButton);

            // Load purchase dialog on button press
            purchaseButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps before onScreenChanged has supplied a manager do nothing; the same
                    // activity receives both the dialog and its selection callback.
                    if (purchaseManager != null) purchaseManager.showEntry(PurchaseSchemaActivity.this, schema, PurchaseSchemaActivity.this);
                }
            }));

            UpgradeAdView upgradeView = (UpgradeAdView) findViewById(IdRes.upgrade_view);
            // The ad view shows message type 3 with the purchase-or-upgrade text.
            upgradeView.setAdMessage((byte) 3, resources.getString(StringIds.purchase_or_upgrade));

        } else {

            // No schema was found, notify the user and close the activity.
            ViewUtils.logError(this, "onCreate", "No schema passed in.");
            // Without a schema no layout is set, so the screen closes right after creation.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The manager is told the screen is gone after the base class has stopped the token
        // tracker.
        super.onDestroy();

        // Ensure purchase manager is shutdown.
        if (purchaseManager != null) purchaseManager.onScreenClosed();
    }

}
