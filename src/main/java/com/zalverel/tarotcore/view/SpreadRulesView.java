/*
 * Builds the scrollable panel that lists the result entries of a spread. setSpread loads the
 * entries from Spread.getGroups, and refreshRules rebuilds the list; until setSpread has run,
 * refreshRules does nothing. Each entry becomes an inflated row with a title, a name, an icon, the
 * matching cards and the entry text, and taps open the browse activities or the card pager. init
 * runs once, from the constructor, and picks the icon and card sizes from the screen size class;
 * the placeholder bitmaps and sample size derived from them are reused by every row. The footer
 * below the list is either a supplied view or a blank spacer, and setFooterHeight resizes
 * whichever one exists.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.ResultEntry;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.activity.BrowseAssociationsActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.OverlayActivity;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.listeners.ViewTouchListener;
import com.zalverel.tarotcore.TarotAppController;

import java.util.List;

public class SpreadRulesView extends RelativeLayout {

    Spread spread;
    /**
     * Stays null until setSpread; refreshRules checks for null and skips the rebuild.
     */
    List<ResultEntry> rules;

    LayoutInflater inflater;

    ScrollView scrollView;
    TextView textView;
    LinearLayout footerLayout;
    View footerSpacer;

    TextView inSpreadTitle;

    ViewGroup rulesLayout;

    Bitmap emptyBitmap;
    /**
     * Side of the square icon, in pixels, chosen in init: 150, 120 or 80 dp by screen size class.
     */
    int ruleSize;

    Bitmap cardBitmap;
    int cardWidth;
    int cardHeight;
    /**
     * Holds what BitmapUtils.calculateSampleSize returns for the card file size and the target
     * card size; it is passed to CardView.loadCard.
     */
    int cardAspect;

    SpreadCardsListener spreadControls;

    OverlayActivity overlayActivity;
    /**
     * Set only through setFooterHeight, which changes it only while TarotAppController.showFooter
     * is true. refreshRules uses it as the spacer's height.
     */
    int footerHeight = 0;


    public SpreadRulesView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Builds one row. Taps on the title open BrowseAssociationsActivity with the deck id, and taps
     * on the name or icon open BrowseCardsActivity with the option id. The text either wraps
     * around the icon or sits to its right, depending on its length.
     */
    private View buildRuleView(ResultEntry rule) {
        // Inflated with no parent, so the row gets its layout params when refreshRules adds it.
        View v = inflater.inflate(AppResources.LayoutIds.spread_text_view_rule, null);

        final View parent = v.findViewById(AppResources.IdRes.parent_layout);
        TarotAppController.settingsManager.styleRoundedBox(parent, true, true, false);

        // Every link and the icon in this row come from the result's DeckInfo.
        final DeckInfo deckInfo = rule.result.getOption();

        final TextView schemaTypeView = (TextView)v.findViewById(AppResources.IdRes.schema_type);
        schemaTypeView.setText(org.apache.commons.lang3.text.WordUtils.capitalize(deckInfo.getProduct().description) + ":");
        TarotAppController.settingsManager.styleTitle(schemaTypeView, true);
        schemaTypeView.setTextColor(Color.WHITE);
        schemaTypeView.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Activity activity = (Activity) view.getContext();
                final Intent intent = new Intent(activity, BrowseAssociationsActivity.class);
                intent.putExtra("schema", deckInfo.getProduct().deckId);
                activity.startActivity(intent);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        }));

        final TextView schemaNameView = (TextView)v.findViewById(AppResources.IdRes.schema_name);
        schemaNameView.setText(org.apache.commons.lang3.text.WordUtils.capitalize(deckInfo.title));
        schemaNameView.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Activity activity = (Activity) view.getContext();
                final Intent intent = new Intent(activity, BrowseCardsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("schema_option", deckInfo.id);
                intent.putExtra("show_info", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        }));
        TarotAppController.settingsManager.styleTitle(schemaNameView, true);

        final TextView ruleText = (TextView)v.findViewById(AppResources.IdRes.rule_text);
        final AsyncImageView ruleImage = (AsyncImageView)v.findViewById(AppResources.IdRes.rule_image);
        final Resources resources = getResources();
        // The empty bitmap, sized ruleSize by ruleSize, is shown until the icon finishes loading.
        ruleImage.setLoadAsync(emptyBitmap);
        ruleImage.loadCard(deckInfo.getIconId(resources), ruleSize, ruleSize);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ruleImage.getLayoutParams();
        // The params are changed in place; the new size takes effect when the row is laid out.
        lp.width = lp.height = ruleSize;

        ruleImage.setOnTouchListener(new ViewTouchListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the two title listeners, this one casts the panel's own context rather
                // than the tapped view's, so the panel must sit in an Activity.
                final Activity activity = (Activity) getContext();
                final Intent intent = new Intent(activity, BrowseCardsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.putExtra("schema_option", deckInfo.id);
                intent.putExtra("show_info", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        }));


        final LinearLayout cardLayout = (LinearLayout)v.findViewById(AppResources.IdRes.card_layout);
        // Only the spread's slots that match this result are shown as cards in the row.
        List<SpreadSlot> cards = rule.result.getMatchingCards(spread);
        addCards(cardLayout, rule.result, cards);


        TarotAppController.settingsManager.styleBodyText(ruleText, true);
        TarotAppController.settingsManager.styleLinks(ruleText, true);

        String ruleTextString = rule.result.text.trim();
        // Text over 140 characters is indented for the first few lines so it flows around the
        // icon. For example, with ruleSize 160 px and 10 dp = 20 px of padding, paddedSize is 180.
        // With a 32 px text size that gives round(5.625) = 6 lines, minus the resource's wrap-line
        // count when that count is positive.
        if (ruleTextString.length() > 140)
        {
            // Long text wraps around the rule image
            SpannableString spannableString = new SpannableString(ruleTextString);
            int padding = 10;
            int paddedSize = ruleSize + ViewUtils.dpToPx(resources, padding);

            float textSize = ruleText.getPaint().getTextSize();
            int lines = Math.round((float)paddedSize / textSize);
            int wrapLines = resources.getInteger(AppResources.IntegerIds.subtract_wrap_lines_rules);
            if (wrapLines > 0)
                lines -= wrapLines;

            IndentSpan is = new IndentSpan(lines, paddedSize);
            spannableString.setSpan(is, 0, spannableString.length(), 0);
            ruleText.setText(spannableString);
        }
        else
        {
            ruleText.setText(ruleTextString);
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)ruleText.getLayoutParams();
            // Short text is placed to the right of the icon instead, so it needs no indent.
            p.addRule(RelativeLayout.RIGHT_OF, ruleImage.getId());


            int hPadding = ViewUtils.dpToPx(resources, 5);
            int vPadding = 0;
            ruleText.setPadding(hPadding, vPadding, 0, vPadding);
        }

        return v;
    }

    /**
     * The card view is added before its params are read, because the parent only gives it
     * LinearLayout params when it is added; the cast depends on that order.
     */
    private void addCardView(LinearLayout rulesLayout, SpreadSlot card, View.OnClickListener onClickListener) {
        final CardView cardView = new CardView(getContext());
        rulesLayout.addView(cardView);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cardView.getLayoutParams();
        lp.width = cardWidth;
        lp.height = cardHeight;

        cardView.setLoadAsynch(cardBitmap);
        cardView.loadCard(card.getCard(), lp.width, lp.height, cardAspect);

        cardView.setSpreadCardInfo(card);

        // The padding is 2 dp on each side, inside the cardWidth by cardHeight box.
        int padding = ViewUtils.dpToPx(getResources(), 2);
        cardView.setPadding(padding, padding, padding, padding);

        cardView.setOnTouchListener(new ViewTouchListener(onClickListener));
    }


    /**
     * Reuses the rule row layout but fills in only the text, so the title, name and icon views
     * keep their layout defaults.
     */
    private View getNoRulesView() {
        View v = inflater.inflate(AppResources.LayoutIds.spread_text_view_rule, null);
        final TextView ruleText = (TextView)v.findViewById(AppResources.IdRes.rule_text);
        ruleText.setText(getResources().getString(AppResources.StringIds.no_rules_text));
        TarotAppController.settingsManager.styleBodyText(ruleText, true);
        return v;
    }



    public void refreshRules() {
        if (rules != null) {
            final Context context = getContext();
            final Resources resources = context.getResources();
            // Each rebuild starts from an empty list, so repeated calls do not stack rows or
            // footers.
            rulesLayout.removeAllViews();

            int margin = ViewUtils.dpToPx(resources, 2);
            for (final ResultEntry rule : rules) {

                // Build the rule view and its layout parameters
                final View view = buildRuleView(rule);
                // Each row fills the width, takes its own height and has a 2 dp gap below it.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = margin;
                rulesLayout.addView(view, lp);
            }

            // An empty list shows the no-rules message and hides the intro text. Rows are added
            // before this check, so the message is the only row.
            if (rules.isEmpty()) {
                final View noRulesView = getNoRulesView();
                rulesLayout.addView(noRulesView);
                textView.setVisibility(GONE);
            }
            else
            {
                textView.setVisibility(VISIBLE);
            }

            // When this returns a view, it is wrapped in a bottom-aligned footer with a 20 dp top
            // margin. Otherwise a blank spacer of footerHeight pixels is added, so the last row
            // can still scroll clear of whatever covers the bottom.
            final View cardImageSource = TarotAppController.defaultStateListener.createScreenView(getContext(), scrollView, (byte) 4);
            if (cardImageSource != null)
            {
                footerLayout = new LinearLayout(getContext());
                footerLayout.setOrientation(LinearLayout.VERTICAL);
                footerLayout.setGravity(Gravity.BOTTOM);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = ViewUtils.dpToPx(resources, 20);
                footerLayout.addView(cardImageSource, lp);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rulesLayout.addView(footerLayout, lp2);
            }
            else
            {
                footerSpacer = new View(context);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
                rulesLayout.addView(footerSpacer, lp);
            }
        }
    }

    public void init(Context c) {

        // Get Resources
        final Resources resources = c.getResources();
        inflater = LayoutInflater.from(getContext());
        // Inflates the panel layout into this view, so the findViewById calls below search that
        // layout.
        inflater.inflate(AppResources.LayoutIds.spread_text_view, this);

        scrollView = (ScrollView)findViewById(AppResources.IdRes.scroll_view);
        textView = (TextView)findViewById(AppResources.IdRes.text_view);
        textView.setText(resources.getString(AppResources.StringIds.spread_associations_text));
        TarotAppController.settingsManager.styleBodyText(textView, true);


        inSpreadTitle = (TextView)findViewById(AppResources.IdRes.in_spread_title);
        TarotAppController.settingsManager.styleTitle(inSpreadTitle, true);

        rulesLayout = (ViewGroup)findViewById(AppResources.IdRes.rules_layout);


        // Taps on empty parts of the panel bring back the overlay's title and bar, when an overlay
        // has been set.
        scrollView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayActivity != null)
                    overlayActivity.showTitleAndBar();
            }
        });


        findViewById(AppResources.IdRes.layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (overlayActivity != null)
                    overlayActivity.showTitleAndBar();
            }
        });


        // For example, a card manager width of 200 px gives cards 320, 220 or 150 px wide for
        // extra large, large and other screens.
        if (TarotAppController.settingsManager.isExtraLarge()) {
            ruleSize = ViewUtils.dpToPx(getResources(), 150);
            cardWidth = (int)(TarotRegistry.cardManager.cardWidth * 1.6);
            cardHeight = (int)(TarotRegistry.cardManager.cardHeight * 1.6);
        } else if (TarotAppController.settingsManager.isLarge()) {
            ruleSize = ViewUtils.dpToPx(getResources(), 120);
            cardWidth = (int)(TarotRegistry.cardManager.cardWidth * 1.1);
            cardHeight = (int)(TarotRegistry.cardManager.cardHeight * 1.1);
        } else {
            ruleSize = ViewUtils.dpToPx(getResources(), 80);
            cardWidth = (int)(TarotRegistry.cardManager.cardWidth * 0.75);
            cardHeight = (int)(TarotRegistry.cardManager.cardHeight * 0.75);
        }
        // Blank placeholders in the same sizes as the icons and cards, shown while the real images
        // load.
        emptyBitmap = Bitmap.createBitmap(ruleSize, ruleSize, Bitmap.Config.ARGB_8888);

        cardBitmap = Bitmap.createBitmap(cardWidth, cardHeight, Bitmap.Config.ARGB_8888);
        // The sample size is worked out once, from the card file size in the resources and the
        // chosen card size.
        cardAspect = BitmapUtils.calculateSampleSize(resources.getInteger(AppResources.IntegerIds.card_file_width), resources.getInteger(AppResources.IntegerIds.card_file_height), cardWidth, cardHeight);
    }

    /**
     * The rulesLayout parameter is the card row passed in, not the field of the same name. Every
     * card in the row shares one listener.
     */
    public void addCards(LinearLayout rulesLayout, final SchemaOption schemaOption, List<SpreadSlot> cards) {
        final View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts the card pager with the result id and the tapped card's id, and saves the
                // spread into the same bundle.
                Card card = ((CardView)v).getCard();
                final Activity context = (Activity)getContext();
                final Intent intent = new Intent(context, CardViewPagerActivity.class);

                final Bundle bundle = new Bundle();
                bundle.putLong("spread_rule", schemaOption.id);
                bundle.putLong("card_id", card.cardId);

                spread.saveToBundle(bundle);

                intent.putExtras(bundle);
                context.startActivity(intent);
                context.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
            }
        };

        for (SpreadSlot card : cards)
            addCardView(rulesLayout, card, onClickListener);

        // Taps on the row between cards also bring back the overlay's title and bar.
        rulesLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (overlayActivity != null)
                    overlayActivity.showTitleAndBar();
            }
        });
    }

    /**
     * Ignored while TarotAppController.showFooter is false. The height is stored for the next
     * refreshRules. It also applies now to whichever footer exists: as the spacer's height or as
     * the attribution footer's bottom margin.
     */
    public void setFooterHeight(int height) {
        if (TarotAppController.showFooter) {
            footerHeight = height;
            if (footerSpacer != null) {
                footerSpacer.getLayoutParams().height = height;
            }
            else if (footerLayout != null)
            {
                // The attribution footer is only resized when no spacer exists.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)footerLayout.getLayoutParams();
                lp.bottomMargin = height;
            }
            rulesLayout.requestLayout();
        }
    }

    public void setOverlayActivity(OverlayActivity overlayActivity) {
        this.overlayActivity = overlayActivity;
    }

    /**
     * Loads the entries but doesn't rebuild the views; refreshRules must be called to show them.
     */
    public void setSpread(Spread spread) {
        this.spread = spread;
        this.rules = spread.getGroups(getContext());
    }

    public void setSpreadControls(SpreadCardsListener spreadControls) {
        this.spreadControls = spreadControls;
    }

}
