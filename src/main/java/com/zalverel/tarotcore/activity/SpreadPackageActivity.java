/*
 * Shows one spread package as a list: a package header row followed by the spreads the database
 * returns for that package, each row opening the spread either directly or through its description
 * screen. onCreate reads the package id from the launching intent, loads the package and registers
 * this activity as a SelectionListener. The list itself is built only in onNoteSelected and
 * onResume, both by loadSpreads, which reserves slot 0 for the header. Each row view carries a
 * SpreadViewHolder as its tag, and the shared itemClickListener reads that tag to find which
 * spread was touched. Billing callbacks and activity results go through the ActivityResultHandler
 * handed over in onScreenChanged.
 */
package com.zalverel.tarotcore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.LabelView;
import com.zalverel.tarotcore.view.SpreadPackageView;

import java.util.List;

public class SpreadPackageActivity extends BaseActivity implements SelectionListener {
    /**
     * Styled by the settings manager in onCreate; not referenced elsewhere here.
     */
    BackgroundView background6;
    /**
     * Created lazily by the adapter for the position-0 row and rebound in onNoteSelected.
     */
    SpreadPackageView packageView;
    ListView list;
    SpreadAdapter adapter;
    
    /**
     * Null until an id above 0 arrives in the intent or onNoteSelected supplies a product;
     * onResume builds no list while it is null.
     */
    Product spreadPackage;
    /**
     * True when CardPrefs reports the pro state; passed to each spread when choosing its icon and
     * deciding whether its price row is shown.
     */
    boolean showLocked;
    View.OnClickListener itemClickListener;
    
    /**
     * Set only by onScreenChanged, so it stays null until the state listener calls back.
     */
    ActivityResultHandler billingHelper;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.spread_package);
        
        // Read once per creation, so a change in pro state shows only after the activity is
        // recreated.
        showLocked = CardPrefs.isPro(this);
        
        background6 = (BackgroundView) findViewById(AppResources.id.background);
        TarotAppController.settingsManager.styleBackground(background6);
        
        list = (ListView) findViewById(android.R.id.list);
        TarotAppController.settingsManager.styleList(list);
        
        // Shared by every row; it must exist before any SpreadViewHolder is built, because each
        // holder wraps it in its touch listener, and no adapter is created until after this line.
        itemClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The holder is the tag of the row root as well as its icon and title, so the
                // lookup works whichever of these views delivers the click.
                SpreadViewHolder viewHolder = (SpreadViewHolder) v.getTag();
                showSpread(viewHolder.position, viewHolder.spread);
            }
        };
        
        // An id of 0, from a missing extra or missing extras, means no package is loaded here.
        long packageId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            packageId = extras.getLong("spread_package", 0);
        }
        
        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        if (packageId > 0) {
            spreadPackage = TarotRegistry.database.getSpreadPackage(db, packageId, true);
        }
        
        // The byte argument is passed through unchanged to the state listener.
        TarotAppController.defaultStateListener.register(this, this, (byte) 0);
    }

    @Override
    public void onEntrySelected(Deck deckEntry, boolean newEntry) {}

    @Override
    public void onReadingSelected(Spread entrySpread, boolean newEntry) {}

    /**
     * Replaces the package and rebuilds the whole adapter, so the header and rows reflect the
     * newly selected product.
     */
    @Override
    public void onNoteSelected(Product product, boolean showingNote) {
        spreadPackage = product;
        packageView.bind(this, spreadPackage);
        
        Spread[] spreads = loadSpreads(null, spreadPackage);
        adapter = new SpreadAdapter(this, spreads);
        list.setAdapter(adapter);
    }

    @Override
    public void onSettingSelected(Theme setting, boolean newSetting) {}

    /**
     * Keeps the handler for purchases and results, and re-reads the current package by its
     * productId so later list rebuilds use fresh data.
     */
    @Override
    public void onScreenChanged(ActivityResultHandler messenger, boolean showingDrawer, boolean screenRefresh) {
        billingHelper = messenger;
        
        if (spreadPackage != null) {
            spreadPackage = TarotRegistry.database.getSpreadPackage(null, spreadPackage.productId, true);
        }
    }

    @Override
    public void onMessage(String message) {
        showToast(message, Toast.LENGTH_LONG);
    }

    /**
     * Position comes from the holder, which getView updates on every bind, so it matches the row
     * currently shown rather than the one the view was first made for.
     */
    private void showSpread(int position, Spread spread) {
        try {
            // Spreads without a resource are the section rows drawn without an icon; touching one
            // only moves it to the top of the list.
            if (spread.hasNoResource()) {
                // Header row without an icon: scroll it to the top.
                list.setSelectionFromTop(position, 0);
            } else {
                if (TarotPreferences.isSkipSpreadDescription(this)) {
                    
                    // Fetches the spread again by id before opening it, so the row's copy is not
                    // the one handed to the card manager.
                    Spread selectedSpread = TarotRegistry.database.getSpread(spread.id);
                    
                    TarotAppController.cardManager.openSpread(this, selectedSpread);
                    
                } else {
                    
                    // Only the spread id travels in the intent; the description screen resolves
                    // the rest.
                    Intent intent = new Intent(this, SpreadDescriptionActivity.class);
                    intent.putExtra("spread", spread.id);
                    
                    startActivity(intent);
                    overridePendingTransition(AppResources.anim.fade_in, AppResources.anim.fade_out);
                }
            }
            
        } catch (Exception e) {
            ViewUtils.logError(this, "viewSpread", e);
        }
    }

    /**
     * Opens the purchase note for the current package; with no package loaded it logs the id from
     * the intent, or 0 when there are no extras.
     */
    public void purchaseSpread() {
        if (spreadPackage != null) {
            billingHelper.showNote(this, spreadPackage, this);
        } else {
            Bundle extras = getIntent().getExtras();
            ViewUtils.log(this, "purchase", "Null SpreadPackage - " + ((extras != null) ? extras.getLong("spread_package") : 0));
        }
    }
    
    /**
     * The billing handler gets first refusal; only results it does not claim reach the default
     * handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Backed by the array from loadSpreads, whose element 0 is an empty placeholder that is never
     * rendered as a spread.
     */
    public class SpreadAdapter extends ArrayAdapter<Spread> {
        
        public SpreadAdapter(Context context, Spread[] spreads) {
            super(context, AppResources.layout.spread_row, spreads);
        }
        
        // Position 0 shows the package view instead of a spread row.
        public View createHeaderView(View convertView, ViewGroup parent) {
            View result = convertView;
            
            if (result == null) {
                
                packageView = new SpreadPackageView(parent.getContext());
                packageView.bind(SpreadPackageActivity.this, spreadPackage);
                
                result = packageView;
            }
            
            return result;
        }
        
        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header type and every other position is a spread row, so the list
            // recycles the two kinds separately and never hands a row view to the header.
            return (position == 0) ? 0 : 1;
        }
        
        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            
            int viewType = getItemViewType(position);
            if (viewType == 0) {
                return createHeaderView(convertView, parent);
            } else {
                // Rows are inflated once and reused; the holder's position and spread are
                // overwritten on each bind so clicks follow the data, not the view.
                View result = convertView;
                
                SpreadViewHolder viewHolder = null;
                
                if (result == null) {
                    LayoutInflater inflater = getLayoutInflater();
                    result = inflater.inflate(AppResources.layout.spread_row, parent, false);
                    
                    viewHolder = new SpreadViewHolder(result);
                    viewHolder.position = position;
                    
                } else {
                    viewHolder = (SpreadViewHolder) result.getTag();
                    viewHolder.position = position;
                }
                
                Spread spread = getItem(position);
                
                // Section rows hide the icon and price and show only a styled label.
                if (spread.hasNoResource()) {
                    viewHolder.icon.setVisibility(View.GONE);
                    viewHolder.priceText.setVisibility(View.GONE);
                    viewHolder.titleText.setText(spread.getTitle());
                    TarotAppController.settingsManager.styleLabel(viewHolder.titleText);
                    
                    viewHolder.spread = spread;
                    
                } else {
                    Resources res = result.getResources();
                    
                    // A result of 0 or less means no icon for this spread, theme and lock state,
                    // and the icon image is cleared.
                    int drawableId = spread.getDrawableId(res, theme, showLocked);
                    if (drawableId > 0) {
                        viewHolder.icon.setVisibility(View.VISIBLE);
                        viewHolder.icon.setImageResource(drawableId);
                        
                        ViewGroup.LayoutParams params = viewHolder.icon.getLayoutParams();
                        
                        // Icon edge by screen class and orientation: screenSize 4 or more gives
                        // 150dp landscape or 200dp portrait, 3 gives 125dp or 150dp, anything
                        // smaller 100dp; for example size 3 in portrait gives a 150dp square.
                        int px;
                        if (TarotAppController.settingsManager.screenSize >= 4) {
                            if (TarotAppController.settingsManager.landscape) {
                                px = ViewUtils.dpToPx(res, 150);
                            } else {
                                px = ViewUtils.dpToPx(res, 200);
                            }
                        } else if (TarotAppController.settingsManager.screenSize >= 3) {
                            if (TarotAppController.settingsManager.landscape) {
                                px = ViewUtils.dpToPx(res, 125);
                            } else {
                                px = ViewUtils.dpToPx(res, 150);
                            }
                        } else {
                            px = ViewUtils.dpToPx(res, 100);
                        }
                        
                        params.width = params.height = px;
                        result.setBackgroundDrawable(null);
                        
                    } else {
                        viewHolder.icon.setImageDrawable(null);
                    }
                    viewHolder.titleText.setPadding(0, 0, 0, 0);
                    TarotAppController.settingsManager.styleTitleFont(viewHolder.titleText, false);
                    viewHolder.titleText.setText(spread.getTitle());
                    TarotAppController.settingsManager.styleRowTitle(viewHolder.titleText);
                    
                    // Only spreads with a sku can carry a price; the price text shows only when
                    // isAvailable reports the spread as not yet usable.
                    if (spread.sku != null) {                
                        boolean purchased = spread.isAvailable(showLocked);
                        if (purchased) {
                            viewHolder.priceText.setVisibility(View.GONE);
                        } else {
                            viewHolder.priceText.setVisibility(View.VISIBLE);
                            viewHolder.priceText.setText(spread.price);
                            TarotAppController.settingsManager.applySubtitleStyle(viewHolder.priceText, false);
                        }
                    } else {
                        viewHolder.priceText.setVisibility(View.GONE);
                    }
                    
                    viewHolder.spread = spread;              
                }

                return result;
            }
        } 
    }
    
    /**
     * Tag object that ties a row view to the spread and list position it currently shows.
     */
    class SpreadViewHolder {
        Spread spread;
        int position;
        
        ImageView icon;
        ImageView divider;
        LabelView titleText;
        LabelView priceText;
        
        
        /**
         * Tags the icon, title and root with this holder and installs the touch listener that
         * animates icon and title before forwarding to itemClickListener.
         */
        public SpreadViewHolder(View result) {
            icon = (ImageView) result.findViewById(AppResources.id.spread_icon);
            icon.setTag(this);
            divider = (ImageView) result.findViewById(AppResources.id.divider);
            TarotAppController.settingsManager.styleDivider(divider);

            titleText = (LabelView) result.findViewById(AppResources.id.title_text);
            titleText.setTag(this);
            priceText = (LabelView) result.findViewById(AppResources.id.price_text);
                
            result.setOnTouchListener(new TextAnimTouchListener(icon, titleText, itemClickListener));
            result.setTag(this);
        }
    }
    
    /**
     * Builds an array one longer than the package's spread list, leaving index 0 for the header,
     * so spread n from the database lands at index n + 1; an empty package yields a one-element
     * array with only the header.
     */
    private Spread[] loadSpreads(SQLiteDatabase db, Product spreadPackage) {
        List<Spread> spreads = TarotRegistry.database.getSpreadsInPackage(db, spreadPackage);
        
        // Slot 0 is reserved for the package header row.
        Spread[] allSpreads = new Spread[spreads.size() + 1];
        
        Spread bundleType = new Spread();
        allSpreads[0] = bundleType;
        
        int i = 1;
        for (Spread spread : spreads) {
            allSpreads[i] = spread;
            ++i;
        }
        
        return allSpreads;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item id Menu.FIRST + 231 is matched again in onOptionsItemSelected.
        menu.add(0, android.view.Menu.FIRST + 231, 0, "Spread Settings");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler is told the screen closed only if it was ever handed over.
        if (billingHelper != null) {
            billingHelper.onScreenClosed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case Menu.FIRST + 231:
            // Opens the preference screen filtered to spread settings via the "preference" extra.
            Intent intent = new Intent(this, AppPreferenceActivity.class);
            intent.putExtra("preference", "spread");
            startActivity(intent);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
    
    /**
     * Rebuilds the list from the database on every resume, so purchases or edits made in other
     * screens appear when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        if (spreadPackage != null) {
            SQLiteDatabase cardDatabase = TarotRegistry.openReadableDatabase();
            Spread[] spreads = loadSpreads(cardDatabase, spreadPackage);
            
            adapter = new SpreadAdapter(this, spreads);
            list.setAdapter(adapter);
        }
    }
}
