/*
 * Lists an artist's spread packages, with an artist header row first and then one row per product;
 * tapping a product row opens SpreadPackageActivity with that product's id. onCreate loads the
 * artist named by the extra id, or artist 1 when the id is not positive. It fills an array whose
 * index 0 is a placeholder for the header, and the adapter keeps the header and product rows apart
 * as two view types.
 */
package com.zalverel.tarotcore.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.Product;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources.AnimIds;
import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.AppResources.LayoutIds;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;
import com.zalverel.tarotcore.view.AsyncImageView;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.LabelView;
import com.zalverel.tarotcore.view.SpreadArtistView;

import java.util.List;

public class SpreadArtistActivity extends BaseActivity {

    BackgroundView background5;
    ListView list;
    Collection2 artist;
    long artistId;
    SpreadAdapter adapter;

    /**
     * Assigned in onCreate before the adapter exists, because each row holder hands it to its
     * touch listener when the row is built.
     */
    View.OnClickListener rowClickListener;

    /**
     * Tagged on the row, the icon and the title, so the click listener can reach the product from
     * the view it is given.
     */
    class SpreadRowHolder {

        AsyncImageView icon;
        ImageView divider;
        LabelView title;
        Product product;

        public SpreadRowHolder(View row) {
            row.setTag(this);
            this.icon = (AsyncImageView) row.findViewById(IdRes.spread_icon);
            this.icon.setTag(this);
            this.divider = (ImageView) row.findViewById(IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);
            this.title = (LabelView) row.findViewById(IdRes.title_text);
            this.title.setTag(this);
            row.setOnTouchListener(new TextAnimTouchListener(icon, title, rowClickListener));
            row.setTag(this);
        }

    }

    /**
     * Launch failures are logged rather than thrown.
     */
    private void openPackage(Product product) {
        try {
            Intent i = new Intent(this, SpreadPackageActivity.class);
            i.putExtra("spread_package", product.productId);
            startActivity(i);
            overridePendingTransition(AnimIds.fade_in, AnimIds.fade_out);
        }
        catch (Exception ex) {
            ViewUtils.logError(this, "viewPackage", ex);
        }
    }

    public class SpreadAdapter extends ArrayAdapter<Product> {

        public SpreadAdapter(Context context, Product[] spread){
            super(context, LayoutIds.spread_row, spread);
        }

        /**
         * The header view is set to the artist once, when it is created; a recycled header is
         * returned unchanged.
         */
        public View createArtistRow(View convertView, ViewGroup parent) {
            if (convertView == null) {
                SpreadArtistView row = new SpreadArtistView(SpreadArtistActivity.this);
                convertView = row;
                row.setSpreadArtist(artist);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header (type 0) and every other position is a product (type 1).
            // Declaring two types keeps recycled header and product views from being mixed.
            return position != 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {
                convertView = createArtistRow(convertView, parent);
            } else {
                SpreadRowHolder holder;
                View row;
                if(convertView == null){
                    convertView = getLayoutInflater().inflate(LayoutIds.spread_row, parent, false);
                    row = convertView;
                    holder = new SpreadRowHolder(row);
                }else{
                    row = convertView;
                    holder = (SpreadRowHolder) row.getTag();
                }

                // An icon is shown only when the product names a resource that resolves to an id
                // above 0; otherwise its image is cleared.
                Product insert = (Product)getItem(position);
                if (insert.resource != null) {
                    Resources resources = row.getResources();
                    int resId = BitmapUtils.getDrawableId(resources, insert.resource);
                    if (resId > 0) {
                        holder.icon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.icon.getLayoutParams();
                        int src;
                        // The square icon side comes from screen size and orientation: size 4 and
                        // up gives 150 dp landscape or 200 dp portrait, size 3 gives 125 or 150,
                        // and smaller screens give 100. For example, size 3 in portrait gives 150
                        // by 150 dp.
                        if (TarotAppController.settingsManager.screenSize >= 4) {
                            if (TarotAppController.settingsManager.landscape) {
                                src = ViewUtils.dpToPx(resources, 150);
                            } else {
                                src = ViewUtils.dpToPx(resources, 200);
                            }
                        } else {
                            if (TarotAppController.settingsManager.screenSize >= 3) {
                                if (TarotAppController.settingsManager.landscape) {
                                    src = ViewUtils.dpToPx(resources, 125);
                                } else {
                                    src = ViewUtils.dpToPx(resources, 150);
                                }
                            } else {
                                src = ViewUtils.dpToPx(resources, 100);
                            }
                        }
                        params.width = src;
                        params.height = src;
                        holder.icon.loadCard(resId, src, src);
                        row.setBackgroundDrawable(null);
                    }
                    else {
                        holder.icon.setImageDrawable(null);
                    }
                }
                else {
                    holder.icon.setImageDrawable(null);
                }
                holder.title.setPadding(0,0,0,0);
                TarotAppController.settingsManager.styleLabel(holder.title, false);
                holder.title.setText(insert.title);
                TarotAppController.settingsManager.styleRowTitle(holder.title);
                // The product is set again on every bind, so a recycled row opens the product it
                // now shows.
                holder.product = insert;
            }

            return convertView;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_spread_artist);
        background5 = (BackgroundView)findViewById(IdRes.background);
        TarotAppController.settingsManager.styleBackground(background5);
        list = (ListView)findViewById(android.R.id.list);

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // artistId stays 0 when there are no extras.
            artistId = extras.getLong("spread_artist");
        }

        SQLiteDatabase db = TarotRegistry.openReadableDatabase();
        if (artistId > 0) {
            artist = TarotRegistry.database.loadArtist(db, artistId);
        }
        else {
            artist = TarotRegistry.database.loadArtist(db, 1);
        }
        // If no artist is found, no adapter is set and the list stays empty.
        if (artist != null) {
            List<Product> narr = TarotRegistry.database.getArtistSpreadPackages(db, artist);
            // first row is the artist header
            Product[] spreadList = new Product[narr.size()+1];
            // The placeholder is never read, since position 0 is drawn by createArtistRow.
            Product first = new Product();
            spreadList[0] = first;
            int i = 1;
            for (Product product : narr) {
                spreadList[i++] = product;
            }

            rowClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SpreadRowHolder holder = (SpreadRowHolder)view.getTag();
                    Product selected = holder.product;
                    openPackage(selected);
                }
            };

            adapter = new SpreadAdapter(this, spreadList);
            list.setAdapter(adapter);
            TarotAppController.settingsManager.styleList(list);
        }
    }
}
