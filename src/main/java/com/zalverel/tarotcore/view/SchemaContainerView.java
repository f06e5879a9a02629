/*
 * Shows the available decks in one of two layouts, chosen by a boolean config resource: a grid of
 * image cells fed by SchemaGridAdapter, or a MenuListLayout of labelled rows. The constructor
 * builds a layout straight away. attachActivity then rebuilds it and calls setActivity, which
 * stores the activity and, in grid mode, loads the filtered deck list into a new adapter. Every
 * item click handler starts screens through the stored activity field, so setActivity must run
 * before any item is tapped. In grid mode, a view below the grid may be added, and an empty-state
 * view shows when no decks pass the filter.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Deck;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BrowseAssociationsActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.PurchaseSchemaActivity;
import com.zalverel.tarotcore.activity.ShowSchemaListActivity;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ViewTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that displays the available schemas, either as a grid or as a menu list.
 *
 */
public class SchemaContainerView extends RelativeLayout
{
    GridView gridView;
    MenuListLayout menuList;

    SchemaGridAdapter adapter;

    BrowseCardsActivity activity;

    /**
     * Layout marker: 0 until a layout is built, 1 after buildGridView, 2 after buildMenuList.
     */
    byte state = 0;

    /**
     * Set from CardPrefs.isPro; when true, the adapter neither shows lock icons nor routes taps to
     * the purchase screen.
     */
    boolean isTablet;

    public SchemaContainerView(Context context)
    {
        super(context);
        isTablet = CardPrefs.isPro(context);
        if (getResources().getBoolean(AppResources.ConfigResources.showSchemaGridView))
            buildGridView();
        else
            buildMenuList();
    }

    private void buildGridView()
    {
        // Clears the previous layout first, so switching between grid and list never stacks both,
        // and nulls the other layout's field.
        this.removeAllViews();
        menuList = null;

        // The cast requires the view to be created with an Activity context; any other Context
        // throws ClassCastException here.
        final Activity activity = (Activity) getContext();
        gridView = new GridView(activity);
        // A fully transparent drawable (colour 0) hides the grid's selection highlight.
        gridView.setSelector(new ColorDrawable(0));
        // Spacing values are in pixels, so at densities of 320 or more the cells get a 2 px gap;
        // below that they touch.
        if (TarotAppController.settingsManager.screenDensity >= 320) {
            gridView.setVerticalSpacing(2);
            gridView.setHorizontalSpacing(2);
        }

        gridView.setNumColumns(getNumColumns());
        // Set up the empty view
        EmptyStateView emptyView = new EmptyStateView(activity);
        emptyView.setIconName("cardtype_courts");
        emptyView.setDescription("You have no visible associations.");
        emptyView.setAction("Show Associations", new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent i = new Intent(activity, ShowSchemaListActivity.class);
                // The result returns to the activity's onActivityResult with request code 890.
                activity.startActivityForResult(i, 890);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        });
        // setEmptyView only toggles the visibility of the empty view, so it must also be added to
        // this layout (centred below) to appear; it shows when setActivity sets a null adapter.
        gridView.setEmptyView(emptyView);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_IN_PARENT);
        lp.bottomMargin = ViewUtils.dpToPx(getResources(), 20);
        this.addView(emptyView, lp);

        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // createScreenView may return null; in that case the grid fills the whole layout.
        View adView = TarotAppController.defaultStateListener.createScreenView(getContext(), null, (byte) 7);
        if (adView != null) {
            LayoutParams adlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            adlp.addRule(ALIGN_PARENT_BOTTOM);
            // A fixed id is needed because the grid's ABOVE rule refers to the bottom view by id.
            adView.setId(8495);
            this.addView(adView, adlp);

            lp.addRule(ABOVE, adView.getId());
        }

        this.addView(gridView, lp);
        state = 1;
    }

    /**
     * Set up the menu list style.
     */
    public void buildMenuList()
    {
        this.removeAllViews();
        gridView = null;

        menuList = new MenuListLayout(getContext());
        menuList.setUseHeader(true);
        // Pull up list of decks from database
        List<Deck> decks = TarotRegistry.database.getDecks();
        List<LabelledItem> items = new ArrayList<>(decks.size());
        for (Deck d : decks) {
            items.add(new LabelledItem(d.deckId, d.description, d));
        }

        OnClickListener itemClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click handler expects the tapped row's tag to be its LabelledItem, whose key
                // holds the deck's deckId.
                LabelledItem item = (LabelledItem) v.getTag();
                Intent i = new Intent(activity, BrowseAssociationsActivity.class);
                i.putExtra("schema", item.key);
                activity.startActivity(i);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        };
        menuList.setItems(items, itemClickListener);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);

        addView(menuList, lp);
        state = 2;
    }

    /**
     * Call to attach the main activity for the card browser. Rebuilds the layout as a grid or as a menu list,
     * depending on the configuration.
     *
     * @param activity The main activity.
     */
    public void attachActivity(BrowseCardsActivity activity)
    {
        // Re-reads the pro flag and throws away the layout built by the constructor, so the
        // activity is always attached to a fresh layout.
        isTablet = CardPrefs.isPro(activity);
        if (getResources().getBoolean(AppResources.ConfigResources.showSchemaGridView))
            buildGridView();
        else
            buildMenuList();
        // Must come after the rebuild, because setActivity only fills a grid that already exists.
        setActivity(activity);
    }

    /**
     * Column count comes from one of two integer resources, picked by the landscape flag in the
     * settings manager.
     */
    public int getNumColumns()
    {
        final Resources resources = getContext().getResources();
        if (TarotAppController.settingsManager.landscape)
            return resources.getInteger(AppResources.IntegerIds.encyclopedia_columns_landscape);
        else
            return resources.getInteger(AppResources.IntegerIds.encyclopedia_columns);
    }

    public void setActivity(BrowseCardsActivity act)
    {
        activity = act;
        // In menu-list mode only the activity is stored; the list was filled when it was built.
        if (gridView != null) {
            List<Deck> decks = TarotRegistry.database.getDecks();
            decks = TarotRegistry.filterAssociations(act, decks);

            // An empty filtered list leaves the adapter null, which makes the grid show its empty
            // view.
            if (!decks.isEmpty()) {
                adapter = new SchemaGridAdapter(act, decks, getNumColumns());
                gridView.setAdapter(adapter);
            }
            else {
                gridView.setAdapter(null);
            }
        }
    }

    /**
     * Caches one grid cell's child views and the deck it currently shows; it is stored as the tag
     * of both the cell and its image.
     */
    class SchemaGridViewHolder
    {
        AsyncImageView imageView;
        ImageView lockIcon;
        TextView titleText;
        ImageView divider;
        Deck item;

        public SchemaGridViewHolder(View view)
        {
            lockIcon = (ImageView) view.findViewById(AppResources.IdRes.lock_image);
            // On large screens the lock icon is moved 10 dp in from the top and right edges.
            if (ViewUtils.isLargeScreen(view.getContext())) {
                RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) lockIcon.getLayoutParams());
                int topMargin;
                topMargin = ViewUtils.dpToPx(view.getResources(), 10);
                lp.rightMargin = lp.topMargin = topMargin;
            }
            imageView = ((AsyncImageView) view.findViewById(AppResources.IdRes.image_view));
            if (imageView != null) {
                imageView.setCenterShadow(2);
            }
            titleText = (TextView) view.findViewById(AppResources.IdRes.title_text);
            divider = (ImageView) view.findViewById(AppResources.IdRes.divider);
        }
    }

    /**
     * Adapter to supply content to the grid view.
     */
    public class SchemaGridAdapter extends ArrayAdapter<Deck>
    {
        Bitmap placeholderBitmap;
        boolean showTitles = true;
        LayoutInflater inflater;
        int cellSize;

        public SchemaGridAdapter(Context context, List<Deck> options, int numColumns)
        {
            super(context, 0, options);
            inflater = LayoutInflater.from(context);
            cellSize = computeCellSize(context, numColumns);
            // A blank cellSize-square ARGB bitmap shown while each deck image loads.
            placeholderBitmap = Bitmap.createBitmap(cellSize, cellSize, Bitmap.Config.ARGB_8888);
        }

        private int computeCellSize(Context context, int numColumns)
        {
            int w = TarotAppController.settingsManager.screenWidth;
            // Integer division of the screen width: for example, 1080 px over 3 columns gives 360
            // px cells. A column count of 0 would throw ArithmeticException.
            return w / numColumns;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            SchemaGridViewHolder holder;
            try {
                // A recycled cell already carries its holder as its tag, so only the inflate
                // branch wires up listeners and sizes.
                if (convertView != null) {
                    holder = (SchemaGridViewHolder) convertView.getTag();
                }
                else {
                    convertView = LayoutInflater.from(getContext()).inflate(
                            AppResources.LayoutIds.schema_grid_item, parent, false);
                    holder = new SchemaGridViewHolder(convertView);
                    convertView.setTag(holder);
                    // itemClickListener gets the holder from the tapped view's tag, which is why
                    // the image's tag is set to the holder just below.
                    holder.imageView.setOnTouchListener(touchListener);
                    holder.imageView.setLoadAsync(placeholderBitmap);
                    holder.imageView.setTag(holder);

                    ViewGroup.LayoutParams lp = holder.imageView.getLayoutParams();
                    // Makes the image a cellSize square to match the placeholder and the size used
                    // for loading.
                    lp.height = lp.width = cellSize;

                    convertView.setTag(holder);
                }

                Deck item = getItem(position);

                // Associate the schema with the view holder.
                holder.item = item;

                // Set up texts
                String title = org.apache.commons.lang3.text.WordUtils.capitalize(item.description);
                holder.titleText.setText(title);

                // Show the lock icon for locked schemas
                if (!isTablet && item.name != null && !item.isAvailable() && holder.lockIcon != null) {
                    holder.lockIcon.setVisibility(View.VISIBLE);
                }

                if (showTitles) {
                    TarotAppController.settingsManager.styleBodyText(holder.titleText, false);
                    int resId = item.getDrawableResId(getResources());
                    // A positive drawable id loads the image at cellSize; otherwise the image is
                    // cleared and hidden so a recycled cell keeps no stale picture.
                    if (resId > 0) {
                        holder.imageView.loadCard(resId, cellSize, cellSize);
                        holder.imageView.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.imageView.setImageBitmap(null);
                        holder.imageView.setVisibility(View.GONE);
                    }
                }
                else {
                    // Without titles, the image is left as it was and only the text style changes.
                    TarotAppController.settingsManager.styleWhiteText(holder.titleText);
                }
            }
            catch (Exception e) {
                // Errors are logged and whatever convertView holds is returned, which is null if
                // inflation itself failed.
                ViewUtils.logError(this, "getView", e);
            }
            return convertView;
        }

        OnClickListener itemClickListener = new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final SchemaGridViewHolder holder = (SchemaGridViewHolder) view.getTag();

                // Locked schemas lead to the purchase screen.
                if (!isTablet && holder.item.name != null && !holder.item.isAvailable()
                        && holder.lockIcon != null) {
                    Intent i = new Intent(activity, PurchaseSchemaActivity.class);
                    i.putExtra("schema", holder.item.deckId);
                    activity.startActivityForResult(i, 47583);
                    activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                }
                else {
                    Intent i = new Intent(activity, BrowseAssociationsActivity.class);
                    i.putExtra("schema", holder.item.deckId);
                    activity.startActivity(i);
                    activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                }
            }
        };

        /**
         * Field initialisers run in textual order, so itemClickListener is already assigned here;
         * moving this line above it would wrap null.
         */
        ViewTouchListener touchListener = new ViewTouchListener(itemClickListener);
    }
}
