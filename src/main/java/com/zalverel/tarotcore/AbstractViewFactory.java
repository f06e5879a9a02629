/*
 * Supplies default ViewFactory behaviour that subclasses can override. Several hooks return null
 * or an empty list, while others build concrete views: upgrade, artist, learning and section
 * views. createSetting relies on getSection, so settings only exist once a subclass returns
 * sections. createLearningView turns a card slot's string resource ids into text on a
 * LearningView.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalverel.tarot2.BitmapUtils;
import com.zalverel.data.store.Setting;
import com.zalverel.data.store.Theme;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.activity.UpgradeActivity;
import com.zalverel.tarotcore.view.ActivityAware;
import com.zalverel.tarotcore.view.ArtistPanel;
import com.zalverel.tarotcore.view.CardLayout;
import com.zalverel.tarotcore.view.LearningView;
import com.zalverel.tarotcore.view.SectionView;
import com.zalverel.tarotcore.view.UpgradeView;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractViewFactory implements ViewFactory {

	@Override
	public int getSettingValue(Context c, Theme theme, String groupName, int index) {
		// Ignores groupName and index and resolves the theme's card back name to a drawable
		// resource id.
		return BitmapUtils.getDrawableId(c.getResources(), theme.cardBackName);
	}
	
	@Override
	public View createScreenView(BaseActivity a, byte type) {
		return null;
	}

	@Override
	public View createHolderView(UpgradeActivity a, byte type) {
		return new UpgradeView(a, type);
	}

	@Override
	public Setting createSetting(int position, Theme theme, String groupName, String name, String packageName) {
		// Lets the group's ThemeOption build the Setting; with the base getSection this path
		// always yields null.
		ThemeOption c = getSection(groupName);
		if (c != null)
			return c.createValue(position, theme, groupName, name, packageName);
		else
			return null;
	}

	@Override
	public ThemeOption getSection(String name) {
		return null;
	}

	@Override
	public List<String> getNames() {
		// A new mutable empty list is returned on each call.
		return new ArrayList<String>();
	}

	@Override
	public ActivityAware createArtistView(ArtistActivity a, int position) {
		ArtistPanel panel = new ArtistPanel(a);
		panel.setPosition(position);
		return panel;
	}

	@Override
	public ActivityAware createLearningView(LearningActivity a, CardSlot[] slots, int position) {
		// Stays null for an empty slot, so callers get null instead of a view.
		LearningView view = null;		
		// position must be a valid index into slots, or the array access throws.
		final CardSlot cs = slots[position];
		if (!cs.empty) {
			final Resources res = a.getResources();
			view = new LearningView(a);
			
			// Each link is a string resource id, added as text in array order.
			for (int ls : cs.links) {
				view.addText(res.getString(ls));
			}
			// Receives the whole slot array plus the index, not only the current slot.
			view.setSpreadCards(slots, position);
		}
		return view;
	}

	@Override
	public ActivityAware createGroupView(BaseActivity a, ViewGroup parent) {
		SectionView v = new SectionView(a);
		// The view is already attached to parent when returned, so a caller that adds it again
		// gets an exception for a view that already has a parent.
		parent.addView(v, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		return (ActivityAware) v;
	}
	
	@Override
	public CardLayout createItemView(Context c, Setting setting,boolean shouldInflate) {
		return null;
	}
	
}
