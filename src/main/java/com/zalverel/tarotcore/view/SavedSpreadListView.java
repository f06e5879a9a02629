/*
 * Shows the saved spread readings as a list, each row with the spread's icon, a title, an optional
 * subtitle and the date. The constructor picks the icon size from the screen size and orientation
 * and builds a single bitmap cache and placeholder that every row shares. loadCursor, reached
 * through attachActivity, queries saved spreads and either creates SavedSpreadAdapter or swaps its
 * cursor. deleteEntry removes a reading and re-queries, and a tap opens the reading at the tapped
 * position.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SavedReadingCursor;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;

public class SavedSpreadListView extends ListView implements AdapterView.OnItemClickListener,  ActivityAware {

    BaseActivity host;

    SavedSpreadAdapter spreadAdapter;
    /**
     * Cursor shared by getEntry, the adapter and deleteEntry; null before loadCursor and after
     * closeCursor, so getEntry and deleteEntry need loadCursor to have run first.
     */
    SavedReadingCursor cursor;

    /**
     * Square icon size in pixels, used for the placeholder and each row's icon layout params.
     */
    int iconSize;
    BitmapCache bitmapCache;
    Bitmap placeholder;

    public SavedSpreadListView(BaseActivity a) {
        super(a);
        host = a;

        TarotAppController.settingsManager.applyBackground(this, TarotAppController.settingsManager.getTheme().selectorColor);

        Resources res = getResources();
        // Icon sizes in dp: screen size 4 or more gives 150 in landscape and 200 in portrait, size
        // 3 gives 125 and 150, anything smaller gives 100 either way; e.g. size 3 in portrait
        // gives 150 dp.
        if (TarotAppController.settingsManager.screenSize >= 4)
        {
            if (TarotAppController.settingsManager.landscape)
                iconSize =  ViewUtils.dpToPx(res, 150);
            else
                iconSize = ViewUtils.dpToPx(res, 200);
        }
        else
        {
            if (TarotAppController.settingsManager.screenSize >= 3)
            {
                if (TarotAppController.settingsManager.landscape)
                    iconSize =  ViewUtils.dpToPx(res, 125);
                else
                    iconSize = ViewUtils.dpToPx(res, 150);
            }
            else
                iconSize = ViewUtils.dpToPx(res, 100);
        }

        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: a memory class of 64 gives 67108864 bytes, and dividing by 6 leaves 11184810
        // bytes for the cache.
        int cacheSize = 1024 * 1024 * am.getMemoryClass(); // 1MB * heap size
        cacheSize  /= 6;
        this.bitmapCache = new BitmapCache(cacheSize);

        // A square placeholder so rows keep their size while icons load.
        placeholder = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        setOnItemClickListener(this);
    }

    /**
     * Moves the shared cursor to the list index and reads the reading there; the result of
     * moveToPosition is not checked.
     */
    public SavedReading getEntry(int position){
        cursor.moveToPosition(position);
        return cursor.getReading();
    }

    @Override
    public void closeCursor(){

        // The null check lets closeCursor be called more than once, and clearing the field stops
        // loadCursor from closing the same cursor again.
        if (cursor != null){
            cursor.close();
             cursor = null;
        }
    }

    public void loadCursor(Activity activity){

        // The first load creates the adapter and attaches it; later loads only swap the cursor,
        // and changeCursor closes the old one.
        if (spreadAdapter == null){

            if (cursor != null)
                cursor.close();

            cursor = TarotRegistry.database.querySavedSpreads();
            spreadAdapter = new SavedSpreadAdapter(activity, cursor);
            setAdapter(spreadAdapter);
        }
        else
        {
            // replace the data, keep the same adapter
            cursor = TarotRegistry.database.querySavedSpreads();
            spreadAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void attachActivity(BaseActivity activity) {
        loadCursor(activity);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int res, Intent data) {
        return false;
    }

    /**
     * Opens the reading at the list index through the card manager if one is found there.
     */
    public void openEntry(int position){
        SavedReading savedReading = getEntry(position);
        if (savedReading != null)
            TarotAppController.cardManager.openReading(this.host, savedReading);
    }

    @Override
    public void detach(BaseActivity activity) {
    }

    /**
     * Deletes at once, with no dialog, then re-queries so the row leaves the list; needs the
     * adapter that loadCursor creates.
     */
    public void deleteEntry(int position){
        SavedReading savedEntry = getEntry(position);

        if (savedEntry != null){
            TarotRegistry.database.deleteReading(savedEntry.rowId);
            cursor = TarotRegistry.database.querySavedSpreads();
            spreadAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the reading along with its list position, then swaps in a fade transition.
        SavedReading savedReading = getEntry(position);
        if (savedReading != null) {
            // open the saved reading
            TarotAppController.cardManager.openReadingAt(this.host, savedReading, position);
            host.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        }
    }

    @Override
    public void setScrollView(ScrollView scrollView) {
        //noop
    }

    /**
     * Binds each saved-reading row from the shared cursor and sets each new row's icon to load
     * asynchronously.
     */
    public class SavedSpreadAdapter extends CursorAdapter {

        LayoutInflater inflater;

        public SavedSpreadAdapter(Context context,  SavedReadingCursor c) {
            super(context, c);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            SavedSpreadViewHolder entryViewHolder = (SavedSpreadViewHolder) view.getTag();
            SavedReading savedReading = ((SavedReadingCursor) cursor).getReading();

            Spread spread = savedReading.getSpread();
            Resources res = getResources();
            // The icon comes from the spread's drawable for the current theme.
            entryViewHolder.icon.setImageResource(spread.getDrawableId(res, TarotAppController.settingsManager.getTheme(), true));

            // With no title of its own the spread title becomes the title and the subtitle is
            // hidden; otherwise the reading's title leads and the spread title moves to the
            // subtitle.
            if (ViewUtils.isEmpty(savedReading.title)){
                // entry has no title, use the spread
                entryViewHolder.titleText.setText(spread.title);
                entryViewHolder.descriptionText.setVisibility(View.GONE);
            }
            else
            {
                entryViewHolder.titleText.setText(savedReading.title);
                entryViewHolder.descriptionText.setText(spread.title);
                // Visibility is set again here because a recycled row may have had its subtitle
                // hidden.
                entryViewHolder.descriptionText.setVisibility(View.VISIBLE);
            }

            entryViewHolder.dateText.setText(TarotRegistry.dateFormat.format(Long.valueOf(savedReading.timestamp)));
            entryViewHolder.entry = savedReading;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = inflater.inflate(AppResources.LayoutIds.saved_spread_row, parent, false);
            SavedSpreadViewHolder viewHolder = new SavedSpreadViewHolder(view);

            // Every row shares the same placeholder bitmap and bitmap cache built in the
            // constructor.
            viewHolder.icon.setLoadAsync(placeholder);
            viewHolder.icon.setCardLruCache(bitmapCache);

            view.setTag(viewHolder);
            bindView(view, context, cursor);
            return view;
        }
    }

    /**
     * Looks up a row's child views once, sizes its icon and applies the theme's text and divider
     * styles.
     */
    class SavedSpreadViewHolder
    {
        AsyncImageView icon;
        TextView titleText;
        TextView descriptionText;
        TextView dateText;
        ImageView divider;

        SavedReading entry;

        public SavedSpreadViewHolder (View v){

            icon = (AsyncImageView) v.findViewById(AppResources.IdRes.spread_icon);

            // Overrides the layout's icon size with the size chosen in the constructor.
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width = iconSize;
            layoutParams.height = iconSize;

            titleText = (TextView) v.findViewById(AppResources.IdRes.title_text);
            // Long titles are cut at the end with an ellipsis.
            titleText.setEllipsize(TextUtils.TruncateAt.END);

            descriptionText = (TextView) v.findViewById(AppResources.IdRes.description_text);

            dateText = (TextView) v.findViewById(AppResources.IdRes.date_text);

            TarotAppController.settingsManager.applyTitleStyle(titleText, false);
            TarotAppController.settingsManager.applySubtitleStyle(descriptionText, false);
            TarotAppController.settingsManager.applySubtitleStyle(dateText, false);
            divider = (ImageView) v.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);
        }
    }
}
