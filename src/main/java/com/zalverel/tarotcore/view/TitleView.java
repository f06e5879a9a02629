/*
 * Builds a vertical title bar from an inflated layout holding a title, a subtitle, a divider, a
 * home button and an overflow button. Its look comes from the shared settings manager and switches
 * between two drawable sets, one for overlay or dark themes and one for light themes. Clicks go to
 * the CardViewController given through setController: the home button calls onCardsReady and the
 * overflow button calls overflow. A temporary subtitle can stand in for the regular one until it
 * is cleared with null.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeStyler;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;

public class TitleView extends LinearLayout implements CardDisplay {

	CardViewController controller;

	ImageButton homeButton, overflowButton;

	String title = "Galaxy Tarot", subtitle;
	TextView titleText, subtitleText;
	ImageView divider;

	boolean overflowVisible = false;
	boolean dividerVisible = true;
	boolean transparent = false;
	boolean listTitle = false;
	boolean homeVisible = true;

	int alpha = ThemeStyler.alphaMedium;
	boolean flagP = false;

	boolean overlay = false;
	boolean header2 = false;

	//Temporary subtitle used to display a secondary title temporarily
	String tempSubtitle = null;

	LayoutInflater inflater;

	public TitleView(Context context) {
		this(context, null);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);

		// The overlay field is still false here, so the background always starts in its
		// non-overlay style.
		TarotAppController.settingsManager.styleBackground(this, overlay);

		//Keep the inflater handy for ongoing use
		inflater = LayoutInflater.from(getContext());

		//Inflate the layout and initialize attributes
		View mainView = inflater.inflate(AppResources.LayoutIds.view_title, this);
		titleText = (TextView) mainView.findViewById(AppResources.IdRes.title_text);
		subtitleText = (TextView) mainView.findViewById(AppResources.IdRes.subtitle_text);

		divider = (ImageView) mainView.findViewById(AppResources.IdRes.titleDivider);

		if (overlay)
			divider.setVisibility(View.INVISIBLE);
		else
			TarotAppController.settingsManager.styleDivider(divider);

		homeButton = (ImageButton) findViewById(AppResources.IdRes.home_button);
		updateHomeButton();
		TarotAppController.settingsManager.styleIcon(homeButton);

		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controller != null)
					controller.onCardsReady();
			}
		});

		overflowButton = (ImageButton) findViewById(AppResources.IdRes.overflow_button);
		updateOverflowButton();
		TarotAppController.settingsManager.styleIcon(overflowButton);

		overflowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});

		//Hide the overflow button if it is supposed to be hidden
		overflowButton.setVisibility(overflowVisible ? View.VISIBLE : View.INVISIBLE);

		// The controller field is still null during construction, so this branch hides the home
		// button; setInteractive later decides whether it shows.
		if (controller != null && homeVisible && TarotAppController.settingsManager.showHomeButton) {
			homeButton.setVisibility(View.VISIBLE);
			updateHomeButton();
		}
		else
			homeButton.setVisibility(View.INVISIBLE);

	}

	private void updateHomeButton() {

		boolean showHomeButton = true;

		// getClass is compared exactly, so a subclass of either activity counts as a different
		// screen. Example: with a current spread open in any other activity, the home button gets
		// the spread drawable instead of the plain one.
		if (TarotAppController.cardManager.getCurrentSpread() != null && getContext().getClass() != BetaSpreadActivity.class
				&& getContext().getClass() != SingleCardActivity.class)
			showHomeButton = false;

		if (showHomeButton) {
			// Overlay or dark theme picks the drawables without the _dark suffix; a light theme
			// picks the _dark ones.
			if (overlay || TarotAppController.settingsManager.getTheme().darkTheme)
				homeButton.setBackgroundResource(AppResources.DrawableIds.button_home);
			else
				homeButton.setBackgroundResource(AppResources.DrawableIds.button_home_dark);
		} else {
			if (overlay || TarotAppController.settingsManager.getTheme().darkTheme)
				homeButton.setBackgroundResource(AppResources.DrawableIds.button_home_spread);
			else
				homeButton.setBackgroundResource(AppResources.DrawableIds.button_home_spread_dark);

		}

	}

	private void updateOverflowButton() {

		if (overlay || TarotAppController.settingsManager.getTheme().darkTheme)
			overflowButton.setBackgroundResource(AppResources.DrawableIds.ic_action_overflow);
		else
			overflowButton.setBackgroundResource(AppResources.DrawableIds.ic_action_overflow_dark);

	}

	@Override
	public void clear() {

		if (controller != null)
			controller.overflow(overflowButton);

	}

	@Override
	public void setLabels(String title, String subtitle) {

		this.title = title;

		if (title != null) {
			titleText.setText(title);

			if (header2) {
				TarotAppController.settingsManager.styleAccentText(titleText, overlay);
			}

			else {
				TarotAppController.settingsManager.styleTitle(titleText, overlay);
			}

			titleText.setVisibility(VISIBLE);
		}

		else
			titleText.setVisibility(INVISIBLE);

		setSubtitle(subtitle);

	}

	@Override
	public void setLoading(boolean loading) {

		// The loading flag is reused as the overflow button's visibility, so true shows the button
		// and false hides it.
		overflowVisible = loading;

		if (overflowButton != null)

			if (overflowVisible)
				overflowButton.setVisibility(View.VISIBLE);

			else
				overflowButton.setVisibility(View.INVISIBLE);

	}

	public void refreshStyle() {

		TarotAppController.settingsManager.styleBackground(this, overlay);

		if (header2)
			TarotAppController.settingsManager.styleAccentText(titleText, overlay);

		else
			TarotAppController.settingsManager.styleTitle(titleText, overlay);

		// Buttons that are hidden keep their previous drawable until a later refresh or overlay
		// change while visible.
		if (homeButton.getVisibility() == VISIBLE)
			updateHomeButton();

		if (overflowButton.getVisibility() == VISIBLE)
			updateOverflowButton();

		if (divider != null)
			if (overlay)
				divider.setVisibility(View.INVISIBLE);
			else
				TarotAppController.settingsManager.styleDivider(divider);

	}

	@Override
	public void setInteractive(boolean interactive) {

		//Save a reference to the interactiveness
		homeVisible = interactive;

		if (homeButton != null)

			if (interactive && TarotAppController.settingsManager.showHomeButton)
				homeButton.setVisibility(View.VISIBLE);

			else
				homeButton.setVisibility(View.INVISIBLE);

	}

	public void setDividerVisible(boolean dividerVisible) {

		this.dividerVisible = dividerVisible;

		if (divider != null)

			if (this.dividerVisible)
				divider.setVisibility(View.VISIBLE);

			else
				divider.setVisibility(View.INVISIBLE);

	}

	public CardViewController getController() {

		return controller;

	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		super.onLayout(changed, l, t, r, b);

		if (changed) {

			// Holds the view's height in pixels and is only passed on when the layout size changed
			// and a controller is set.
			final int pageIndex = b - t;

			if (controller != null) {

				//Pass the view height on to the controller
				controller.setPageIndex(pageIndex);
				TarotAppController.initCount = pageIndex;

			}

		}

	}

	@Override
	public void setAlpha(int alpha) {

		this.alpha = alpha;
		TarotAppController.settingsManager.applyAlpha(this, alpha, 0, false);

	}

	@Override
	public void setController(CardViewController controller) {

		//Save the controller locally
		this.controller = controller;

	}

	public void setHeader2(boolean header2) {
		this.header2 = header2;
	}

	public void setListTitle(boolean listTitle) {

		if (this.listTitle != listTitle) {

			this.listTitle = listTitle;
			TarotAppController.settingsManager.styleBackground(this, overlay);

		}

	}

	@Override
	public void setOverlay(boolean overlay) {

		// Restyles only on a real change, so passing the current value does nothing.
		if (overlay != this.overlay) {

			this.overlay = overlay;

			if (titleText != null) {

				if (header2)
					TarotAppController.settingsManager.styleAccentText(titleText, this.overlay);

				else
					TarotAppController.settingsManager.styleTitle(titleText, this.overlay);

				updateHomeButton();
				updateOverflowButton();

				TarotAppController.settingsManager.styleBackground(this, this.overlay);

			}

			// Checks the regular subtitle, so a temporary subtitle alone leaves the subtitle text
			// unstyled here.
			if (subtitle != null)
				TarotAppController.settingsManager.styleAccentText(subtitleText, this.overlay);

			if (divider != null)

				if (this.overlay)
					divider.setBackgroundColor(Color.BLACK);

				else
					TarotAppController.settingsManager.styleDivider(divider);

		}

	}

	public void setSubtitle(String subtitle) {

		//Save the subtitle to the field
		this.subtitle = subtitle;

		// Replaces any temporary subtitle on screen, though the temporary value itself stays
		// stored.
		if (subtitle != null) {
			subtitleText.setText(subtitle);
			TarotAppController.settingsManager.styleAccentText(subtitleText, overlay);
			subtitleText.setVisibility(VISIBLE);
		}

		else
			subtitleText.setVisibility(GONE);

	}

	/**
	 * Passing null falls back to the regular subtitle, and if that is also null the subtitle view
	 * is removed from the layout.
	 */
	public void setTempSubtitle(String tempSubtitle) {

		//Save the subtitle to the field
		this.tempSubtitle = tempSubtitle;

		//if a temp subtitle is specified, then use that for display
		if (this.tempSubtitle != null) {

			subtitleText.setText(this.tempSubtitle);
			TarotAppController.settingsManager.styleAccentText(subtitleText, overlay);
			subtitleText.setVisibility(VISIBLE);

		}

		//if only have a regular subtitle, then use that
		else if (this.subtitle != null) {

			subtitleText.setText(this.subtitle);
			TarotAppController.settingsManager.styleAccentText(subtitleText, overlay);
			subtitleText.setVisibility(VISIBLE);

		}

		//If nothing is available, then make view hidden
		else
			subtitleText.setVisibility(GONE);

	}

	public void setTransparent(boolean transparent) {

		this.transparent = transparent;

		// Clearing the background makes the bar see-through; turning transparency off restores the
		// themed background for the current overlay state.
		if (this.transparent)
			setBackgroundDrawable(null);

		else
			TarotAppController.settingsManager.styleBackground(this, overlay);

	}

}
