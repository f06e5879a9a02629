/*
 * Gives the default ScreenHost behaviour. It loads card bitmaps through TarotRegistry.cardManager
 * and returns null when memory runs out. It picks card text from a card's extras by type and
 * builds the about, feedback and learning menu lists, whose click listeners dispatch on each
 * item's key to TarotAppController. It also writes first-run preference defaults and chooses image
 * padding from the screen size held in TarotAppController.settingsManager. Many hooks here are
 * empty or return null or false.
 */
package com.zalverel.tarotcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.zalverel.tarot2.BitmapCache;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Collection2;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources.StringIds;
import com.zalverel.tarotcore.activity.ArtistActivity;
import com.zalverel.tarotcore.activity.HomeActivity;
import com.zalverel.tarotcore.activity.JournalActivity;
import com.zalverel.tarotcore.activity.LearningActivity;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.activity.ThemeSettingsActivity;
import com.zalverel.tarotcore.view.CardTextView;
import com.zalverel.tarotcore.view.ImageGridView;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DefaultTarotActions implements ScreenHost {

	@Override
	public Bitmap createCardBitmap(Context c, Card card, String deckName, boolean supportReverse, boolean sideways, int sampleSize, int padding, BitmapCache bitmapCache) {
		Bitmap bitmap = null;
		// Loading can exhaust memory. The error is caught and logged with the caller's class name,
		// and null is returned, so callers must handle a missing bitmap.
		try {
			bitmap = TarotRegistry.cardManager.getCardBitmap(
					card, deckName, null, supportReverse, sideways, sampleSize, padding, bitmapCache);
		}
		catch (OutOfMemoryError oomE) {
			ViewUtils.logError(this, "getCardBitmap - out of memory - " + c.getClass().getSimpleName(), oomE);
			bitmap = null;
			// Only a hint to the VM to collect after the failed allocation.
			System.gc();
		}
		return bitmap;
	}

	@Override
	public CardTextView createTextView(Context c) {
		return new CardTextView(c);
	}

	@Override
	public View createScreenView(Context c, ScrollView parent, byte pageId) {
		return null;
	}

	@Override
	public ActivityResultHandler register(Activity a, SelectionListener listener, byte requestType) {
		return null;
	}

	@Override
	public String getText(Context c, Card dc, byte type, boolean isReversed) {
		String label = null;
		
		// Maps type to an extra key: types 1, 10, 12 and 13 read keywords and type 11 reads
		// interp, each with its Reverse variant when isReversed. Any other type returns null. For
		// example, type 11 reversed returns getExtra("interpReverse").
		if (type == 10) {
			label = isReversed ? dc.getExtra("keywordsReverse") : dc.getExtra("keywords");
		}
		else if (type == 1) {
			label = isReversed ? dc.getExtra("keywordsReverse") : dc.getExtra("keywords");
		}
		else if (type == 11) {
			label = isReversed ? dc.getExtra("interpReverse") : dc.getExtra("interp");
		}
		else if (type == 12) {
			label = isReversed ? dc.getExtra("keywordsReverse") : dc.getExtra("keywords");
		}
		else if (type == 13) {
			label = isReversed ? dc.getExtra("keywordsReverse") : dc.getExtra("keywords");
		}
		
		return label;
	}

	@Override
	public List<LabelledItem> getArtists() {
		// Two entries keyed 0 and 1, both carrying the same string id.
		List<LabelledItem> items = new ArrayList<LabelledItem>();
		items.add(new LabelledItem(0L, AppResources.StringIds.about_the_artist));
		items.add(new LabelledItem(1L, AppResources.StringIds.about_the_artist));
		return items;
	}

	@Override
	public void preload(Activity a) {
	}

	@Override
	public void populateMenu(Activity a, Menu menu) {
		Resources r = a.getResources();
		// Item id 234 must equal the id handleMenuItem tests in order to open credits.
		menu.add(0, 234, 0, r.getString(AppResources.StringIds.zalverel_credits));
	}

	@Override
	public void onDataChanged(Activity a, Collection2 collection) {
	}

	@Override
	public void buildMenuList(final Activity a, MenuList list) {
		// keys match the items built in getAboutMenuItems
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Relies on the clicked row's tag being a MenuList.MenuItemHolder; any other tag
				// makes the cast throw.
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder)v.getTag();
				// The long key is cast to int. A key with no case does nothing.
				switch ((int)holder.item.key) {
					case 11: {
						TarotAppController.openMoreDecks(a);
						break;
					}
					case 6: {
						TarotAppController.openLearning(a);
						break;
					}
					case 7: {
						TarotAppController.defaultStateListener.onScreenCreated(a);
						break;
					}
					case 8: {
						TarotAppController.openZalveRel(a);
						break;
					}
					case 9: {
						TarotAppController.openCredits(a);
						break;
					}
				}
			}
		};
		
		List<LabelledItem> menuOptions = getAboutMenuItems(a);
		list.setItems(menuOptions, clickListener);
	}

	@Override
	public void addMenuItems(final Activity a, MenuList list, final CardSlot[] cardSlots) {
		// One item per slot, keyed by its array index, with the slot kept as the tag so the click
		// listener can read it back.
		List<LabelledItem> itemList = new ArrayList<LabelledItem>(cardSlots.length);
		for (int i = 0; i < cardSlots.length; i++) {
			CardSlot cs = cardSlots[i];
			LabelledItem item = new LabelledItem(i, cs.position, cs);
			// Empty slots are marked selected.
			item.setSelected(cs.empty);
			itemList.add(item);
		}
        View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder)v.getTag();
				CardSlot cs = (CardSlot)holder.item.tag;
				Intent intent = new Intent(a, LearningActivity.class);
				// Sends the slot's cardIndex, not the list index i, as the "position" extra.
				intent.putExtra("position", cs.cardIndex);
				a.startActivity(intent);
				// Must follow startActivity directly so the fade applies to that transition.
				a.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
			}
		};
		list.setItems(itemList, clickListener);
	}

	@Override
	public void initialize(Context c) {
		// Each call overwrites stored values with these fixed defaults, whatever the user chose
		// before.
		TarotPreferences.setPlayAudio(c, true);
		TarotPreferences.setNotification(c, false);
		CardPrefs.setReverseDay(c, false);

		// Notification time is today at 01:00:00 local time, in milliseconds. The millisecond
		// field is not set, so it keeps the current clock's value. For example, a call made at
		// 14:22:05.731 stores 01:00:00.731 today.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		TarotPreferences.setNotificationTime(c, cal.getTimeInMillis());
		TarotPreferences.setAutoDayCard(c, true);
		CardPrefs.setReverseDay(c, false);

		TarotPreferences.setJournalPref(c, 1);

		TarotPreferences.setEnableWikipedia(c, false);

		TarotPreferences.setShowAlternative(c, false);
		CardPrefs.setReverseCards(c, false);
		CardPrefs.setMajorsOnly(c, false);
		TarotPreferences.setSkipSpreadDescription(c, false);
		TarotPreferences.setSkipShuffle(c, false);
		TarotPreferences.setSkipCardSelect(c, false);
		TarotPreferences.setShowAnimations(c, false);
		TarotPreferences.setAutoFlip(c, false);
		TarotPreferences.setDisableInApp(c, false);
		TarotPreferences.setSkipSaveWarning(c, false);
		TarotPreferences.setHideStars(c, true);
		TarotPreferences.setBrowserPref(c, 1);

		// The default card size comes from an integer resource, so it can differ by device
		// configuration.
		TarotPreferences.setCardSizePref(c, c.getResources().getInteger(AppResources.IntegerIds.default_browse_card_size));
	}

	@Override
	public void restoreState(Context context, SparseArray<ToastState> states) {
		// Four entries keyed 1 to 4, each built with its own key as the byte argument. put
		// replaces any entry already stored under the same key.
		states.put(1, new ToastState((byte) 1, "shuffling_cards", 1.0F));
		states.put(2, new ToastState((byte) 2, "card_deal", 0.1F));
		states.put(3, new ToastState((byte) 3, "cards_layout", 0.3F));
		states.put(4, new ToastState((byte) 4, "single_card", 0.2F));
	}
	
	@Override
	public void styleView(Context c, View v) {
		// v must be an ImageGridView, or the cast throws.
		ImageGridView cardView = (ImageGridView) v;
		Resources res = c.getResources();
		final int padding;
		// Padding in dp by screen size and orientation: xlarge or larger uses 25 in landscape and
		// 100 in portrait, and large uses 10 and 50. Smaller screens use 20 when density is at
		// most 240, else 10. For example, a large screen in portrait gets dpToPx(res, 50).
		if (TarotAppController.settingsManager.screenSize >= android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (TarotAppController.settingsManager.landscape)
				padding  = ViewUtils.dpToPx(res, 25);
			else
				padding  = ViewUtils.dpToPx(res, 100);
		}
		else if (TarotAppController.settingsManager.screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if 	(TarotAppController.settingsManager.landscape)
				padding = ViewUtils.dpToPx(res, 10);
			else
				padding = ViewUtils.dpToPx(res, 50);
		}
		else if (TarotAppController.settingsManager.screenDensity <= 240) {
			padding = ViewUtils.dpToPx(res, 20);
		}
		else {
			padding = ViewUtils.dpToPx(res, 10);
		}
		cardView.setImagePadding(padding);
	}

	@Override
	public void onCardBound(Context c, Theme theme) {
	}

	@Override
	public void prepareJournalMenu(JournalActivity activity, Menu menu, boolean journalHasData) {
	}

	@Override
	public void attachTo(HomeActivity a) {
	}

	@Override
	public boolean handleJournalMenuItem(JournalActivity activity, MenuItem item) {
		return false;
	}

	@Override
	public boolean handleMenuItem(Activity a, MenuItem item) {
		// Matches the id added in populateMenu; returning true marks the item as handled.
		if (item.getItemId() == 234) {
			TarotAppController.openCredits(a);
			return true;
		}
		return false;
	}

	@Override
	public boolean isCardAvailable(Context c, Card dc) {
		// Depends only on the global allowPrint flag, never on the card.
		return TarotAppController.allowPrint;
	}

	@Override
	public boolean isCardVisible(Context c, Card dc, boolean isFolder) {
		// Depends only on a stored preference, the same for every card.
		return TarotPreferences.isEnableAEWaite(c);
	}

	@Override
	public int[] getColors(boolean all) {
		final int[] colors;
		// all gives five values 1 to 5, otherwise four values 2 to 5. A new array is made on each
		// call.
		if (all)
			colors = new int[] { 1, 2, 3, 4, 5 };
		else
			colors = new int[] { 2, 3, 4, 5 };
		return colors;
	}

	@Override
	public void onScreenStopped(Activity a) {
		// The next screen is started before this one may finish, so the app still has a screen to
		// show.
		a.startActivity(new Intent(a, SectionSpreadListActivity.class));

		if (!TarotAppController.isSpecialActivity(a))
			a.finish();
	}

	@Override
	public List<AppPromo> getSections(Context c) {
		// A new list on each call. Only the last entry uses the constructor that sets featured,
		// and it passes true.
		List<AppPromo> apps = new ArrayList<AppPromo>();
		
		apps.add(new AppPromo(
				"Tarot Illuminati", 
				"com.zalverel.tarot.illuminati",
				"more_illuminati_p11",
				"more_illuminati_02",
				"more_illuminati_c01", 
				108, 178));

		// add each promo to the list...
		apps.add(new AppPromo(
				"Darkana Tarot",
				"com.zalverel.tarot.darkana",
				"more_darkana_22",
				"more_darkana_07",
				"more_darkana_p08", 
				108, 176));

		apps.add(new AppPromo(
				"CBD Tarot de Marseille",
				"com.zalverel.tarot.marseille.pro",
				"more_cbd_11",
				"more_cbd_w01",
				"more_cbd_09",
				108, 209));

		apps.add(new AppPromo(
				"The Gypsy Palace Tarot",
				"com.zalverel.tarot.gypsypalace",
				"more_gypsy_01",
				"more_gypsy_w04",
				"more_gypsy_p08", 
				108, 185));
		
		apps.add(new AppPromo(
				"Galaxy Runes",
				"com.zalverel.runelite",
				"more_rune_fehu",
				"more_rune_gebo",
				"more_rune_ingwaz",
				108, 154, true));
		
		return apps;
	}


	@Override
	public void onScreenCreated(Activity a) {
		// Opens the artist screen with a fade that must directly follow startActivity.
		a.startActivity(new Intent(a, ArtistActivity.class));
		a.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	}

	@Override
	public void onScreenDestroyed(Activity a) {
		// Opens the theme settings screen with the same fade transition.
		a.startActivity(new Intent(a, ThemeSettingsActivity.class));
		a.overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
	}

	protected List<LabelledItem> getFeedbackMenuItems(Activity a) {
		Resources res = a.getResources();
		// Keys 8, 7, 6, 3 and 4 are the values the refreshMenuList listener switches on, so
		// changing a key here needs the matching case changed.
		List<LabelledItem> items = new ArrayList<LabelledItem>(4);
		items.add(new LabelledItem(8L,  res.getString(AppResources.StringIds.gt_rate_this_app)));
		items.add(new LabelledItem(7L, res.getString(AppResources.StringIds.gt_send_feedback)));
		items.add(new LabelledItem(6L, res.getString(AppResources.StringIds.gt_newsletter_signup)));
		items.add(new LabelledItem(3L,  res.getString(AppResources.StringIds.gt_facebook)));
		items.add(new LabelledItem(4L,  res.getString(AppResources.StringIds.gt_instagram)));
		return items;
	}
	

	@Override
	public void refreshMenuList(final Activity a, MenuList list) {
		// keys match the items built in getFeedbackMenuItems
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder)v.getTag();
				// Most cases record a tracking event before acting. A key with no case is ignored.
				switch ((int)holder.item.key) {
					case 7: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "feedback");
						TarotAppController.sendFeedbackEmail(a);
						break;
					}
					case 8: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "rate");
						TarotAppController.resetInitDate(a);
						break;
					}
					case 1: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "more apps");
						TarotAppController.openMoreDecks(a);
						break;
					}
					case 10: {
						TarotAppController.openPartners(a);
						break;
					}
					case 6: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "newsletter");
						TarotAppController.openNewsletter(a);
						break;
					}
					case 3: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "facebook");
						TarotAppController.openFacebookPage(a);
						break;
					}
					case 4: {
						TarotRegistry.eventTracker.trackEvent("examplestudio", "instagram");
						TarotAppController.openInstagram(a);
						break;
					}
				}
			}
		};
		
		List<LabelledItem> menuOptions = getFeedbackMenuItems(a);
		list.setItems(menuOptions, clickListener);
	}

	@Override
	public void detachFrom(HomeActivity a) {
	}

	@Override
	public CardSlot[] getMenuEntries(Context c) {
		// item++ numbers the slots 0 to 9 in array order, so each slot's first argument equals its
		// index and inserting a slot shifts the numbers of all later ones.
		int item = 0;
		
		// Two-argument slots carry only a section string id; the others add a header id and an
		// array of string ids.
		CardSlot[] entries = new CardSlot[] { 
				new CardSlot(item++, StringIds.using_tarot_0_section),
				
				new CardSlot(item++, StringIds.using_tarot_0_section, 
						StringIds.using_tarot_0_header, new int[] { 
								StringIds.using_tarot_0_a, 
								StringIds.using_tarot_0_b, 
								StringIds.using_tarot_0_c} 
				),

				new CardSlot(item++, StringIds.using_tarot_0_section, 
						StringIds.using_tarot_1_header, new int[] { 
								StringIds.using_tarot_1_a, 
								StringIds.using_tarot_1_b} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_2_header, new int[] { 
								StringIds.using_tarot_2_a, 
								StringIds.using_tarot_2_b, 
								StringIds.using_tarot_2_c, 
								StringIds.using_tarot_2_d} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_3_header, new int[] { 
								StringIds.using_tarot_3_a, 
								StringIds.using_tarot_3_b, 
								StringIds.using_tarot_3_c, 
								StringIds.using_tarot_3_d} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_4_header, new int[] { 
								StringIds.using_tarot_4_a} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_5_header, new int[] { 
								StringIds.using_tarot_5_a, 
								StringIds.using_tarot_5_b, 
								StringIds.using_tarot_5_c} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_6_header, new int[] { 
								StringIds.using_tarot_6_a, 
								StringIds.using_tarot_6_b, 
								StringIds.using_tarot_6_c} 
				),
				
				new CardSlot(item++, StringIds.using_tarot_1_section, 
						StringIds.using_tarot_7_header, new int[] { 
								StringIds.using_tarot_7_a, 
								StringIds.using_tarot_7_b} 
				)
		};
		
		return entries;
	}

	protected List<LabelledItem> getAboutMenuItems(Activity a) {
		Resources res = a.getResources();
		List<LabelledItem> items = new ArrayList<LabelledItem>();
		// Keys 7, 6, 11 and 8 match cases in the buildMenuList listener.
		items.add(new LabelledItem(7L, res.getString(AppResources.StringIds.about_the_artist)));
		LabelledItem item  = new LabelledItem(6L, res.getString(AppResources.StringIds.using_the_tarot));
		// Only the item for key 6 is shown checked.
		item.setChecked(true);
		items.add(item);
		items.add(new LabelledItem(11L, res.getString(AppResources.StringIds.gt_more_apps)));
		items.add(new LabelledItem(8L, res.getString(AppResources.StringIds.gt_galaxy_tone)));
		return items;
	}
	
}
