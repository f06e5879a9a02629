/*
 * Declares how views are built for activities. ActivityAware views cover the default screen, a
 * group inside a parent, and an artist or learning page by position; there is also a CardLayout
 * for one Setting, screen views by byte id, and a holder view per product id. It also lists names
 * and maps each to a ThemeOption through getSection, reads an int setting for a card id with a
 * caller-supplied default, and builds a Setting from an index, theme, default key, description and
 * font name.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.CardLayout;

import java.util.List;

public interface ViewFactory {

	ActivityAware createDefaultView(final BaseActivity aActivity);
	ActivityAware createGroupView(final BaseActivity aActivity, final ViewGroup aParent);
	ActivityAware createArtistView(final ArtistActivity aActivity, final int aPosition);
	ActivityAware createLearningView(final LearningActivity aActivity, final CardSlot[] aLearningSlots, final int aPosition);
	CardLayout createItemView(final Context context, final Setting setting, final boolean showDescriptions);
	
	List<String> getNames();
	ThemeOption getSection(String name);
	
	View createScreenView(final BaseActivity aActivity, byte aScreenId);
	
	int getSettingValue(Context aContext, Theme aAccount, String aCardId, int aDefault);
	View createHolderView(final UpgradeActivity aActivity, final byte aProductId);
	
	public Setting createSetting(final int settingIndex, final Theme theme, final String defaultKey,
			final String defaultDescription, final String fontName);

}
