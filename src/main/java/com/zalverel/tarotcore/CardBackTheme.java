/*
 * Offers the card back as a theme option, where each choice code names a drawable. For users who
 * are not pro, each choice is looked up as a theme under the "cardback" variable. Choices whose
 * theme is dirty and not unlocked are listed last and drawn as locked, and picking one opens
 * PurchaseThemeActivity instead of saving it. Otherwise the value is stored and the card manager's
 * bitmap cache is cleared. resolveCardBackResId reads the global cardback setting and resets it to
 * the default when its drawable is missing.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.activity.PurchaseThemeActivity;
import com.zalverel.tarotcore.view.drawable.CardBackDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardBackTheme extends ThemeOption 
	{
	public CardBackTheme()
		{
		super();
		variableName = "cardback";
		// ThemeOption.resolveValue builds a setting from this object for any theme that lacks a
		// "cardback" setting.
		defaultValue = new Setting("cardback", "1", "1");
		}
	
	/**
	 * Reads the global cardback setting, not the theme's own. When the stored value names no
	 * drawable (id 0), the default's id is used, the default is written back into the setting and
	 * the miss is logged, so later calls find the default directly.
	 */
	public int resolveCardBackResId(Context context, Theme theme, String code)
		{
		int resId = 0;
		Setting setting = TarotAppController.settingsManager.getSetting("cardback");
		String resName = setting.getValue(context);
		Resources res = context.getResources();
		resId = BitmapUtils.getDrawableId(res, resName);
		if (resId == 0)
			{
			resId = BitmapUtils.getDrawableId(res, setting.defaultValue);
			setting.setValue(context, setting.defaultValue);
			ViewUtils.logError(this, "getCardBack", "Cardback image resource not found " + resName + " for theme " + theme.themeId + " setting to default " + setting.defaultValue);
		}
		return resId;
		}
	
	@Override
	public int getResourceId(Context context, Setting setting, String value)
		{
		// Looks the drawable up as "package:drawable/name" in the registry's package;
		// Resources.getIdentifier gives 0 when no such drawable exists.
		return context.getResources().getIdentifier(TarotRegistry.packageName + ":drawable/" + value, null, null);
		}
	
	@Override
	public String getDisplayName()
		{ return "Card Back"; }

	@Override
	public List<String> getOptions(Context context, Setting setting)
		{
		// Stays null when the setting has no choices; unlike the base class, getAllOptions is
		// never consulted here.
		List<String> options = null;
		String[] limitOptions = setting.getChoices();
		if (limitOptions != null)
			{
			if (!CardPrefs.isPro(context))
				{
				options = new ArrayList<String>();
				List<String> locked = new ArrayList<String>();
				for (String choice : limitOptions)
					{
					// Example: choices [1,2,3] where theme 2 is dirty and not unlocked give
					// [1,3,2]. A choice with no theme id (below 0) is logged and left out.
					long themeId = TarotRegistry.database.getThemeId("cardback", choice);
					if (themeId > -1)
						{
						Theme theme = TarotAppController.settingsManager.getTheme(context, themeId);
						if (!theme.dirty || theme.isUnlocked())
							options.add(choice);
						else
							locked.add(choice);
						}
					else
						ViewUtils.logError(this, "getOptions", "getThemeFromVariable cardback=" + choice + " returns: " + themeId);
					}
				if (!locked.isEmpty())
					for (String choice : locked)
						options.add(choice);
				}
			else
				options = Arrays.asList(limitOptions);
		}
		return options;
		}

	@Override
	public List<String> getAllOptions()
		{ return null; }
	
	@Override
	public ImageButton createButton(Context context, Setting setting, String value)
		{
		boolean isLocked = false;
		
		if (!CardPrefs.isPro(context))
			{
			long themeId = TarotRegistry.database.getThemeId("cardback", value);
			Theme theme = TarotAppController.settingsManager.getTheme(context, themeId);
			// Uses the same lock test as getOptions; for pro users isLocked stays false.
			isLocked = theme.dirty && !theme.isUnlocked();
		}
		
		ImageButton button = new ImageButton(context);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Resources res = context.getResources();
		// Padding in dp by screen class: large screens get 6 or 4, screenSize 3 or more gets 4 or
		// 2, others get 2 or 1, with the larger value used at density 240 or below.
		int immersionPadding;
		if (TarotAppController.settingsManager.isLarge())
			{
			if (TarotAppController.settingsManager.screenDensity <= 240)
				immersionPadding = ViewUtils.dpToPx(res, 6);
			else
				immersionPadding = ViewUtils.dpToPx(res, 4);
			}
		else if (TarotAppController.settingsManager.screenSize >= 3)
			{
			if (TarotAppController.settingsManager.screenDensity <= 240)
				immersionPadding = ViewUtils.dpToPx(res, 4);
			else
				immersionPadding = ViewUtils.dpToPx(res, 2);
			}
		else
			{
			if (TarotAppController.settingsManager.screenDensity <= 240)
				immersionPadding = ViewUtils.dpToPx(res, 2);
			else
				immersionPadding = ViewUtils.dpToPx(res, 1);
		}
		
		int selectionColor = TarotAppController.settingsManager.getTheme().itemSelectionColor;
		int drawableResId = getResourceId(context, setting, value);
		StateListDrawable state = new StateListDrawable();
		// Both state drawables share the image, lock flag and padding and differ only in the final
		// flag.
		CardBackDrawable pressed = new CardBackDrawable(context, selectionColor, drawableResId, immersionPadding, isLocked, true);
		state.addState(new int[] {android.R.attr.state_pressed}, pressed);
		CardBackDrawable normal = new CardBackDrawable(context, selectionColor, drawableResId, immersionPadding, isLocked, false);
		// The empty state set matches any state and StateListDrawable takes the first match, so
		// this entry must come after the pressed one.
		state.addState(new int[] { }, normal);
		button.setBackgroundDrawable(state);
		button.setPadding(immersionPadding, immersionPadding, immersionPadding, immersionPadding);
		button.setTag(value);
		// Example with a minimum width of 80: large screens give 160. At screenSize 3 or more,
		// landscape gives 100 (×1.25, truncated) and portrait gives 120. Smaller screens in
		// landscape at density 240 or below give 56.
		int width = TarotRegistry.cardManager.minWidth;
		int height = TarotRegistry.cardManager.minHeight;
		if (TarotAppController.settingsManager.isLarge())
			{
			width = width * 2;
			height = height * 2;
			}
		else if (TarotAppController.settingsManager.screenSize >= 3)
			{
			if (TarotAppController.settingsManager.landscape)
				{
				width = (int)(width * 1.25);
				height = (int)(height * 1.25);
				}
			else
				{
				width = (int)(width * 1.5);
				height = (int)(height * 1.5);
			} }
		else if (TarotAppController.settingsManager.screenDensity <= 240)
			{
			 if (TarotAppController.settingsManager.landscape)
				{
				width = (int)(width * 0.7);
				height = (int)(height * 0.7);
				}
			}
		
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		layout.leftMargin = 0;
		layout.rightMargin = 0;
		button.setLayoutParams(layout);
		return button;
		}
	
	@Override
	public void applyOption(Context context, Setting setting, String value)
		{
		Theme theme = null;
		// theme stays non-null only for a locked choice, which is sent to purchase instead of
		// being saved.
		if (!CardPrefs.isPro(context))
			{
			long themeId = TarotRegistry.database.getThemeId("cardback", value);
			theme = TarotAppController.settingsManager.getTheme(context, themeId);
			if (!theme.dirty || theme.isUnlocked())
				theme = null;
		}
		if (theme == null)
			{
			super.applyOption(context, setting, value);
			TarotRegistry.cardManager.clearBitmapCache();
			}
		else
			{
			// This branch needs context to be an Activity, or the cast fails. The result returns
			// to that activity under request code 9345790, with the theme id in the "theme" extra.
			Activity activity = (Activity)context;
			Intent si = new Intent(activity, PurchaseThemeActivity.class);
			si.putExtra("theme", theme.themeId);
			activity.startActivityForResult(si, 9345790);
			activity.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		} }
	}
