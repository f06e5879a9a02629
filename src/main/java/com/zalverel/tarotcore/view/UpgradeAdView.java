/*
 * Shows an upgrade message with one action button, padded by 5 dp and drawn with the dialog
 * background. The button opens the spread picker for a result, passing the ad type most recently
 * set through setAdMessage.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

public class UpgradeAdView extends LinearLayout {

	TextView messageText;
	Button actionButton;

	boolean shortForm = false;

	byte adType = 0;

	public UpgradeAdView(Context context) {
		this(context, null);
	}

	public UpgradeAdView(Context context, AttributeSet attrs) {

		super(context, attrs);

		//Cast the context to the correct object
		final Activity activity = (Activity) context;

		//Set the orientation to vertical
		setOrientation(LinearLayout.VERTICAL);

		//Set the padding for the ad view
		int padding = ViewUtils.dpToPx(activity.getResources(), 5);
		setPadding(padding, padding, padding, padding);

		//Inflate the layout and initialize views
		LayoutInflater.from(getContext()).inflate(AppResources.LayoutIds.upgrade_ad_view, this);
		messageText = (TextView) findViewById(AppResources.IdRes.ad_text);
		actionButton = (Button) findViewById(AppResources.IdRes.ad_button);
		TarotAppController.settingsManager.styleButton(actionButton);
		actionButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// adType is read when the button is clicked, so a later setAdMessage changes what
				// is passed.
				TarotAppController.openSpreadPickerForResult(activity, adType);
			}
		}));

		//Apply the dialog background style to the ad view
		TextStyles.styleDialogBackground(this);

	}

	/**
	 * Sets both the shown text and the type that the button later sends, then restyles the text as
	 * body text.
	 */
	public void setAdMessage(byte type, String message) {

		adType = type;

		//Load the message
		messageText.setText(message);
		TarotAppController.settingsManager.styleBodyText(messageText, true);

	}

	public void setShortForm(boolean shortForm) {

		this.shortForm = shortForm;

	}

}
