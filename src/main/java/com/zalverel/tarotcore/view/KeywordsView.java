/*
 * Relative layout that shows keyword text centred, with a fixed margin on every side.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarotcore.TarotAppController;

public class KeywordsView extends RelativeLayout {
	public KeywordsView(Context context) {
		super(context);		
	}
	
	/**
	 * Each call adds another text view; earlier ones stay and are stacked in the centre too.
	 */
	public void setKeywords(String text){

		TextView textView = new TextView(getContext());
		textView.setText(text);
		TarotAppController.settingsManager.styleKeywords(textView);
		
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Margins are raw pixels as given, with no dp conversion.
		params.leftMargin = 50;
		params.rightMargin = 50;
		params.bottomMargin = 50;
		params.topMargin = 50;
		
		addView(textView, params);
	}

}
