/*
 * Shows the stored day-card readings as a scrolling list, one row per reading with the card image,
 * its date and the card name. The constructor sizes the card images once and builds a single
 * bitmap cache and placeholder that every row shares. loadCursor, reached through attachActivity,
 * queries the day cards and either creates the adapter or points the existing one at the new
 * cursor. DayCardAdapter inflates each row, keeps a DayCardViewHolder as the row's tag and fills
 * it from the reading at the cursor's position. Taps open the card pager at the tapped position,
 * and confirmRemove deletes an entry after a dialog and re-queries the list.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SavedReadingCursor;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;

public class DayCardListView extends ListView implements AdapterView.OnItemClickListener, ActivityAware {

    /**
     * Activity used to open readings, show the removal dialog and start the card pager.
     */
    BaseActivity host;

    DayCardAdapter dayCardAdapter;
    /**
     * Cursor shared by getEntry, the adapter and the delete path; it is replaced on every re-query
     * and is null before loadCursor and after closeCursor, so getEntry needs loadCursor to have
     * run first.
     */
    SavedReadingCursor dayCursor;

    /**
     * Card size in pixels after scaling, used for the placeholder, the row layout params and image
     * loading.
     */
    int cardWidth;
    int cardHeight;
    /**
     * Decode sample size computed once in the constructor, since every row draws cards at the same
     * size.
     */
    int sampleSize;
    BitmapCache bitmapCache;
    Bitmap placeholder;

    public DayCardListView(BaseActivity a) {
        super(a);
        host = a;

        cardWidth = TarotRegistry.cardManager.cardWidth;
        cardHeight = TarotRegistry.cardManager.cardHeight;
        // Compound assignment truncates the double product back to int, e.g. a width of 101
        // becomes 111 when large (111.1) and 70 otherwise (70.7).
        if (TarotAppController.settingsManager.isLarge()){
            // enlarge the cards, otherwise shrink them
            cardWidth *= 1.1d;
            cardHeight *= 1.1d;
        }
        else{
            cardWidth *= 0.7d;
            cardHeight *= 0.7d;
        }

        // calculate once for all rows
        Resources res = getResources();
        // Derives the sample size from the card image file's own dimensions and the scaled target
        // size, so full-size files are decoded smaller for the list.
        sampleSize = BitmapUtils.calculateSampleSize(res.getInteger(AppResources.IntegerIds.card_file_width), res.getInteger(AppResources.IntegerIds.card_file_height), cardWidth, cardHeight);

        ActivityManager am = (ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE);
        // Example: a memory class of 64 gives 67108864 bytes, and dividing by 6 leaves 11184810
        // bytes for the cache.
        int cacheSize = 1024 * 1024 * am.getMemoryClass(); // 1MB * heap size
        cacheSize /= 6;
        bitmapCache = new BitmapCache(cacheSize);

        // placeholder bitmap for asynchronous loading
        placeholder = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);

        TarotAppController.settingsManager.applyBackground(this, TarotAppController.settingsManager.getTheme().selectorColor);

        setOnItemClickListener(this);
    }

    /**
     * Moves the shared cursor to the list index and reads the reading there; the result of
     * moveToPosition is not checked.
     */
    public SavedReading getEntry(int position){
        dayCursor.moveToPosition(position);
        return dayCursor.getReading();
    }

    @Override
    public void closeCursor(){

        // The null check lets closeCursor be called more than once, and clearing the field stops
        // loadCursor from closing the same cursor again.
        if (dayCursor != null){
            dayCursor.close();
            dayCursor = null;
        }
    }

    public void loadCursor(Activity activity){

        // The first load creates the adapter and attaches it to the list; later loads only swap
        // the cursor so the list keeps its adapter.
        if (dayCardAdapter == null){
            if (dayCursor != null)
                dayCursor.close();

            dayCursor = TarotRegistry.database.queryDayCards();
            dayCardAdapter = new DayCardAdapter(activity, dayCursor);
            setAdapter(dayCardAdapter);
        }
        else
        {
            // replace the data, keep the same adapter
            dayCursor = TarotRegistry.database.queryDayCards();
            // CursorAdapter.changeCursor closes the previous cursor, so the old one is not closed
            // here.
            dayCardAdapter.changeCursor(dayCursor);
        }
    }

    @Override
    public void attachActivity(BaseActivity activity) {
        loadCursor(activity);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int res, Intent data) {
        // Returns false for every request, including the 55 used when opening the pager.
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
     * Looks up the entry first so the dialog text can tell apart today's card from an older one.
     */
    public void confirmRemove(int position){

        final SavedReading entry = getEntry(position);

        if (entry != null)
        {
            String msg;

            if (entry.isToday())
                msg = "Are you sure you want to remove today's card. This will replace the current card with a new card from the deck.";
            else
                msg = "Are you sure you want to remove this day card. It will no longer be available in your journal.";

            // The Runnable handed to the dialog helper deletes the row by its rowId, then
            // re-queries and swaps the cursor so the removed row leaves the list.
            SpreadManager.showMessageDialog(this.host, msg, new Runnable() {
                @Override
                public void run() {
                    TarotRegistry.database.deleteCardOfDay(entry.rowId);
                    dayCursor = TarotRegistry.database.queryDayCards();
                    dayCardAdapter.changeCursor(dayCursor);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only opens the pager when the tapped position yields a reading.
        if (getEntry(position) != null){

            // open card view pager, passing the position
            Intent intent = new Intent(host, CardViewPagerActivity.class);
            // The pager is told to page through day cards, starting at the list index in
            // queryDayCards order.
            intent.putExtra("day_cards", true);
            intent.putExtra("position", position);

            // Uses request code 55 with a fade transition in place of the default one.
            host.startActivityForResult(intent, 55);
            host.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        }
    }

    @Override
    public void setScrollView(ScrollView scrollView) {
        //noop
    }

    /**
     * Binds each day-card row from the shared cursor, loading the first card of the reading's
     * spread into the row's card view.
     */
    public class DayCardAdapter extends CursorAdapter {

        boolean dirty = false;
        LayoutInflater inflater;

        public DayCardAdapter(Context context,  SavedReadingCursor c) {
            super(context, c);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            DayCardViewHolder dayCardViewHolder = (DayCardViewHolder) view.getTag();
            // Resets the icon's async drawable before loading, so a recycled row starts from a
            // clean state.
            dayCardViewHolder.icon.setAsyncDrawable(null);

            SavedReading savedEntry = ((SavedReadingCursor) cursor).getReading();
            // Cards must be loaded before the spread is read, since the row shows the spread's
            // first card.
            savedEntry.loadCards();

            Card card =  savedEntry.getSpread().getCardAt(0);

            dayCardViewHolder.entry = savedEntry;
            dayCardViewHolder.card = card;

            // Loads with the shared size and sample size computed in the constructor.
            dayCardViewHolder.icon.loadCard(card, cardWidth, cardHeight, sampleSize);
            // The timestamp is boxed into a Long for the shared date format.
            dayCardViewHolder.dateText.setText(TarotRegistry.dateFormat.format(Long.valueOf(savedEntry.timestamp)));
            TarotAppController.settingsManager.applyTitleStyle(dayCardViewHolder.dateText, false);

            dayCardViewHolder.titleText.setText(card.name);
            TarotAppController.settingsManager.applySubtitleStyle(dayCardViewHolder.titleText, false);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            View view = inflater.inflate(AppResources.LayoutIds.day_card_row, parent, false);
            DayCardViewHolder dayCardViewHolder = new DayCardViewHolder(view);

            // Tagging the icon and the title with the holder lets code holding either child view
            // reach the row's reading and card.
            dayCardViewHolder.icon.setTag(dayCardViewHolder);
            dayCardViewHolder.titleText.setTag(dayCardViewHolder);

            // Every row shares the same placeholder bitmap and bitmap cache built in the
            // constructor.
            dayCardViewHolder.icon.setLoadAsynch(placeholder);
            dayCardViewHolder.icon.setCardLruCache(bitmapCache);
            view.setTag(dayCardViewHolder);

            bindView(view, context, cursor);
            return view;
        }
    }

    /**
     * Looks up a row's child views once and sizes its card view to the scaled card dimensions.
     */
    class DayCardViewHolder
    {
        CardView icon;
        TextView titleText;
        TextView dateText;
        ImageView divider;

        SavedReading entry;
        Card card;

        public DayCardViewHolder(View v){

            icon = (CardView) v.findViewById(AppResources.IdRes.spread_icon);

            // Switches to the small card set when the app is configured for small cards.
            if (TarotAppController.useSmallCards)
                icon.setCardType(TarotDeck.riderSmallDeckName);

            // set the custom dimensions
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            // Overrides the layout's card size with the scaled dimensions from the constructor.
            layoutParams.width = cardWidth;
            layoutParams.height = cardHeight;

            dateText = (TextView) v.findViewById(AppResources.IdRes.date_text);
            titleText = (TextView) v.findViewById(AppResources.IdRes.title_text);
            divider = (ImageView) v.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);

        }
    }
}
