/*
 * Callbacks that views use to reach their card screen: page and card visibility, the loading
 * state, preference lookup, an overflow menu anchored to a view, and starting another activity
 * with one string extra.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.view.View;

import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;

public interface CardViewController
{
  public void reset ();
	public void setCardsVisible (boolean newState);
	public void setPageIndex (int newIndex);
	public Activity getActivity ();
	public void showSpread (DeckInfo deck);
	public void showCard (Deck deck);
	public void setLoading (boolean newState);
	public Object getPreference(String preferenceKey);
	public void overflow(View anchorView);
	public void onCardsReady ();
	public void navigateTo (Class activityClass, String extraKey, String extraValue);
}
