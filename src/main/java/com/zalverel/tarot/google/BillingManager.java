/*
 * Runs in-app purchases for tarot content. On construction it starts the billing helper and,
 * depending on a type code, asks the store about one group of content. It then copies ownership
 * and prices into the local database and tells the SelectionListener what changed. Three inner
 * listeners handle those queries; each builds its SKU list from the database and keeps the fetched
 * rows, so its result callback updates those same objects. The show methods launch a purchase for
 * a single item and, on success, mark it owned through the save methods. Activity results must be
 * forwarded through handleActivityResult, and onScreenClosed disposes of the helper.
 */
package com.zalverel.tarot.google;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.zalverel.billing.util.BillingHelper;
import com.zalverel.billing.util.BillingResult;
import com.zalverel.billing.util.Inventory;
import com.zalverel.billing.util.Purchase;
import com.zalverel.billing.util.SkuDetails;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements ActivityResultHandler {
    /**
     * Stays null if the BillingHelper constructor throws inside setupHelper; every other method
     * checks for null before using it.
     */
    public BillingHelper helper;
    Context context;
    /**
     * The type code picks the query made once setup succeeds: 2 covers spreads and spread
     * packages, 3 decks, 4 themes, and 0 only reports a screen change with no purchase or price
     * changes. Any other value sets up billing without a query. Results reach the listener through
     * callbacks, not through the constructor.
     */
    public BillingManager(final Context context, final SelectionListener listener, final byte type) {
        // set up the in-app billing system
        this.context = context;

        setupHelper(context, new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // On a failed setup nothing is queried, so the screen gets no onScreenChanged call
                // from this instance.
                if (!result.isSuccess()) {
                    ViewUtils.log(this, "onCreate", "Problem setting up in-app billing: " + result);
                    // The flag starts true and is static, so only the first failed setup in the
                    // process shows the message; later failures are only logged.
                    if (errorShown) {
                        errorShown = false;
                        listener.onMessage(
                                "In-app Purchase System Error - Try updating to the latest version of the Google Play Store");
                    }
                    return;
                }

                // Guards the case where setup reports success but the helper field is unset.
                if (helper!=null) {
                    if (type==2) {
                        ProductInventoryListener packagesListener = new ProductInventoryListener(listener);
                        // The pro flag is passed to both database queries, so the SKU list matches
                        // the set of spreads and packages the database returns for that version.
                        boolean paid = CardPrefs.isPro(context);
                        helper.queryInventoryAsync(true, packagesListener.getSpreadAndPackageSkus(paid), packagesListener);
                    } else if (type == 3) {
                        SchemaInventoryListener schemasListener = new SchemaInventoryListener(listener);
                        helper.queryInventoryAsync(true, schemasListener.getSchemaSkus(), schemasListener);
                    } else if (type == 4) {
                        ThemeInventoryListener themesListener = new ThemeInventoryListener(listener);
                        helper.queryInventoryAsync(true, themesListener.getThemeSkus(), themesListener);
                    } else if (type == 0) {
                        listener.onScreenChanged(BillingManager.this, false, false);
                    }
                }
            }
        });
    }

    @Override
    public void onScreenClosed() {
        if (helper!=null) helper.dispose();
    }

    /**
     * Shared by all instances; it is cleared after the first setup error message and never set
     * back to true here.
     */
    public static boolean errorShown = true;

    /**
     * Builds the helper with a key from ViewUtils.decode, turns debug logging off, then starts
     * setup with the given callback. Any exception is logged and swallowed; if it happens before
     * startSetup, the callback never runs.
     */
    public void setupHelper(Context context, BillingHelper.OnSetupFinishedListener listener) {
        try {
            helper = new BillingHelper(context,
                    ViewUtils.decode("Z^^U^}VYUp|f\u007f|~P.`'UVFRQVVXTVF/VZ^^UTp\\TVFRVmTxb\\}Uao@Ue#|Z^Su~\\vE\"cx!C$M G&T]A&XR@#T_Ytux$`MA&@eY~ anG{O\".~V['/u`vx`OPf_^]\"<'FY'xmXsG'q\\[`FUqCs\\zQPfU&{b$u#gv]_dx c\"s$Q\\'Y@\u007f_.AF%NQ!X8CgZ[gUgtZpf&TBp<D[//%_Tofz]Oq$$AVqMYuMrF#vcFZx{f^C.]Yy yNrENd]a&xUV|Q~#Q<r\u007fMDAA\u007fa@`umUFmofU\\b%gxO&~XcegR.Qsy/'sZrgvEOqa/Z]M[Y yG#zv]GzOZvQs.Z[T_\u007fQs]Sa[uFvRz[sc}%F}{mQ ES[CaBZcndG%a8rcu{\\q[yQP@G\\f{gt!\\<pF^SVFVU",23));
            helper.enableDebugLogging(false);
            helper.startSetup(listener);
        }catch (Exception e) {
            ViewUtils.logError(this, "initInApp", e);
        }
    }

    public void saveSchema(Deck schema) {
        // The card manager is reset before the deck is marked unlocked and written, with null
        // passed as the database argument.
        TarotRegistry.cardManager.resetCards();
        schema.setUnlocked(true);
        TarotRegistry.database.updateDeck(null, schema);
    }

    public void saveSpread(Spread spread) {
        spread.setUnlocked(true);
        spread.iconResId = 0;
        TarotRegistry.database.updateSpread(null, spread);
    }

    /**
     * Unlike saveSchema and saveSpread, this opens a writable database and passes it to
     * updateProduct.
     */
    public void savePackage(Product aPackage) {
        aPackage.purchased = true;
        SQLiteDatabase database = TarotRegistry.openWritableDatabase();
        TarotRegistry.database.updateProduct(database, aPackage);
    }

    /**
     * Keeps the spreads and packages it queried so that onQueryInventoryFinished can update
     * exactly those objects.
     */
    class ProductInventoryListener implements BillingHelper.QueryInventoryFinishedListener {
        public List<Spread> spreads;
        public List<Product> packages;
        SelectionListener listener;

        ProductInventoryListener(SelectionListener listener) {
            this.listener = listener;
        }

         /**
          * Fills the spreads and packages fields as a side effect. Because the result callback
          * reads those fields, this must run before the query is launched, as the constructor does
          * by passing its result as the SKU list. Spread SKUs come first, then package SKUs.
          */
         public List<String> getSpreadAndPackageSkus(boolean fullVersion) {
            List<String> skus = new ArrayList();

            SQLiteDatabase database = TarotRegistry.openReadableDatabase();

            spreads = TarotRegistry.database.getSpreads(database, true, fullVersion);
            for (Spread spread : spreads) {
                skus.add(spread.sku);
            }


            packages = TarotRegistry.database.getSpreadPackages(database, true, fullVersion);
            for (Product aPackage : packages) {
                skus.add(aPackage.sku);
            }

            return skus;
        }

    // Listener that's called when we finish querying the items and subscriptions we own
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            // A failed query returns before any database write and before the listener is
            // notified.
            if (result.isFailure()) return;

            SQLiteDatabase database = TarotRegistry.openWritableDatabase();
            boolean purchaseChanged = false;
            boolean priceChanged = false;

            if (spreads!=null) {
                for (Spread spread : spreads) {
                    boolean unlocked =  false;
                    String price = null;
                    boolean changed;
                    // An owned spread is unlocked and keeps its stored price. An unowned one takes
                    // the store's price, or null when the store returned no details for that SKU.
                    if (inventory.hasPurchase(spread.sku)) {
                        unlocked = true;
                        price = spread.price;
                    } else {

                        SkuDetails purchase = inventory.getSkuDetails(spread.sku);
                        if (purchase!=null) {
                            price = purchase.getPrice();
                        }
                    }

                    // Tracks change per item and overall. For example, an unowned spread that was
                    // already locked, stored at 0.99 with a store price of 1.99, gives
                    // updateUnlocked false and updatePrice true. That sets priceChanged and writes
                    // the row, while purchaseChanged stays false.
                    changed = spread.updateUnlocked(unlocked);
                    if (changed) purchaseChanged = true;

                    if (spread.updatePrice(price)) {
                        priceChanged = true;
                        changed= true;
                    }

                    // Only rows whose lock state or price changed are written, all through the one
                    // writable database opened above.
                    if (changed) {
                        TarotRegistry.database.updateSpread(database, spread);
                    }
                }
            }

            if (packages!=null) {
                for (Product aPackage : packages) {
                    boolean unlocked =  false;
                    String price = null;
                    boolean changed;
                    // Same rule as for spreads: owned packages keep their stored price, and
                    // unowned ones take the store price or null.
                    if (inventory.hasPurchase(aPackage.sku)) {
                        unlocked = true;
                        price = aPackage.price;
                    } else {

                        SkuDetails purchase = inventory.getSkuDetails(aPackage.sku);

                        if (purchase!=null) {
                            price = purchase.getPrice();
                        }
                    }

                    changed = aPackage.setPurchased(unlocked);
                    if (changed) purchaseChanged = true;

                    if (aPackage.setPrice(price)) {
                        priceChanged = true;
                        changed = true;
                    }
                    if (changed) {
                        TarotRegistry.database.updateProduct(database, aPackage);
                    }
                }
            }
            // Reports one combined result after both lists are processed: whether any ownership
            // changed and whether any price changed.
            if (listener!=null) listener.onScreenChanged(BillingManager.this, purchaseChanged, priceChanged);
        }
    }

    /**
     * Works like ProductInventoryListener but for decks, which use the deck name as their SKU.
     */
    class SchemaInventoryListener implements BillingHelper.QueryInventoryFinishedListener {
        List<Deck> schemas;
        SelectionListener listener;

        SchemaInventoryListener(SelectionListener listener) {
            this.listener = listener;
        }

        public List<String> getSchemaSkus() {
            List<String> skus = new ArrayList<>();

            // The fetched decks are kept in the schemas field for the result callback, so this
            // must run before the query is launched.
            schemas = TarotRegistry.database.getProSchemas(null, false);
            for (Deck deck : schemas) {
                skus.add(deck.name);
            }


            return skus;
        }

        // Listener that's called when we finish querying the items and subscriptions we own
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) return;

            boolean changed;
            boolean purchaseChanged = false;
            boolean priceChanged = false;

            // When no list was fetched, the query result is only logged, but the listener is still
            // notified with both flags false.
            if (schemas !=null) {
                SQLiteDatabase database = TarotRegistry.openWritableDatabase();
                for (Deck deck : schemas) {
                    boolean unlocked =  false;
                    String price = null;
                    // An owned deck keeps its current displayName as the value passed on; an
                    // unowned one takes the store price or null.
                    if (inventory.hasPurchase(deck.name)) {
                        unlocked = true;
                        price = deck.displayName;
                    } else {

                        SkuDetails purchase = inventory.getSkuDetails(deck.name);
                        if (purchase!=null) {
                            price = purchase.getPrice();
                        }
                    }

                    changed = deck.changeUnlocked(unlocked);
                    if (changed) purchaseChanged = true;

                    if (deck.updateDisplayName(price)) {
                        priceChanged = true;
                        changed= true;
                    }

                    // Only changed decks are written back.
                    if (changed) {
                        TarotRegistry.database.updateDeck(database, deck);
                    }

                }
            } else {
                ViewUtils.log(this, "onQueryInventoryFinished", "No schemas to query?");
            }

            if (listener!=null) listener.onScreenChanged(BillingManager.this, purchaseChanged, priceChanged);
        }
    }

    public void saveTheme(Theme theme) {
        theme.setPurchased(true);
        TarotRegistry.database.updateTheme(null, theme);
    }

    /**
     * Works like the other inventory listeners but for themes, keyed by theme SKU.
     */
    class ThemeInventoryListener implements BillingHelper.QueryInventoryFinishedListener {
        List<Theme> themes;
        SelectionListener listener;

        ThemeInventoryListener(SelectionListener listener) {
            this.listener = listener;
        }

        public List<String> getThemeSkus() {
            List<String> skus = new ArrayList<>();

            // The fetched themes are kept for the result callback, so this must run before the
            // query is launched.
            themes = TarotRegistry.database.getThemes(null, false);
            for (Theme theme : themes) {
                skus.add(theme.sku);
            }


            return skus;
        }

        // Listener that's called when we finish querying the items and subscriptions we own
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            if (result.isFailure()) return;

            boolean changed;
            boolean purchaseChanged = false;
            boolean priceChanged = false;

            // Without a fetched list, nothing is written and the listener is told that nothing
            // changed.
            if (themes !=null) {
                SQLiteDatabase database = TarotRegistry.openWritableDatabase();
                for (Theme theme : themes) {
                    boolean unlocked =  false;
                    String price = null;
                    // Owned themes keep their stored price, and unowned ones take the store price
                    // or null.
                    if (inventory.hasPurchase(theme.sku)) {
                        unlocked = true;
                        price = theme.price;
                    } else {

                        SkuDetails purchase = inventory.getSkuDetails(theme.sku);
                        if (purchase!=null) {
                            price = purchase.getPrice();
                        }
                    }

                    changed = theme.setPurchasedIfChanged(unlocked);
                    if (changed) purchaseChanged = true;

                    if (theme.setPrice(price)) {
                        priceChanged = true;
                        changed= true;
                    }

                    // Only changed themes are written back.
                    if (changed) {
                        TarotRegistry.database.updateTheme(database, theme);
                    }

                }
            } else {
                ViewUtils.log(this, "onQueryInventoryFinished", "No themes to query?");
            }

            if (listener!=null) listener.onScreenChanged(BillingManager.this, purchaseChanged, priceChanged);
        }
    }

    @Override
    public synchronized void showEntry(BaseActivity activity, final Deck deck, final SelectionListener listener) {
        try {
            // Launches a purchase with the deck name as both the SKU and the last argument, using
            // request code 669. The outcome arrives later through this callback, which only runs
            // if the activity forwards its results to handleActivityResult.
            if (helper!=null) helper.launchPurchaseFlow(activity, deck.name, 669, new BillingHelper.OnPurchaseFinishedListener() {

                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    // On failure the deck is not saved and the listener gets false; on success the
                    // deck is saved as unlocked before the listener gets true.
                    if (result.isFailure()) {
                        listener.onEntrySelected(deck, false);
                    } else {
                        saveSchema(deck);
                        listener.onEntrySelected(deck, true);
                    }
                }}, deck.name);
            else {
                // Without a helper the user sees a toast and the listener is never called.
                activity.showToast("Could not make purchase. Try updating your Play Store app.", Toast.LENGTH_LONG);
                ViewUtils.log(this, "launchSchemaPurchase", "aHelper=null");
            }

        } catch (Exception e) {
            // An exception while launching is only logged, so the listener is not called in that
            // case either.
            ViewUtils.logError(this, "launchSchemaPurchase", e);
        }
    }

    @Override
    public synchronized void showReading(BaseActivity activity, final Spread spread, final SelectionListener listener) {

        try {

            // Same flow as showEntry, but keyed by the spread SKU and saved through saveSpread,
            // which also clears the spread's icon resource.
            if (helper!=null) helper.launchPurchaseFlow(activity, spread.sku, 669, new BillingHelper.OnPurchaseFinishedListener() {

                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                    if (result.isFailure()) {
                        listener.onReadingSelected(spread, false);
                    } else {
                        saveSpread(spread);
                        listener.onReadingSelected(spread, true);
                    }
                }}, spread.sku);
            else {
                activity.showToast("Could not make purchase. Try updating your Play Store app.", Toast.LENGTH_LONG);
                ViewUtils.log(this, "launchSpreadPurchase", "aHelper=null");
            }

        } catch (Exception e) {
            ViewUtils.logError(this, "launchPurchase", e);
        }

    }


    @Override
    public synchronized void showNote(BaseActivity activity, final Product product, final SelectionListener listener) {
        try {
            // Same flow as showEntry, keyed by the product SKU and saved through savePackage.
            if (helper!=null) helper.launchPurchaseFlow(activity, product.sku, 669, new BillingHelper.OnPurchaseFinishedListener() {

                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        listener.onNoteSelected(product, false);
                    } else {
                        savePackage(product);
                        listener.onNoteSelected(product, true);
                    }
                }}, product.sku);
            else {
                activity.showToast("Could not make purchase. Try updating your Play Store app.", Toast.LENGTH_LONG);
                ViewUtils.log(this, "launchPackagePurchase", "aHelper=null");
            }

        } catch (Exception e) {
            ViewUtils.logError(this, "launchPackagePurchase", e);
        }
    }

    @Override
    public synchronized void showSettings(BaseActivity activity, final Theme theme, final SelectionListener listener) {
        try {
            // Same flow as showEntry, keyed by the theme SKU and saved through saveTheme.
            if (helper!=null) helper.launchPurchaseFlow(activity, theme.sku, 669, new BillingHelper.OnPurchaseFinishedListener() {

                @Override
                public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                    if (result.isFailure()) {
                        listener.onSettingSelected(theme, false);
                    } else {
                        saveTheme(theme);
                        listener.onSettingSelected(theme, true);
                    }
                }}, theme.sku);
            else {
                activity.showToast("Could not make purchase. Try updating your Play Store app.", Toast.LENGTH_LONG);
                ViewUtils.log(this, "launchThemePurchase", "aHelper=null");
            }

        } catch (Exception e) {
            ViewUtils.logError(this, "launchThemePurchase", e);
        }
    }

    //region Implement ActivityResultHandler
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the helper, which completes any pending purchase callback. Returns
        // false when there is no helper, so the caller can handle the result itself.
        if (helper != null) return helper.handleActivityResult(requestCode, resultCode, data);
        return false;
    }
    //endregion
}
