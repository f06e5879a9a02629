package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BrowseAssociationsActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.listeners.TextAnimTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A view which displays card view options for a given schema.
 *
 */
public class SchemaOptionView extends RelativeLayout
{
    CardViewController controller;

    Deck selectedItem;
    List<DeckInfo> options;
    /**
     * Set from the first argument of bindOptions, a Card.
     */
    Card schema;

    Button schemaButton;
    ViewGroup container;

    /**
     * A list of rentable option item views. Allows for reuse around the view creation as the list changes.
     */
    List<OptionItemView> optionViews = new ArrayList<>();

    public SchemaOptionView(Context context)
    {
        this(context, null);
    }

    public SchemaOptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Inflating with this as root attaches the layout, which the findViewById calls below
        // depend on.
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.schema_option_view, this);

        container = (ViewGroup) findViewById(AppResources.IdRes.option_layout);

        TarotAppController.settingsManager.styleDialogLayout(this);

        schemaButton = (Button) findViewById(AppResources.IdRes.schema_button);

        schemaButton.setOnTouchListener(new ButtonPressListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Does nothing until bindOptions has set selectedItem.
                if (selectedItem != null) {
                    final Activity activity = (Activity) getContext();
                    Intent i = new Intent(activity, BrowseAssociationsActivity.class);
                    i.putExtra("schema", selectedItem.deckId);
                    activity.startActivity(i);
                    activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                }
            }
        }));

        this.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // A tap on the background shows the cards. It does nothing without a controller.
                if (controller != null) controller.setCardsVisible(true);
            }
        });
    }

    /**
     * Build a single row of options.
     *
     * @param context  The calling context.
     * @param resources The related resources context.
     * @param options  The set of options to include in the row.
     * @return A view of the created row.
     */
    private View buildSingleRow(Context context, Resources resources, List<DeckInfo> options)
    {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);

        int rowHeight = SchemaOptionsView.cardWidth;
        // One LayoutParams instance is shared by every item in the row, so a change to it affects
        // all of them.
        LinearLayout.LayoutParams optionLayout = new LinearLayout.LayoutParams(SchemaOptionsView.cardWidth, LayoutParams.MATCH_PARENT);

        // Margins apply only above 240 dpi.
        if (TarotAppController.settingsManager.screenDensity > 240) {
            // Add a min amount of margin between each option so they don't butt up against each other as much.
            int margin = ViewUtils.dpToPx(resources, 1);
            optionLayout.bottomMargin = margin;
            optionLayout.rightMargin = margin;
            optionLayout.leftMargin = margin;
        }

        for (DeckInfo o : options) {
            OptionItemView itemView = createOptionView(context, resources, o);
            view.addView(itemView, optionLayout);
        }

        return view;
    }

    /**
     * Build multiple rows of options.
     *
     * @param context      The calling context.
     * @param resources     The associated screen resources.
     * @param options      The set of options to include in the view.
     * @param columnLength The replicated length of a single row.
     * @return The created multi-row view.
     */
    private View buildMultiRow(Context context, Resources resources, List<DeckInfo> options, int columnLength)
    {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        int total = options.size();

        // Rounds up so that a partial last row is kept. For example, 7 options with 3 columns
        // gives 3 rows of 3, 3 and 1.
        int numRows = (int) Math.ceil(total / (double) columnLength);
        int currentOption = 0;

        for (int row = 0; row < numRows; row++) {
            List<DeckInfo> subset = new ArrayList<>();

            for (int i = 0; i < columnLength; i++) {
                // Ends the last, partial row early.
                if (currentOption >= total) break;

                subset.add(options.get(currentOption++));
            }

            // Use the subset of options to create a horizontal sub-view.
            View child = buildSingleRow(context, resources, subset);

            view.addView(child, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        return view;
    }

    /**
     * Create a new OptionItemView to represent the given option.
     *
     * @param context  The calling context.
     * @param resources The related resources context.
     * @param option   The card option the view should represent.
     * @return The created view.
     */
    private OptionItemView createOptionView(Context context, Resources resources, DeckInfo option)
    {
        OptionItemView itemView = new OptionItemView(context, resources);
        itemView.bindOption(resources, option);
        // This registration lets a later bindOptions call with as many options rebind, not rebuild.
        optionViews.add(itemView);
        return itemView;
    }

    /**
     * Empty the list of option views and recycle them.
     */
    public void clearOptionViews()
    {
        // Emptying the list makes the next bindOptions call build new views instead of rebinding.
        for (OptionItemView itemView : optionViews) {
            itemView.recycle();
        }
        optionViews.clear();
        container.removeAllViews();
    }

    /**
     * Bind card view options to this view.
     *
     * @param option  The card being viewed.
     * @param schema  The currently viewed schema.
     * @param options The currently viewed card options.
     */
    public void bindOptions(Card option, Deck schema, List<DeckInfo> options)
    {
        selectedItem = schema;
        this.schema = option;
        this.options = options;

        // schema must be non-null.
        schemaButton.setText(schema.description);
        TarotAppController.settingsManager.styleSecondaryButton(schemaButton);

        Context context = getContext();
        Resources resources = getResources();

        if (optionViews.isEmpty() || options == null || options.size() != optionViews.size()) {
            clearOptionViews();
            if (options != null) {
                // Build part of the option view depending on how many options are currently bound.

                int columnLength = SchemaOptionsView.columnCount;

                // Layout is chosen by count. One option is shown alone. From 2 up to columnLength
                // options go in one row, and more go in several rows. For example, with
                // columnLength 4, 4 options fill one row and 5 become rows of 4 and 1.
                if (options.size() == 1) {
                    // One option show a large view and center it in the container.
                    OptionItemView itemView = createOptionView(context, resources, options.get(0));
                    container.addView(itemView);

                    // Padding
                    FrameLayout.LayoutParams optionLayout = (FrameLayout.LayoutParams) itemView.getLayoutParams();
                    int margin = ViewUtils.dpToPx(resources, 1);
                    optionLayout.bottomMargin = margin;
                    optionLayout.topMargin = margin;
                    optionLayout.leftMargin = margin;
                }
                else if (options.size() < columnLength + 1) {
                    // We don't have many options so put them in a single horizontal row
                    View view = buildSingleRow(context, resources, options);
                    container.addView(view);
                }
                else {
                    // We have extra options - so create multiple rows to hold them.
                    View view = buildMultiRow(context, resources, options, columnLength);
                    container.addView(view);
                }
            }
        }
        else {
            // Conservative approach to change the options - try to adapt them into the layout they already support.
            for (int o = 0; o < options.size(); o++) {
                optionViews.get(o).bindOption(resources, options.get(o));
            }
        }
    }

    public int getNumOptions()
    {
        // Returns 0 before any options are bound.
        return options != null ? options.size() : 0;
    }

    public void setController(CardViewController c)
    {
        controller = c;
    }

    class OptionItemView extends LinearLayout implements OnClickListener
    {
        AsyncImageView imageView;
        TextView titleView;

        DeckInfo option;

        int size;

        public OptionItemView(Context context, Resources resources)
        {
            super(context);
            setOrientation(VERTICAL);

            imageView = new AsyncImageView(context);
            imageView.setCenterShadow(2);
            imageView.setLoadAsync(SchemaOptionsView.placeholderBitmap);
            titleView = new TextView(context);

            TarotAppController.settingsManager.styleLabel(titleView, true);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);

            int padding = ViewUtils.dpToPx(resources, 2);
            // Padding is dropped at 240 dpi and below. If 2 dp is 6 px, then a cardWidth of 200
            // gives a size of 200 - 12 = 188.
            if (TarotAppController.settingsManager.screenDensity <= 240) padding = 0;
            size = SchemaOptionsView.cardWidth - (padding * 2);

            LinearLayout.LayoutParams layout = new LayoutParams(size, size);
            layout.gravity = Gravity.CENTER_HORIZONTAL;
            // The image takes the top and side padding and the title takes the bottom and side
            // padding, which frames the item on all four sides.
            layout.topMargin = layout.rightMargin = layout.leftMargin = padding;
            addView(imageView, layout);

            layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layout.gravity = Gravity.CENTER_HORIZONTAL;
            layout.bottomMargin = layout.rightMargin = layout.leftMargin = padding;
            addView(titleView, layout);

            setOnTouchListener(new TextAnimTouchListener(imageView, titleView, this));
        }

        /**
         * Called when the option view is no longer needed; currently does nothing.
         */
        public void recycle()
        {
        }

        /**
         * Bind an option to the view.
         *
         * @param resources The related resources context.
         * @param d         The card option to bind.
         */
        public void bindOption(Resources resources, DeckInfo d)
        {
            // This is an identity check. Rebinding the same object skips reloading, while an equal
            // but distinct object reloads.
            if (option != d) {
                option = d;

                int resId = d.getIconId(resources);
                if (resId > 0) imageView.loadCard(resId, size, size);

                titleView.setText(d.title);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Requires an Activity context and an option bound before the first click.
            final Activity activity = (Activity) getContext();
            Intent i = new Intent(activity, BrowseCardsActivity.class);
            i.putExtra("schema_option", option.id);
            i.putExtra("show_info", true);
            activity.startActivity(i);
            activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
        }
    }
}
