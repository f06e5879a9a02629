/*
 * Supplies CardPageView pages to a ViewPager, from a list of cards or, when that is null, from
 * saved readings whose first slot is shown. The last page removed is kept in spareView and reused
 * by the next instantiateItem. A shared mode number is applied to each new page through showState
 * and pushed to live pages by setPageMode or animatePageMode; buffer heights are stored and pushed
 * the same way. Live pages are matched to positions through the Integer tag that instantiateItem
 * sets.
 */
package com.zalverel.tarotcore.view;

import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;

import java.util.ArrayList;
import java.util.List;

public class CardPagerAdapter extends PagerAdapter
{
  /**
   * State number given to each new page; updateSavedSpread sets it to 9.
   */
  public int mode;
  ViewPager pager;
  /**
   * 0 means unset: instantiateItem forwards only positive heights.
   */
  int topBuffer;
  int bottomBuffer;
  CardViewPagerActivity activity;
  protected List<Card> cards; // This is set if loaded from deck
  List<SavedReading> spreads; 	// This is set if loaded by saved spreads
  protected List<SpreadSlot> spreadCards;
  ViewPager.LayoutParams layoutParams;
  List<CardPageView> cachedViews = new ArrayList<CardPageView>(3);
  boolean detailsEnabled = false;
  /**
   * Cleared after the first instantiateItem, whose position is then scrolled to.
   */
  boolean firstLoad = true; // The first time we load, scroll to the index

	int cardWidth;
	int cardHeight;

	/**
	 * A 5 by 5 placeholder that off-screen pages show while their image loads.
	 */
	Bitmap loadingBitmap;
	
	/**
	 * Holds at most one page: destroyItem overwrites it, so an older spare is dropped.
	 */
	CardPageView spareView;
	
  public CardPagerAdapter(CardViewPagerActivity context, ViewPager aPager, List<Card> theCards,
													List<SavedReading> someSpreads, List<SpreadSlot> theSpreadCards,
													int initWidth, int initHeight,
													boolean showDetail)
	{
		mode = 0;
		topBuffer = 0;
		bottomBuffer = 0;
		
    activity = context;
    pager = aPager;
    cards = theCards;
    spreads = someSpreads;
    spreadCards = theSpreadCards;
    detailsEnabled = showDetail;
    layoutParams = new ViewPager.LayoutParams();
    layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
    layoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;

		cardWidth = initWidth;
		this.cardHeight = initHeight;
		loadingBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
  }

	/**
	 * The card list wins over the reading list; with both null the count is 0.
	 */
	@Override
	public int getCount()
  {
    int theCount = 0;
    if (cards != null)
      theCount = cards.size();
    else if (spreads != null)
      theCount = spreads.size();
    return theCount;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
   CardPageView view = spareView;
		SpreadSlot spreadCard = null;

    // Read before binding, since both the async placeholder and the secondary flag of showState
    // depend on whether this position is the current one.
    int currentItem = ((ViewPager) container).getCurrentItem();
    Card card = getCard(position);
    if (view == null)
      view = new CardPageView(activity, detailsEnabled);
    else
			spareView = null;

    if (topBuffer > 0)
      view.setTopBufferHeight(topBuffer);
    if (bottomBuffer > 0)
      view.setBottomBufferHeight(bottomBuffer);
    view.setTag(Integer.valueOf(position));
    // Slots take priority over readings and are indexed by the same position, so a slot list must
    // be at least as long as the card list.
    if (spreadCards != null)
			spreadCard = spreadCards.get(position);
    else if (spreads != null)
    {
      SavedReading reading = spreads.get(position);
      reading.loadCards();
      // Only slot 0 of a saved reading is shown, matching getCard, which takes card 0.
      spreadCard = reading.getSpread().getSlot(0);
      view.setSavedSpread(reading);
    }

		// Pages other than the current one load their bitmap asynchronously
		if (currentItem != position)
			view.setLoadAsynch(loadingBitmap);
		else
			view.setLoadAsynch(null);
    view.bindCard(card, spreadCard, cardWidth, cardHeight);
		// secondary is true only for the current page, so only it shows progress during a state-4
		// load.
		view.showState (mode ,(currentItem == position));

    container.addView(view, 0, layoutParams);
		if (firstLoad)
		{
			firstLoad = false;
			activity.scrollToPage (position);
		}
    return view;
  }

	/**
	 * The height is stored for pages made later but applied only to the live page tagged buffAt.
	 */
	public void setTopBuffer (int newBuffer, int buffAt)
	{
		topBuffer = newBuffer;
	  for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
	  {
	    View existingView = pager.getChildAt(pageIndex);
	    CardPageView view = (CardPageView) existingView;
	    int tag = ((Integer) view.getTag()).intValue();
	    if (tag == buffAt)
	      view.setTopBufferHeight(newBuffer);
	  }
	}

  @Override
  public boolean isViewFromObject(View view, Object object)
  {
    return view == object;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
		// Keep the removed page for reuse by the next instantiateItem
		spareView = (CardPageView)object;
		// Released before removal so its pending load stops before the page is rebound.
		spareView.release();
		container.removeView(spareView);
  }

  @Override
  public void finishUpdate(View container)
  {
		// no op
  }

  @Override
  public void restoreState(Parcelable p, ClassLoader cl)
  {
		// no op
  }

  @Override
  public Parcelable saveState()
  {
    // Nothing is saved, so restoreState has nothing to rebuild.
    return null;
  }

  @Override
  public void startUpdate(View view)
  {
		// no op
  }

  public void setBottomBuffer(int newBuffer)
  {
    // A request for 0 is turned into 200, and unlike setTopBuffer every live page gets the height;
    // e.g. setBottomBuffer(0) gives each page 200.
    if (newBuffer == 0)
      bottomBuffer = 200;
    else
      bottomBuffer = newBuffer;
    for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
    {
      View existingView = pager.getChildAt(pageIndex);
      CardPageView view = (CardPageView) existingView;
      view.setBottomBufferHeight(bottomBuffer);
    }
  }

	public void updateSavedSpread (SavedReading reading, int buffAt)
	{
		// New pages created from now on open in the saved-spread state.
		mode = 9; // update mode
	  for (int pageIndex = 0; pageIndex < pager.getChildCount(); ++pageIndex)
	  {
	    View existingView = pager.getChildAt(pageIndex);
	    CardPageView view = (CardPageView) existingView;
	    int tag = ((Integer) view.getTag()).intValue();
	    if (tag == buffAt)
			{
				// Needs the reading list; the stored reading is edited in place, so pages made
				// later also show the new title, question and notes.
				SavedReading saved = spreads.get(buffAt);
				// Update the reading's title, question and notes
					saved.title = reading.title;
					saved.question = reading.question;
					saved.notes = reading.notes;
					view.setSavedSpread(saved);
					view.showSavedSpread();
			}
		}
	}

	/**
	 * Returns null when both lists are null.
	 */
	public Card getCard (int atIndex)
  {
    Card card = null;
    if (cards != null)
      card = cards.get(atIndex);
    else if (spreads != null)
    {
      SavedReading reading = spreads.get(atIndex);
      reading.loadCards();
      card = reading.getSpread().getCardAt(0);
    }
		return card;
	}

	public int getMode()
	{
		return mode;
	}

	public void setPageMode (int newMode, int selected)
	{
		mode = newMode;

		// The selected page is updated before the others, with activated true only for it.
		for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
    {
      View existingView = pager.getChildAt(pageIndex);
      CardPageView view = (CardPageView) existingView;
      int tag = ((Integer) view.getTag()).intValue();
      if (tag == selected)
			{ 
				view.updateState (newMode, true);
			}
    }

    for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
    {
      View existingView = pager.getChildAt(pageIndex);
      CardPageView view = (CardPageView) existingView;
      int tag = ((Integer) view.getTag()).intValue();
      if (tag != selected)
				view.updateState (newMode, false);
    }
  }

	// Shows the mode on the selected page right away; the other pages
	// are updated through posts queued from a low-priority thread
	public void animatePageMode (final int newMode, final int selected)
	{
		mode = newMode;

		for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
    {
      View existingView = pager.getChildAt(pageIndex);
      CardPageView view = (CardPageView) existingView;
      int tag = ((Integer) view.getTag()).intValue();
      if (tag == selected)
			{ 
				view.showState (newMode, true);
			}
    }

		// The pages are collected here, on the calling thread, so the thread below never reads the pager.
		final List<View> pages = new ArrayList<View>(pager.getChildCount());
		for (int pageIndex = 0; pageIndex < pager.getChildCount(); pageIndex++)
			pages.add(pager.getChildAt(pageIndex));

		// This thread only queues work; each showState call runs on the UI thread through
		// view.post, in page order.
		Thread postLoader = new Thread()
		{
			@Override
			public void run ()
			{
    		for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++)
    		{
      		final View existingView = pages.get(pageIndex);
      		CardPageView view = (CardPageView) existingView;
      		int tag = ((Integer) view.getTag()).intValue();
      		if (tag != selected)
					{
						view.post (new Runnable()
						{
							@Override
							public void run ()
							{
								CardPageView view = (CardPageView)existingView;
								view.showState (newMode, false);
							}
						});
					}
    		}
			}
		};
		// Lowest priority keeps the posting thread from competing with the selected page's update.
		postLoader.setPriority (Thread.MIN_PRIORITY);
		postLoader.start();
	}
}
