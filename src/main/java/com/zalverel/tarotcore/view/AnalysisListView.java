/*
 * A list view that shows how often each card turned up in a search report. setAnalysisParams runs
 * the tally for a filter and wraps its sorted matches in an adapter. Each row shows the card image
 * at the card manager's minimum size, the card name and the count. Tapping a row opens the card
 * pager activity with an analysis flag and the tapped position. The overlay flag is read only when
 * a row holder is built, so setOnOverlay must run before rows are created.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.CardMatch;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;

import java.util.List;

public class AnalysisListView extends ListView implements AdapterView.OnItemClickListener {


	/**
	 * cardWidth and cardHeight come from the card manager's minimum size. sampleSize is computed
	 * once from them and shared by every row.
	 */
	int cardHeight, cardWidth, sampleSize;
	SearchFilter analysis;

	ReportCardAdapter reportAdapter;
	boolean overlay = false;

	
	public AnalysisListView(Context context) {
		super(context);

		setOnItemClickListener(this);

		Resources res = getResources();
		// w and h are the full card file dimensions from resources; they only feed the sample size
		// calculation.
		int w=res.getInteger(AppResources.IntegerIds.card_file_width);
		int h=res.getInteger(AppResources.IntegerIds.card_file_height);
		
		cardWidth = TarotRegistry.cardManager.minWidth;
		cardHeight = TarotRegistry.cardManager.minHeight;

		sampleSize = BitmapUtils.calculateSampleSize(w, h, cardWidth, cardHeight);
		
	}

    /**
     * Built once per inflated row, so the lookups and styling run only on inflation, not on every
     * bind.
     */
    class ReportCardHolder {

		TextView titleText, infoText;
		CardView cardImage;

		public ReportCardHolder(View convertView){

            cardImage = convertView.findViewById(AppResources.IdRes.card_image);
			// When card backs are shown, the row image uses the small deck type instead of the
			// default one.
			if (TarotAppController.showCardBacks){
				cardImage.setCardType(TarotDeck.riderSmallDeckName);
			}

            // The LayoutParams object is changed in place, forcing every row image to the shared
            // card size.
            ViewGroup.LayoutParams params = cardImage.getLayoutParams();
            params.width = cardWidth;
            params.height = cardHeight;

			titleText = convertView.findViewById(AppResources.IdRes.title_text);
			TarotAppController.settingsManager.styleTitleText(titleText, overlay);
			
			infoText = convertView.findViewById(AppResources.IdRes.info_text);
			TarotAppController.settingsManager.styleInfoText(infoText, overlay);

		}

		public void bind(CardMatch item){

			cardImage.loadCard(item.card, cardWidth, cardHeight, sampleSize);
			
			titleText.setText(item.card.name);

			// Row title styling is applied again on each bind, because a recycled holder may have
			// shown another card.
			TarotAppController.settingsManager.styleRowTitle(titleText);
			
			infoText.setText("Found " + item.score + " times");

		}
	}

	public class ReportCardAdapter extends ArrayAdapter<CardMatch> {

		public ReportCardAdapter(Context context, int layoutResourceId, List<CardMatch> objects) {
			super(context, layoutResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Context context = getContext();

			ReportCardHolder holder;

			// convertView is null only when the list has no recycled row to offer. The holder is
			// stored as the tag so later calls can reuse it.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext())
						.inflate(AppResources.LayoutIds.report_card_row, parent, false);

				holder = new ReportCardHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (ReportCardHolder) convertView.getTag();
			}

			CardMatch item = getItem(position);

			holder.bind(item);

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		// The view must be created with an Activity context, because this cast fails otherwise.
		final Activity mActivity = (Activity) getContext();

		Intent intent = new Intent(mActivity, CardViewPagerActivity.class);
		intent.putExtra("analysis_params", true);
		// The row index is passed as is; it is also the index into the sorted match list given to
		// the adapter.
		intent.putExtra("position", position);
		mActivity.startActivity(intent);
		mActivity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	
	}

	public void setAnalysisParams(SearchFilter filter){

        analysis = filter;

		// The tally runs against the filter before its sorted matches are read.
		TarotRegistry.database.tallyReport(analysis);
        List<CardMatch> data = analysis.getSortedMatches();
        // With no matches the adapter is cleared, so no earlier list stays shown.
        if (!data.isEmpty()){
			reportAdapter = new ReportCardAdapter(getContext(), AppResources.LayoutIds.report_card_row, data);
			setAdapter(reportAdapter);
        } else {
			reportAdapter = null;
			setAdapter(null);
        }
	}

	/**
	 * Affects only holders created after the call; rows already built keep their earlier styling.
	 */
	public void setOnOverlay(boolean onOverlay){
		this.overlay = onOverlay;
	}

}
