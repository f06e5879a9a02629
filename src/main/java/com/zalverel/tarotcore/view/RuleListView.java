/*
 * Lists the result entries of a search filter, one row per rule with its option's icon and a
 * sentence describing the rule. setAnalysisParams fetches the results and builds RuleAdapter,
 * which recycles rows through a RuleViewHolder kept as the row's tag. RuleViewHolder.bind loads
 * the icon, makes tapping it open BrowseCardsActivity for that option, writes the description, and
 * turns each whole-word match of the option's link word into a link.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.ResultEntry;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.listeners.ViewTouchListener;

import java.util.List;
import java.util.regex.Pattern;

public class RuleListView extends ListView {

    SearchFilter analysisParams;
    RuleAdapter ruleAdapter;

    public RuleListView(Context context) {
        super(context);
    }

    /**
     * A new adapter is made each call that has results; a null filter or a null result list leaves
     * any earlier adapter in place.
     */
    public void setAnalysisParams(SearchFilter analysisParams){
        this.analysisParams = analysisParams;

        if (this.analysisParams != null){
            List<ResultEntry> resultEntries = this.analysisParams.getResults(getContext());
            if (resultEntries != null){
                ruleAdapter = new RuleAdapter(getContext(), AppResources.LayoutIds.spread_text_view_rule, resultEntries);
                setAdapter(ruleAdapter);
            }
        }
    }

    /**
     * Inflates one rule row when no recycled view is given and binds the entry's result to it.
     */
    public class RuleAdapter extends ArrayAdapter<ResultEntry> {

        public RuleAdapter(Context context, int resource, List<ResultEntry> items) {
            super(context, resource, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Resources res = getContext().getResources();
            RuleViewHolder ruleViewHolder;

            // A fresh row gets a new holder stored as its tag; a recycled row reuses the holder
            // from its tag.
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(AppResources.LayoutIds.spread_text_view_rule, parent, false);

                ruleViewHolder = new RuleViewHolder(convertView);
                convertView.setTag(ruleViewHolder);
            }
            else {
                ruleViewHolder = (RuleViewHolder) convertView.getTag();
            }

            ResultEntry item = getItem(position);
            // Each entry's result is the SchemaOption that drives the row's image, text and links.
            ruleViewHolder.bind(item.result);
            return convertView;
        }
    }

    class RuleViewHolder{
        AsyncImageView ruleImage;
        TextView ruleText;

        public RuleViewHolder (View v){
            ruleImage = (AsyncImageView) v.findViewById(AppResources.IdRes.rule_image);
            ruleText = (TextView) v.findViewById(AppResources.IdRes.rule_text);
            TarotAppController.settingsManager.styleBodyText(ruleText, false);
        }

        /**
         * Fills the row from one option: icon, tap target, text, layout and links.
         */
        public void bind(SchemaOption schemaOption){

            final DeckInfo deckInfo = schemaOption.getOption();
            Resources res = getResources();
            // The icon is drawn square at 80 dp converted to pixels.
            int mediumImageSize = ViewUtils.dpToPx(res, 80);

            ruleImage.loadCard(deckInfo.getIconId(res), mediumImageSize, mediumImageSize);
            // A new listener is set on every bind, so a recycled row opens the option it currently
            // shows.
            ruleImage.setOnTouchListener(new ViewTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view's context is cast to an Activity to start the browse screen.
                    final Activity activity = (Activity) getContext();
                    Intent intent = new Intent(activity, BrowseCardsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // Passes the option's deck id and asks the browse screen to show its info.
                    intent.putExtra("schema_option", deckInfo.id);
                    intent.putExtra("show_info", true);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
                }
            }));

            TarotAppController.settingsManager.styleBodyText(ruleText, false);
            TarotAppController.settingsManager.styleLinks(ruleText, false);
            String ruleDescription = buildDescription(schemaOption);

            // Example: product "P" and link word "W" give "We found a higher percentage of the P W
            // in your journal." followed by a blank line and the trimmed option text.
            ruleDescription += "\n\n" + schemaOption.text.trim();
            ruleText.setText(ruleDescription);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ruleText.getLayoutParams();
            // Places the text to the right of the icon.
            layoutParams.addRule(RelativeLayout.RIGHT_OF, ruleImage.getId());
            ruleText.setPadding(ViewUtils.dpToPx(res, 5), 0, 0, 0);

            // Linkify the content
            // The partial URI string that will be prepended to the linked "word", this is the deck "name" as well as the word
            Pattern pattern = Pattern.compile("\\b" + schemaOption.linkWord + "\\b");
            // Linkify builds each link by appending the matched text to this prefix of content
            // authority, browse path, product name and option title.
            String scheme = TarotAppController.contentAuthority + TarotAppController.browsePathSuffix + schemaOption.getOption().getProduct().name + "/" + schemaOption.getOption().title + "/";
            Linkify.addLinks(ruleText, pattern, scheme);
        }

        // builds the sentence that introduces the rule
        public String buildDescription(SchemaOption schemaOption){
            String wordListString =  schemaOption.getOption().getProduct().name + " " +schemaOption.linkWord;
            String description = "We found a higher percentage of the " + wordListString + " in your journal.";
            return "" + description;
        }
    }

}
