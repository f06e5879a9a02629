package com.zalverel.tarotcore.view;

import android.widget.TextView;

import com.zalverel.data.store.Setting;
import com.zalverel.tarotcore.ThemeOption;

/**
 * The view of one theme setting, with its label.
 */
public interface CardLayout {

	void bind(ThemeOption optionFactory, Setting model, boolean animate);
	void refresh();
	TextView getLabel();
	void setLabel(TextView label);

}
