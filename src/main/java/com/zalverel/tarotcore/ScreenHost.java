package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.Theme;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.view.CardTextView;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;

import java.util.List;

/**
 * Hooks for screens, menus and card images, each taking the calling Activity or Context. No state
 * is declared here, so implementations keep their own.
 */
public interface ScreenHost {

	void initialize(Context aContext);
	/**
	 * Screen ids are bytes here, in getText and in register, so the same id values
	 * pass between them.
	 */
	View	createScreenView(Context aContext, ScrollView aScrollView, byte aScreenId);
	CardTextView createTextView(Context aContext);
	CardSlot[] getMenuEntries(Context aContext);
	void preload(Activity aActivity);
	void restoreState(Context aContext, SparseArray<ToastState> aStates);
	void styleView(Context aContect, View aView);
	void onCardBound(Context aContext, Theme aTheme);
	void prepareJournalMenu(JournalActivity aActivity, Menu aMenu, boolean aMenuShown);
	int[] getColors(final boolean isReversed);
	/**
	 * attachTo and detachFrom take the same HomeActivity type and form a pair.
	 */
	void attachTo(HomeActivity aActivity);
	boolean	handleJournalMenuItem(JournalActivity aActivity, MenuItem aItem);
	void onScreenCreated(Activity aActivity);
	void onScreenStopped(Activity aActivity);
	void onScreenDestroyed(Activity aActivity);
	String getText(Context aContext, Card aCard, byte aScreenId, boolean aReverseOrientation);
	ActivityResultHandler register(Activity aActivity, SelectionListener aListener, byte aScreenId);
	void onDataChanged(Activity aActivity, Collection2 aCollection);

	void detachFrom(HomeActivity aActivity);

	List<AppPromo> getSections(Context aContext);
	boolean isCardAvailable(Context aContext, Card aCard);

	boolean isCardVisible(Context aContext, Card aCard, boolean aReversed);

	void populateMenu(Activity aActivity, Menu aMenu);

	boolean handleMenuItem(Activity aActivity, MenuItem aItem);
	

	void buildMenuList(Activity aActivity, MenuList aList);
	void refreshMenuList(Activity aActivity, MenuList aList);
	
	List<LabelledItem> getArtists();

	void addMenuItems(Activity aActivity, MenuList aList, CardSlot[] aMenuItems);

	/**
	 * aDeckName names the deck whose image of the card is used. supportReverse lets a flagged card
	 * be drawn reversed and sideways turns it; sampleSize and padding apply to the decoded bitmap. A
	 * BitmapCache is passed in rather than held.
	 */
	Bitmap createCardBitmap(Context aContext, Card aCard, String aDeckName,
			boolean supportReverse, boolean sideways, final int sampleSize,
			final int padding, BitmapCache cache);



}
