/*
 * Shows, for one card, the saved readings that the current analysis search matched with it, or a
 * centered message when there are none. setCard rebuilds the whole layout on each call: it asks
 * the card manager for the analysis filter, looks up the card's match, and either fills a ListView
 * through SavedSpreadAdapter or adds a styled "not found" TextView. SavedSpreadAdapter recycles
 * rows whose SpreadRowHolder sizes the icon by screen class and binds each reading's icon, titles
 * and date. Clicks on the layout, and on list items whose spread id is 2, make the controller's
 * cards visible again; other list items open the reading.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.CardMatch;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;

/**
 * View that shows a list of past readings that use the specified card.
 */
public class SpreadView extends LinearLayout implements AdapterView.OnItemClickListener
{
    ListView listView;
    SavedSpreadAdapter adapter;
    Card selectedCard;
    /**
     * Must be set through setController before a reading whose spread id is 2 is clicked, since
     * onItemClick calls it without a null check.
     */
    CardViewController controller;
    CardMatch selectedSpread;

    public SpreadView(Context context)
    {
        super(context);

        this.setOrientation(LinearLayout.VERTICAL);

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Show the cards again.
                if (controller != null)
                {
                    controller.setCardsVisible(true);
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // With no header views, the list position indexes straight into the adapter's array.
        SavedReading clicked = adapter.getItem(position);

        if (clicked != null)
        {
            if (clicked.getSpread().id == 2L)
            {
                controller.setCardsVisible(true);
            }
            else
            {
                // The view's context is cast to Activity, so this view must be created with an
                // Activity context.
                TarotAppController.cardManager.openReading((Activity)getContext(), clicked);
            }
        }
    }

    public void setCard(Card card)
    {
        selectedCard = card;

        // Clearing first means repeated calls replace the content instead of stacking lists or
        // messages.
        this.removeAllViews();
        Context context = getContext();

        // Reset so the check below sees only a list built by this call; a list left from an
        // earlier card would otherwise suppress the message.
        listView = null;

        SearchFilter filter = TarotAppController.cardManager.getAnalysisParams();

        // With no analysis filter there is no match, and the message branch runs.
        selectedSpread = filter != null ? filter.getMatch(selectedCard) : null;

        if (selectedSpread != null && selectedSpread.readings != null)
        {
            listView = new ListView(context);

            this.addView(listView, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            listView.setOnItemClickListener(this);

            // The readings are copied into an array sized to the collection, the form that
            // ArrayAdapter's array constructor takes.
            SavedReading[] listItems = new SavedReading[selectedSpread.readings.size()];
            selectedSpread.readings.toArray(listItems);

            adapter = new SavedSpreadAdapter(context, AppResources.LayoutIds.saved_spread_row, listItems);
            listView.setAdapter(adapter);
        }

        // Reached when there is no filter, no match for the card, or a match without a readings
        // collection.
        if (listView == null)
        {
            TextView cardError = new TextView(context);
            cardError.setGravity(Gravity.CENTER_HORIZONTAL);
            // The filter's search description follows after a blank line; with no filter only the
            // card name line shows.
            cardError.setText(card.getName() + " was not found.\n\n"
                    + (filter != null ? filter.getSearchDescription(context) : ""));

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // 20dp is converted to pixels for the current density and applied to the left, right
            // and top, not the bottom.
            int margin = ViewUtils.dpToPx(this.getResources(), 20);
            layout.rightMargin = margin;
            layout.leftMargin = margin;
            layout.topMargin = margin;

            this.addView(cardError, layout);

            TarotAppController.settingsManager.styleBodyText(cardError, true);
        }
    }

    public void setController(CardViewController controller)
    {
        this.controller = controller;
    }

    /**
     * Control that shows saved spread names next to their icons.
     */
    public class SavedSpreadAdapter extends ArrayAdapter<SavedReading>
    {
        public SavedSpreadAdapter(Context context, int resId, SavedReading[] spreads)
        {
            super(context, resId, spreads);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            getContext().getResources();

            SpreadRowHolder viewHolder;

            if (convertView == null)
            {
                // The view was just instantiated, attach the holder.
                convertView = LayoutInflater.from(getContext())
                        .inflate(AppResources.LayoutIds.saved_spread_row, parent, false);

                // The holder is built once per inflated row and kept as its tag, so recycled rows
                // skip the lookups and styling in its constructor.
                viewHolder = new SpreadRowHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                // The view was used before, and it contains a handy holder.
                viewHolder = (SpreadRowHolder) convertView.getTag();
            }

            viewHolder.bind(getItem(position));

            return convertView;
        }
    }


    /**
     * Holds core views for a saved reading in the list, and knows how to load those views up given
     * a SavedReading.
     */
    class SpreadRowHolder
    {
        // Other views
        ImageView icon;
        ImageView divider;
        TextView titleText;
        TextView descriptionText;
        TextView dateText;

        SavedReading spread;

        /**
         * Builds a holder from the given view. Sizes the icon from the screen size.
         */
        public SpreadRowHolder(View view)
        {
            icon = (ImageView) view.findViewById(AppResources.IdRes.spread_icon);

            // Set up the icon size based on the display size.
            ViewGroup.LayoutParams params = icon.getLayoutParams();

            int size;

            // Larger screen classes get bigger icons, and landscape a smaller one than portrait at
            // the same class; for example screenSize 3 in portrait gives a 150dp square, and
            // anything below 3 gets 100dp in either orientation.
            if (TarotAppController.settingsManager.screenSize >= 4)
            {
                if (TarotAppController.settingsManager.landscape)
                {
                    size = ViewUtils.dpToPx(view.getResources(), 150);
                }
                else size = ViewUtils.dpToPx(view.getResources(), 200);
            }
            else if (TarotAppController.settingsManager.screenSize >= 3)
            {
                if (TarotAppController.settingsManager.landscape)
                {
                    size = ViewUtils.dpToPx(view.getResources(), 125);
                }
                else size = ViewUtils.dpToPx(view.getResources(), 150);
            }
            else size = ViewUtils.dpToPx(view.getResources(), 100);

            // Editing the params object in place sets the size without calling setLayoutParams;
            // width and height stay equal, so the icon is square.
            params.width = size;
            params.height = size;

            titleText = (TextView) view.findViewById(AppResources.IdRes.title_text);
            titleText.setEllipsize(TextUtils.TruncateAt.END);

            descriptionText = (TextView) view.findViewById(AppResources.IdRes.description_text);
            dateText = (TextView) view.findViewById(AppResources.IdRes.date_text);

            TarotAppController.settingsManager.styleTitle(titleText, true);
            TarotAppController.settingsManager.styleBodyText(descriptionText, true);
            TarotAppController.settingsManager.styleBodyText(dateText, true);

            // Style the divider.
            divider = (ImageView) view.findViewById(AppResources.IdRes.divider);
            TarotAppController.settingsManager.styleDivider(divider);
        }

        /**
         * Re-points this view holder to the given SavedReading. Loads its data into the views bound
         * to this holder.
         */
        public void bind(SavedReading sentry)
        {
            Spread spread = sentry.getSpread();
            Resources resources = getResources();

            // Load the icon
            icon.setImageResource(spread.getDrawableId(resources, TarotAppController.settingsManager.getTheme(), true));

            // A reading without its own title shows the spread title as its title and hides the
            // description line; a titled reading shows its own title with the spread title
            // beneath.
            if (ViewUtils.isBlank(sentry.title))
            {
                titleText.setText(spread.title);
                descriptionText.setVisibility(View.GONE);
            }
            else
            {
                titleText.setText(sentry.title);
                descriptionText.setText(spread.title);
                // Made visible again because a recycled row may have hidden it while bound to an
                // untitled reading.
                descriptionText.setVisibility(View.VISIBLE);
            }

            // Load the date
            dateText.setText(TarotRegistry.dateFormat.format(sentry.timestamp));

            this.spread = sentry;
        }
    }

}
