/*
 * Builds a padded vertical page from the upgrade_ad_view layout in the constructor and then learns
 * about a purchase from window focus rather than from activity results. The ActivityAware hooks do
 * nothing and handleActivityResult leaves every result unhandled. The only state kept is the
 * activity and the two inflated views.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

/**
 * The upgrade page the view factories give UpgradeActivity: the offer for the code of the locked
 * action and a button that opens the store page (TarotAppController.activityPresenter). Coming back
 * to it re-reads CardPrefs.isPro; once Pro, the page closes with RESULT_OK so the caller unlocks.
 */
public class UpgradeView extends LinearLayout implements ActivityAware {

	final UpgradeActivity activity;
	TextView messageText;
	Button upgradeButton;

	public UpgradeView(final UpgradeActivity activity, byte type) {
		super(activity);
		this.activity = activity;
		setOrientation(LinearLayout.VERTICAL);
		int padding = ViewUtils.dpToPx(activity.getResources(), 10);
		setPadding(padding, padding, padding, padding);

		LayoutInflater.from(activity).inflate(AppResources.LayoutIds.upgrade_ad_view, this);
		String[] texts = activity.getResources().getStringArray(R.array.upgrade_texts);
		messageText = (TextView) findViewById(AppResources.IdRes.ad_text);
		// A type out of range, negative or past the end of the array, falls back to the first
		// text; with three texts, type 5 shows texts[0].
		messageText.setText(texts[type >= 0 && type < texts.length ? type : 0]);
		TarotAppController.settingsManager.styleBodyText(messageText, true);

		upgradeButton = (Button) findViewById(AppResources.IdRes.ad_button);
		upgradeButton.setText(AppResources.StringIds.upgrade_to_pro);
		TarotAppController.settingsManager.styleButton(upgradeButton);
		upgradeButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The store page is opened from this activity; whether the purchase went through
				// is only learned when this page regains focus.
				TarotAppController.activityPresenter.perform(activity);
			}
		}));
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// The check runs on every regain of focus, such as when the store page closes, so a
		// purchase finished elsewhere also closes the page; losing focus never checks.
		if (hasWindowFocus && CardPrefs.isPro(activity)) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	/**
	 * Nothing to wire here, since the page's content is fixed at construction.
	 */
	@Override
	public void attachActivity(BaseActivity activity) {
	}

	@Override
	public void detach(BaseActivity activity) {
	}

	@Override
	public void closeCursor() {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false leaves every result to other handlers; the Pro state is read in
		// onWindowFocusChanged instead.
		return false;
	}

	@Override
	public void setScrollView(ScrollView scrollView) {
	}
}
