/*
 * Panel that sums up a card analysis: what was analysed, the period, the card count and, for most
 * types, the spread count. The constructor inflates a fixed layout into this vertical layout and
 * styles each label, value and the edit button. setAnalysisParams fills the values from the
 * filter. After the next layout pass it gives the other labels the width of the last visible label
 * so the values line up.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.data.store.SearchFilter;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

public class ReportStatsView extends LinearLayout {


	TextView analyseCardsLabel, durationLabel, numCardsLabel, numSpreadsLabel;
	TextView analyseCards, duration, durationSpecific, numCards, numSpreads;
	Button editButton;

	SearchFilter analysis;

	public ReportStatsView(Context context) {
			super(context);
		
		setOrientation(LinearLayout.VERTICAL);
		// 10 dp of padding on every side.
		int pad = ViewUtils.dpToPx(getResources(), 10);
		setPadding(pad, pad, pad, pad);
				
		LayoutInflater.from(context).inflate(AppResources.LayoutIds.view_report_stats, this, true);
		
		analyseCardsLabel = findViewById(AppResources.IdRes.analyse_cards_label);
		TarotAppController.settingsManager.styleLabel(analyseCardsLabel, false);

		durationLabel = findViewById(AppResources.IdRes.duration_label);
		TarotAppController.settingsManager.styleLabel(durationLabel, false);

		numCardsLabel = findViewById(AppResources.IdRes.num_cards_label);
		TarotAppController.settingsManager.styleLabel(numCardsLabel, false);

		numSpreadsLabel = findViewById(AppResources.IdRes.num_spreads_label);
		TarotAppController.settingsManager.styleLabel(numSpreadsLabel, false);

		analyseCards = findViewById(AppResources.IdRes.analyse_cards);
		TarotAppController.settingsManager.styleBodyText(analyseCards, false);
		duration = findViewById(AppResources.IdRes.duration);
		TarotAppController.settingsManager.styleBodyText(duration, false);
		durationSpecific = findViewById(AppResources.IdRes.duration_specific);
		TarotAppController.settingsManager.styleBodyText(durationSpecific, false);
		numCards = findViewById(AppResources.IdRes.num_cards);
		TarotAppController.settingsManager.styleBodyText(numCards, false);
		numSpreads = findViewById(AppResources.IdRes.num_spreads);
		TarotAppController.settingsManager.styleBodyText(numSpreads, false);
		
		editButton = findViewById(AppResources.IdRes.button_edit);
		TarotAppController.settingsManager.styleButton(editButton);

	}

	public void setAnalysisParams(SearchFilter filter) {
		
		analysis = filter;
		
		analyseCards.setText(filter.getAnalyzeTypeName(getContext()));

		// Type 7 shows the period in the specific field and hides the general one; every other
		// type does the reverse.
		if (filter.analyzeType == 7){
			duration.setVisibility(GONE);
			durationSpecific.setVisibility(VISIBLE);
			durationSpecific.setText(filter.getPeriodLabel());
		} else {
			durationSpecific.setVisibility(GONE);
			duration.setText(filter.getPeriodLabel());
			duration.setVisibility(VISIBLE);
		}

		// Concatenating with an empty string turns the count into text, because setText with an
		// int would be read as a resource id.
		numCards.setText("" + filter.matchCount);
		
		
		// For type 1 the spread row is hidden, so the card-count label becomes the reference
		// width.
		if (filter.getAnalyzeType() == 1){
			numSpreads.setVisibility(GONE);
			numSpreadsLabel.setVisibility(GONE);
			// Label widths are known only after layout, so the alignment waits for a global layout
			// pass.
			numCardsLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so each setAnalysisParams
                    // call copies the width only once.
                    numCardsLabel.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                    // Align the label column to the widest label
                    int w = numCardsLabel.getWidth();

                    analyseCardsLabel.setWidth(w);
                    durationLabel.setWidth(w);
                }
            });
		} else {

			// personalCount is shown as the spread count.
			numSpreads.setText("" + filter.personalCount);

			numSpreads.setVisibility(VISIBLE);
			numSpreadsLabel.setVisibility(VISIBLE);

			numSpreadsLabel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					numSpreadsLabel.getViewTreeObserver().removeGlobalOnLayoutListener( this );

					// Align the label column to the widest label
					int w = numSpreadsLabel.getWidth();

					analyseCardsLabel.setWidth(w);
					durationLabel.setWidth(w);
					numCardsLabel.setWidth(w);
				}
			});
		}
	}


	public void setEditClickListener(OnClickListener l){
		// The click is delivered through a touch listener wrapper, not setOnClickListener; a later
		// call replaces it.
		editButton.setOnTouchListener(new ButtonPressListener(l));
	}
}
