/*
 * Serves as the base for a theme option keyed by variableName. resolveValue finds that setting in
 * a Theme or builds a default one, and getOptions narrows the setting's choices to getAllOptions.
 * createButton shows one choice as an image button tagged with its code, and applyOption saves it.
 * Subclasses supply the display name, drawable ids and full option list.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ThemeOption 
	{
	/**
	 * This and variableName must be set before resolveValue is called; CardBackTheme sets both in
	 * its constructor.
	 */
	protected Setting defaultValue;
	protected String variableName;

	public Setting createValue(int id, Theme theme, String name, String choices, String value)
		{ return new Setting(id, theme, name,choices, value); } 
	
	public Setting resolveValue(Theme theme)
		{
		Setting setting = theme.getSetting(variableName);
		if (setting == null)
			{
			// Each theme lacking the setting gets its own Setting, made from defaultValue (which has
			// no choices), so a value chosen for one theme is not saved under another.
			setting = createValue(defaultValue.sortOrder, theme, defaultValue.name, null, defaultValue.defaultValue);
		}
		return setting;
		}
	
	public abstract String getDisplayName();

	public List<String> getOptions(Context context, Setting setting)
		{
		// Choices keep their own order, and only those in the full list survive: all [a,b,c] with
		// choices [c,x,a] gives [c,a]. With no choices the full list itself is returned;
		// getAllOptions must not return null while choices exist.
		List<String> allOptions = getAllOptions();
		String[] limitOptions = setting.getChoices();
		List<String> options;
		if (limitOptions != null)
			{
			options = new ArrayList<String>(limitOptions.length);
			for (int c=0; c<limitOptions.length; c++)
				{
				if (allOptions.contains(limitOptions[c]))
					options.add(limitOptions[c]);
		} }
		else
			options = allOptions;
		return options;
		}
	
	public abstract int getResourceId(Context context, Setting setting, String code);
	
	public abstract List<String> getAllOptions();
	
	public ImageButton createButton(Context context, Setting setting, String value)
		{
		ImageButton button = new ImageButton(context);
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		button.setImageResource(getResourceId(context, setting, value));
		button.setPadding(2, 2, 2, 2);
		button.setTag(value);
		// Width 0 with weight 1 shares the row equally among the buttons. Padding is 2 pixels
		// while the margins are 2 dp.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.weight = 1;
		Resources res = context.getResources();
		layout.leftMargin = ViewUtils.dpToPx(res, 2);
		layout.rightMargin = ViewUtils.dpToPx(res, 2);
		button.setLayoutParams(layout);
		return button;
		}

	public void applyOption(Context context, Setting setting, String value)
		{ setting.setValue(context, value); } }
