/*
 * A topic screen for the learning activity. It inflates a fixed layout, appends text blocks to a
 * linear container and offers previous and next buttons. setSpreadCards stores the dealt slots and
 * the current position, then hides any button that has no slot in its direction, as
 * CardSlot.findPrevious and findNext report. A click asks the activity to show the neighbouring
 * topic. The ActivityAware hooks do nothing here.
 */
package com.zalverel.tarotcore.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.CardSlot;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

public class LearningView extends RelativeLayout implements View.OnClickListener, ActivityAware {


	protected LearningActivity activity;

	LinearLayout addToLayout;
	TextView previousButton, nextButton;
	CardSlot[] spreadCards;
	CardSlot currentCard;
	int position;

	public LearningView(LearningActivity a) {
		super(a);
		
		activity = a;
		
		LayoutInflater.from(a).inflate(AppResources.LayoutIds.learning_layout, this);
		
		View list = findViewById(android.R.id.list);
		TarotAppController.settingsManager.styleListView(list);
		
		addToLayout = findViewById(AppResources.IdRes.add_to_layout);
		// 2 dp of padding is converted to pixels for the current screen.
		int pad = ViewUtils.dpToPx(getResources(), 2);
		addToLayout.setPadding(pad, pad, pad, pad);
		
		View buttons = findViewById(AppResources.IdRes.buttons);
		TarotAppController.settingsManager.styleButtonBar(buttons);

		previousButton = findViewById(AppResources.IdRes.previous_button);
		TarotAppController.settingsManager.styleActionText(previousButton, false);
		nextButton = findViewById(AppResources.IdRes.next_button);
		TarotAppController.settingsManager.styleActionText(nextButton, false);
	}

	@Override
	public void closeCursor() {
		
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void attachActivity(BaseActivity activity) {
		
	}

	@Override
	public void detach(BaseActivity activity) {
		
	}

	/**
	 * Each call appends a new full-width paragraph below the earlier ones, with 5 dp above and
	 * below it.
	 */
	public void addText(String str){

		TextView textView = new TextView(getContext());
		textView.setText(str);

		TarotAppController.settingsManager.styleBodyText(textView, false);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int pad = ViewUtils.dpToPx(getResources(), 5);
		params.topMargin = pad;
		params.bottomMargin = pad;
		addToLayout.addView(textView, params);
	}

	public void setSpreadCards(CardSlot[] deal, int position) {
		
		this.position = position;
		spreadCards = deal;
		// position must be a valid index into deal, or this throws.
		currentCard = deal[position];

		// Both buttons are shown again first, so a button hidden for an earlier position does not
		// stay hidden.
		previousButton.setVisibility(VISIBLE);
		nextButton.setVisibility(VISIBLE);

		// A negative index means there is no slot in that direction.
		if (CardSlot.findPrevious(deal, position) < 0){
			previousButton.setVisibility(GONE);
		}
		if (CardSlot.findNext(deal, position) < 0){
            nextButton.setVisibility(GONE);
        }

		// Each call installs new touch listeners that replace earlier ones. They are created with
		// this view, which is also the click handler below.
		nextButton.setOnTouchListener(new TextColorTouchListener(this));
		previousButton.setOnTouchListener(new TextColorTouchListener(this));
		
	}

	@Override
	public void onClick(View v) {
		
		// The buttons are told apart by identity. The target is recomputed from the stored
		// position, so setSpreadCards must run first.
		if (v == nextButton){
			int idx = CardSlot.findNext(spreadCards, position);
			
			// With no next slot, the click does nothing.
			if (idx > -1){
				activity.showTopic(idx);
			}
			
		} else if (v == previousButton) {
			int idx = CardSlot.findPrevious(spreadCards, position);
			if (idx > -1){
				activity.showTopic(idx);
			}
		}
	}

	@Override
	public void setScrollView(ScrollView scrollView) {
		
	}

}
