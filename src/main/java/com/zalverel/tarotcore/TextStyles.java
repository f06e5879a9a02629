/*
 * Static helpers give views one look: Montserrat or serif type, white text, translucent rounded
 * button backgrounds, dark dividers and padding. Sizes are stepped by screenSize and screenDensity
 * from TarotAppController.settingsManager. Each helper styles the view it is given and reads
 * settingsManager, so that object must be set before any call. Only the divider color and the
 * loaded typeface are kept between calls.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.view.drawable.RoundedBackground;

/**
 * Shared styling helpers. Sizes follow the screen size class and density held in
 * TarotAppController.StyleUtils.
 */
public class TextStyles {

	/**
	 * Read on each divider call, so changing it affects only dividers styled afterwards.
	 */
	public static int dividerColor = Color.parseColor("#202020");
	
	/**
	 * Loaded once from the assets of the first context passed in. Every later call returns the
	 * same Typeface, whatever context it gets.
	 */
	public static Typeface cachedTypeface = null;
	public static	Typeface getMontserratFont(Context context) {
		if (cachedTypeface == null) {
			cachedTypeface = Typeface.createFromAsset(context.getAssets(), "Montserrat-Regular.ttf");
		}
		return cachedTypeface;
	}

	/**
	 * overridePendingTransition has to follow startActivity for the fade to apply to this launch.
	 */
	public static void openWebsite(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://deckstudio.example")));
		activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	}

	/**
	 * The view's layout params must be RelativeLayout.LayoutParams or the cast throws. Extra large
	 * screens get 100dp side padding and large ones 70dp, both with a 150dp height. Smaller
	 * screens at or below high density (240 dpi) get 10dp top and bottom padding and an 80dp
	 * height; denser smaller screens are left alone.
	 */
	public static void applyLayoutPadding(View view) {
		final Resources res = view.getResources();
		if (TarotAppController.settingsManager.isExtraLarge()) {
			final int widthPadding = ViewUtils.dpToPx(res, 100);
			view.setPadding(widthPadding, view.getPaddingTop(), widthPadding, view.getPaddingBottom());
			((RelativeLayout.LayoutParams)view.getLayoutParams()).height = ViewUtils.dpToPx(res, 150);
		} else if (TarotAppController.settingsManager.isLarge()) {
			final int widthPadding = ViewUtils.dpToPx(res, 70);
			view.setPadding(widthPadding, view.getPaddingTop(), widthPadding, view.getPaddingBottom());
			((RelativeLayout.LayoutParams)view.getLayoutParams()).height = ViewUtils.dpToPx(res, 150);
		} else {
			if (TarotAppController.settingsManager.screenDensity <= DisplayMetrics.DENSITY_HIGH) {
				final int heightPadding = ViewUtils.dpToPx(res, 10);
				view.setPadding(view.getPaddingLeft(), heightPadding, view.getPaddingRight(), heightPadding);
				((RelativeLayout.LayoutParams)view.getLayoutParams()).height = ViewUtils.dpToPx(res, 80);
			}
		}
	}

	/**
	 * Padding is set after applyButtonBackground because replacing a background can reset a view's
	 * padding to the drawable's own. Text is 28dip on large and extra large screens and 22dip
	 * otherwise.
	 */
	public static void styleSmallButton(Button button) {
		applyButtonBackground(button);
		final int buttonPadding = ViewUtils.dpToPx(button.getResources(), 10);
		float textSize;
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			textSize = 28f;
		} else {
			textSize = 22f;
		}
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
	}

	/**
	 * setTextSize without a unit uses sp, so these sizes follow the user's font scale, unlike the
	 * dip sizes used for buttons.
	 */
	public static void styleEditText(EditText textbox) {
		Context context = textbox.getContext();
		textbox.setTypeface(TextStyles.getMontserratFont(context));
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			textbox.setTextSize(25f);
		} else {
			textbox.setTextSize(20f);
		}
	}

	/**
	 * The view must already have layout params, as after inflation, or this throws.
	 */
	public static void styleThinDivider(ImageView divider) {
		divider.setBackgroundColor(dividerColor);
		divider.getLayoutParams().height = ViewUtils.dpToPx(divider.getResources(), 1);
	}

	public static void applyBodyFont(TextView nextView) {
		nextView.setTypeface(Typeface.SERIF);
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			nextView.setTextSize(25f);
		} else {
			nextView.setTextSize(20f);
		}
		nextView.setTextColor(Color.WHITE);
	}

	/**
	 * The rounded shape is built from the app's dialog color, white, and a 1dp value converted for
	 * this screen's density.
	 */
	public static void styleDialogBackground(View dialogView) {
		final Resources res = dialogView.getResources();
		final RoundedBackground backgroundShape = new RoundedBackground(res.getColor(AppResources.ColorIds.zalverel_dialog),
				Color.WHITE,
				ViewUtils.dpToPx(res, 1));
		dialogView.setBackgroundDrawable(backgroundShape);
	}

	/**
	 * Same steps as styleSmallButton, with 42dip and 34dip text.
	 */
	public static void styleLargeButton(Button button) {
		applyButtonBackground(button);
		final int buttonPadding = ViewUtils.dpToPx(button.getResources(), 10);
		float textSize;
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			textSize = 42f;
		} else {
			textSize = 34f;
		}
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		button.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
	}

	public static void styleThickDivider(ImageView divider) {
		divider.setBackgroundColor(dividerColor);
		divider.getLayoutParams().height = ViewUtils.dpToPx(divider.getResources(), 4);
	}

	public static void styleSubtitleText(TextView subtitle) {
		Context context = subtitle.getContext();
		subtitle.setTypeface(TextStyles.getMontserratFont(context));
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			subtitle.setTextSize(25f);
		} else {
			subtitle.setTextSize(20f);
		}
		subtitle.setTextColor(Color.parseColor("#B9C3D9"));
	}

	/**
	 * StateListDrawable uses the first state set that matches, and the empty set matches every
	 * state, so the pressed entry must be added first or it would never show. The pressed copy
	 * gets a fill alpha of 120 against 100 for the normal one.
	 */
	private static void applyButtonBackground(Button button) {
		Context context = button.getContext();
		final int strokeColor = Color.parseColor("#000000");
		button.setTextColor(Color.WHITE);
		button.setTypeface(getMontserratFont(context));

		StateListDrawable touchState = new StateListDrawable();
		final RoundedBackground pressed = new RoundedBackground(strokeColor, Color.WHITE, 3);
		pressed.setFillAlpha(120);
		final RoundedBackground normal = new RoundedBackground(strokeColor, Color.WHITE, 3);
		normal.setFillAlpha(100);
		touchState.addState(new int[] { android.R.attr.state_pressed }, pressed);
		touchState.addState(new int[] { }, normal);
		button.setBackgroundDrawable(touchState);
	}

	/**
	 * Three tiers: 40sp for extra large, 28sp for exactly large, and 22sp for anything smaller.
	 * Extra large is tested first, so the == check only ever sees large.
	 */
	public static void styleTitleText(TextView aTitle) {
		Context context = aTitle.getContext();
		aTitle.setTypeface(TextStyles.getMontserratFont(context));
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			aTitle.setTextSize(40f);
		} else if (TarotAppController.settingsManager.screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			aTitle.setTextSize(28f);
		} else {
			aTitle.setTextSize(22f);
		}
		aTitle.setTextColor(Color.WHITE);
	}

	/**
	 * Large and extra large screens get 38dip. Smaller ones get 28dip at or below high density and
	 * 32dip on denser screens.
	 */
	public static void styleTransparentText(TextView textView) {
		Context context = textView.getContext();
		textView.setTypeface(TextStyles.getMontserratFont(context));
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundColor(Color.TRANSPARENT);
		if (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38f);
		} else if (TarotAppController.settingsManager.screenDensity <= DisplayMetrics.DENSITY_HIGH) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32f);
		}
	}

	/**
	 * Text is 26dip on large screens and up and 20dip otherwise, with 10dp padding on every side.
	 */
	public static void styleLabelText(TextView targetView) {
		Context context = targetView.getContext();
		targetView.setTextColor(Color.WHITE);
		targetView.setTypeface(TextStyles.getMontserratFont(context));
		targetView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (TarotAppController.settingsManager.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 26 : 20);
		final int contentPadding = ViewUtils.dpToPx(targetView.getResources(), 10);
		targetView.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);
	}
	
}
