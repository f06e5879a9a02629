/*
 * A pager page that draws one card and lays a single panel over it in an overlay, with the panel
 * picked by an integer state. showState sends a state number to a show method; most of these build
 * their panel on first use, then clear the overlay, add the panel, record cardState and make the
 * overlay visible. State 4 loads card details on a background task and shows the schema view only
 * if cardState is still 4 when the load ends. Tapping the card asks the controller for a state,
 * chosen from previousState. bindCard must run before any show method, since they all read card
 * and spreadCard.
 */
package com.zalverel.tarotcore.view;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeStyler;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;

public class CardPageView extends RelativeLayout
{

  /* Layout fields */
  ZoomableCardView cardView;
  OverlayView overlayView;
	View topBuffer;
	View bottomBuffer;
  protected CardTextView spreadView;
  protected CardTextView fullCardView;
	protected CardTextView meaningView;
  protected CardTextView personalView;
	protected CardTextView savedSpreadView;
  protected CardTextView aeWaiteView;
  protected SchemaOptionsView detailView;
  SpreadView cardInfoView;

	protected Card card;
	protected SpreadSlot spreadCard;
	protected SavedReading savedSpread;

	/**
	 * Number of the panel now in the overlay, 0 when hidden; showState ignores a request for the
	 * same number, and LoadCardTask reads it to drop a stale result.
	 */
	int cardState = 0;
	/**
	 * Set only by hideContent, to the state in force before hiding; the click listener returns to
	 * it, or picks 1 or 6 when it is 0.
	 */
	int previousState = 0;
	/**
	 * Last height given to setBottomBufferHeight; a panel built later receives it only when it is
	 * above 0.
	 */
	int bottomBufferHeight = 0;
	/**
	 * Compared in setTopBufferHeight so that an unchanged height posts no layout change;
	 * LoadCardTask copies it into the detail view.
	 */
	int topBufferHeight = 0;
	CardViewPagerActivity controller;
	
  public CardPageView(CardViewPagerActivity context, boolean interactive)
  {
    super(context);
    initView(context, interactive, null);
  }

	/**
	 * Starts true but is always overwritten in initView by the constructor argument, which panels
	 * later copy into autoShowReverse.
	 */
	public boolean interactive = true;
  private void initView(CardViewPagerActivity context, boolean allowInteractive, AttributeSet attrs)
  {
		controller = context;

    LayoutInflater inflater = LayoutInflater.from(getContext());
    inflater.inflate(AppResources.LayoutIds.card_view_pager_view, this);
    topBuffer = findViewById (AppResources.IdRes.topBuffer);
		
		// Apply the initial top buffer height
		if (TarotAppController.initCount > 0)
			setTopBufferHeight(TarotAppController.initCount);

		bottomBuffer = findViewById (AppResources.IdRes.bottomBuffer);
    cardView = (ZoomableCardView)findViewById (AppResources.IdRes.cardView);
		interactive = allowInteractive;
		// The same flag also sets upright on the card view, so a non-interactive page passes
		// false.
		cardView.upright = allowInteractive;
		
		TarotAppController.defaultStateListener.styleView (context, cardView);
		
		cardView.autoRecycle = true;
		cardView.setCardType(TarotDeck.riderDeckName);
		
    overlayView = (OverlayView)findViewById (AppResources.IdRes.overlayView);
    // With previousState 0 a tap opens state 1 for a deck card or 6 for a spread slot; otherwise
    // it goes back, e.g. hiding from state 8 stores 8 and the tap asks for 8 again.
    cardView.setOnClickListener (new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
				if (previousState == 0) // Default
				{
					if (spreadCard == null) // Not loaded from spread
        		controller.setCardState (1);
					else
        		controller.setCardState (6);
				}
				else
        	controller.setCardState (previousState);
      }
    });
  }

  /**
   * Called by the adapter's destroyItem before the page is kept for reuse, so a pending image load
   * and the detail view's cards do not carry over to the next card.
   */
  public void release ()
  {
    cardView.cancelLoad();
		if (detailView != null)
   	 detailView.clearCards ();
  }

	/**
	 * Numbers without a case, such as 5, change nothing, and asking for the current state does not
	 * reload it; secondary matters only for state 4, where it decides whether a progress indicator
	 * is shown.
	 */
	public void showState (int pageState, boolean secondary)
	{
		if (cardState != pageState)
		{
			switch (pageState)
			{
        case 0:
					hideContent ();
					break;
        case 1:
					showSpreadView ();
					break;
        case 2:
					showAeWaite ();
					break;
        case 6:
					showCardDetail ();
					break;
        case 3:
					showPersonal ();
					break;
        case 4:
					loadCard(secondary);
					break;
        case 9:
					showSavedSpread ();
					break;
        case 7:
					showCardInfo ();
					break;
				case 8:
					showMeaning ();
					break;
			}	
		}
	}

	// Hit this from CardPagerAdapter
  public void bindCard(Card theCard, SpreadSlot theSpreadCard, int width, int height)
  {
		card = theCard;
		spreadCard = theSpreadCard;
		// Hiding first drops the panel of the card this reused page showed before and resets
		// cardState to 0, so the showState call that follows in the adapter always runs for a
		// nonzero mode.
		hideContent ();
    cardView.loadCard (theCard, width, height, 0);
		cardView.setSpreadCardInfo (theSpreadCard);
  }


	public void loadCard(boolean shouldReveal)
	{
    overlayView.removeAllViews();
		overlayView.setAlpha (ThemeStyler.overlayAlpha);
    overlayView.setVisibility(View.VISIBLE);
		// The overlay is made visible first; the task sets cardState to 4 in onPreExecute, before
		// any background work starts.
		new LoadCardTask(shouldReveal).execute();
	}
	
	public void resetZoom()
	{
		if (cardView.getScale() != 1f)
			cardView.setScale (1f);
		// spreadView holds the state-6 panel, so this only touches that panel once showCardDetail
		// has built it.
		if (spreadView != null)
			spreadView.toggleCollapsed();
	}

	/**
	 * Unlike showState, this runs even when the page is already in the given state; states 3 and 9
	 * refresh an existing panel without moving cardState, 4 reloads with withFlag true, and other
	 * numbers are ignored.
	 */
	public void updateState (int newMode, boolean activated)
	{
		switch (newMode)
		{
			case 3:
				refreshPersonal ();
				break;
			case 9:
				refreshSavedSpread ();
				break;
			case 4:
				loadCardWithFlag(activated);
				break;
			case 7:
				showCardInfo ();
				break;
		}
	}

  public void loadCardWithFlag(boolean postRenderFlag)
	{
    overlayView.removeAllViews();
		overlayView.setAlpha (ThemeStyler.overlayAlpha);
    overlayView.setVisibility(View.VISIBLE);
		new LoadCardTask(postRenderFlag, true).execute();
	}


	public void hideContent ()
	{
		previousState = cardState;
		cardState = 0;
    overlayView.removeAllViews();
    overlayView.setVisibility(View.INVISIBLE);
	}
	
	public void setTopBufferVisible(boolean shouldShow)
	{
		if (shouldShow)
			topBuffer.setVisibility (VISIBLE);
		else
			topBuffer.setVisibility (GONE);
	}
	
	
	/**
	 * State 6 shows the shared text view in its mode 1; the view is built once and reused, and a
	 * stored bottom buffer height reaches it only here at creation.
	 */
	public void showCardDetail ()
	{
		cardState = 6;
    if (spreadView == null)
    {
      spreadView = TarotAppController.defaultStateListener.createTextView(getContext());
			spreadView.autoShowReverse = interactive;
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      spreadView.setLayoutParams(layoutParams);
			spreadView.setController (controller);
			if (bottomBufferHeight > 0)
				spreadView.setBottomBufferHeight (bottomBufferHeight);
    }
    overlayView.removeAllViews();
    overlayView.addView(spreadView);
    spreadView.setCardInfo (card, spreadCard);
    spreadView.setState(1);
		setTopBufferVisible (true);
		overlayView.setAlpha (ThemeStyler.overlayAlpha);
		controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
    overlayView.setVisibility(View.VISIBLE);
	}
	
  public void showSpreadView()
  {
		cardState = 1;
    if (fullCardView == null)
    {
      fullCardView = TarotAppController.defaultStateListener.createTextView(getContext());
			fullCardView.autoShowReverse = interactive;
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      fullCardView.setLayoutParams(layoutParams);
			fullCardView.setController (controller);
			if (bottomBufferHeight > 0)
				fullCardView.setBottomBufferHeight (bottomBufferHeight);
    }
    overlayView.removeAllViews();
    overlayView.addView(fullCardView);
    fullCardView.setCardInfo (card, spreadCard);
		// A deck card gets text mode 2 and a card from a spread slot gets mode 3.
		if (spreadCard == null)
    	fullCardView.setState(2);
		else
    	fullCardView.setState(3);
		setTopBufferVisible (true);
		overlayView.setAlpha (ThemeStyler.overlayAlpha);
		controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
    overlayView.setVisibility(View.VISIBLE);
  }
	
	/**
	 * State 8 shows text mode 7; unlike states 1 and 6 it leaves autoShowReverse at the view's own
	 * default.
	 */
	public void showMeaning ()
	{
		cardState = 8;
    if (meaningView == null)
    {
      meaningView = TarotAppController.defaultStateListener.createTextView(getContext());
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
      meaningView.setLayoutParams(layoutParams);
			meaningView.setController (controller);
			if (bottomBufferHeight > 0)
				meaningView.setBottomBufferHeight (bottomBufferHeight);
    }
    overlayView.removeAllViews();
    overlayView.addView(meaningView);
    meaningView.setCardInfo (card, spreadCard);
  	meaningView.setState(7);
		setTopBufferVisible (true);
		overlayView.setAlpha (ThemeStyler.overlayAlpha);
		controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
    overlayView.setVisibility(View.VISIBLE);
	}

  public void showAeWaite()
  {
		Card currentCard = getCard ();
    // When the resource flag is off, the request falls through to showCardDetail, so cardState
    // ends as 6 rather than 2.
    if (getContext ().getResources ().getBoolean (AppResources.ConfigResources.supportsAEWaite))
    {
			cardState = 2;
      if (aeWaiteView == null)
      {
        aeWaiteView = TarotAppController.defaultStateListener.createTextView(getContext());
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				aeWaiteView.setLayoutParams(layoutParams);
				aeWaiteView.setController (controller);
				if (bottomBufferHeight > 0)
					aeWaiteView.setBottomBufferHeight (bottomBufferHeight);
      }
      aeWaiteView.setCardInfo (currentCard, spreadCard);
      aeWaiteView.setState(4);
      overlayView.removeAllViews();
      overlayView.addView(aeWaiteView);
			overlayView.setAlpha (ThemeStyler.overlayAlpha);
			controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
			setTopBufferVisible (true);
      overlayView.setVisibility(View.VISIBLE);
    }
    else
      showCardDetail();
  }

	/**
	 * Fills card from the spread slot on first call and keeps it until the next bindCard; returns
	 * null when neither was bound, which callers such as showPersonal then dereference.
	 */
	public Card getCard()
	{
		if (card == null && spreadCard != null)
			card = spreadCard.getCard();
		return card;
	}

	public int getCardState()
	{
		return cardState;
	}
	
	public SpreadSlot getSpreadCard()
	{
		return spreadCard;
	}

  public void showPersonal()
  {
		Card currentCard = getCard ();
		// Cards without a "personal" extra fall back to state 1.
		if (currentCard.getExtra ("personal") != null)
		{
			cardState = 3;
      if (personalView == null)
      {
        personalView = TarotAppController.defaultStateListener.createTextView(getContext());
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				personalView.setLayoutParams(layoutParams);
				personalView.setController (controller);
				if (bottomBufferHeight > 0)
					personalView.setBottomBufferHeight (bottomBufferHeight);
      }
      personalView.setCardInfo (currentCard, spreadCard);
			personalView.setState(5);
      overlayView.removeAllViews();
      overlayView.addView(personalView);
			overlayView.setAlpha (ThemeStyler.overlayAlpha);
			controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
			setTopBufferVisible (true);
      overlayView.setVisibility(View.VISIBLE);
		}
		else
			showSpreadView ();
	}

	public void showSavedSpread ()
	{
		// Needs setSavedSpread to have been called; without a reading it falls back to state 1.
		if (savedSpread != null)
		{
			cardState = 9;
      if (savedSpreadView == null)
      {
        savedSpreadView = TarotAppController.defaultStateListener.createTextView(getContext());
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				savedSpreadView.setLayoutParams(layoutParams);
				savedSpreadView.setController (controller);
				if (bottomBufferHeight > 0)
					savedSpreadView.setBottomBufferHeight (bottomBufferHeight);
      }
      savedSpreadView.setCardInfo (card, spreadCard);
			savedSpreadView.setSavedSpread (savedSpread);
			savedSpreadView.setState(6);
      overlayView.removeAllViews();
      overlayView.addView(savedSpreadView);
			overlayView.setAlpha (ThemeStyler.overlayAlpha);
			controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
			setTopBufferVisible (true);
      overlayView.setVisibility(View.VISIBLE);
		}
		else
			showSpreadView ();
	}
	

	public void showCardInfo ()
	{
		// cardState becomes 7 even when no analysis parameters exist, in which case the overlay
		// and the loading flag are left as they were.
		cardState = 7;
    if (TarotAppController.cardManager.getAnalysisParams() != null)
    {
			Card c = getCard ();

      if (cardInfoView == null)
      {
        cardInfoView = new SpreadView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        cardInfoView.setLayoutParams(layoutParams);
				cardInfoView.setController (controller);
      }
			
			cardInfoView.setCard (c);

      overlayView.removeAllViews();
      overlayView.addView(cardInfoView);
      overlayView.setAlpha(ThemeStyler.overlayAlpha);
		controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
			setTopBufferVisible (true);
			controller.setLoading(false);
      overlayView.setVisibility(View.VISIBLE);
    }
	}
	
	/**
	 * Updates the personal panel in place, only if it was built; the overlay and cardState are
	 * left alone.
	 */
	public void refreshPersonal ()
	{
		Card currentCard = getCard ();
		if (currentCard.getExtra ("personal") != null)
		{
      if (personalView != null)
      {
      	personalView.setCardInfo (currentCard, spreadCard);
				personalView.setState(5);
			}
		}
	}

	
	public void refreshSavedSpread ()
	{
		if (savedSpread != null)
		{
      if (savedSpreadView != null)
      {
      	savedSpreadView.setCardInfo (card, spreadCard);
				savedSpreadView.setSavedSpread (savedSpread);
				savedSpreadView.setState(6);
      }
		}
	}
	
	/**
	 * The height is stored for panels built later but forwarded only to the panel of the current
	 * state 1 to 4; for example, 120 sent while in state 8 changes nothing already on screen.
	 */
	public void setBottomBufferHeight(int newBuffer)
	{
		bottomBufferHeight = newBuffer;
		switch (cardState)
		{
      case 1:
					if (fullCardView != null)
						fullCardView.setBottomBufferHeight (newBuffer);
        	break;
      case 2:
					if (aeWaiteView != null)
						aeWaiteView.setBottomBufferHeight (newBuffer);
          break;
      case 3:
					if (personalView != null)
						personalView.setBottomBufferHeight (newBuffer);
          break;
      case 4:
					if (detailView != null)
						detailView.setBottomBufferHeight (newBuffer);
          break;
		}
	}

	public void setLoadAsynch (Bitmap asynchBitmap)
	{
		// The adapter passes its placeholder bitmap for off-screen pages and null for the current
		// one.
		cardView.setLoadAsynch (asynchBitmap);
	}

	public void setSavedSpread(SavedReading newSpread)
	{
		savedSpread = newSpread;
	}

	/**
	 * In state 4 the detail view gets the height at once; the buffer view resize is posted to the
	 * UI queue and reads the field when it runs, so the last value set wins.
	 */
	public void setTopBufferHeight(int newHeight)
	{
		if (cardState == 4)
		{
			if (detailView != null)
				detailView.setTopBufferHeight (newHeight);
		}
		
		if (topBufferHeight != newHeight)
		{
			topBufferHeight = newHeight;
			post (new Runnable()
			{
      	@Override
      	public void run()
      	{
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topBuffer.getLayoutParams();
        	layoutParams.height = topBufferHeight;
					topBuffer.setLayoutParams (layoutParams);
      	}
    	});
		}
	}

	/**
	 * Loads card details from the database off the UI thread; reveal shows and dismisses the
	 * controller's progress indicator, and withFlag is handed to setSchema.
	 */
	private class LoadCardTask extends AsyncTask<Void, Void, Void>
  {
		boolean reveal;
		boolean withFlag = false;
		
    public LoadCardTask(boolean shouldReveal)
    {
			reveal = shouldReveal;
		}

		public LoadCardTask(boolean shouldReveal, boolean secondaryFlag)
    {
			reveal = shouldReveal;
			withFlag = secondaryFlag;
		}
		
    @Override
    protected Void doInBackground(Void... args)
    {
			// Runs on the background thread, where getCard may also assign the card field.
			Card currentCard = getCard();
      TarotRegistry.database.loadCardDetails(null, currentCard);
      return null;
    }

		@Override
		protected void onPreExecute()
    {
			if (reveal)
				controller.showProgress(null);
			// Any state change made while the load runs overwrites this 4, which is how
			// onPostExecute tells that its result is no longer wanted.
			cardState = 4;
		}
		
    @Override
    protected void onPostExecute(Void result)
    {
			boolean established = false;
			// Stale result: only the progress indicator is dismissed, and the overlay keeps the
			// panel that replaced this load.
			if (cardState != 4)
			{
				if (reveal)
					controller.dismissProgress();
				return;
			}
			
      if (detailView == null)
      {
        detailView = new SchemaOptionsView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        detailView.setLayoutParams(layoutParams);
				detailView.setController (controller);
				// A newly built view gets the stored heights; a reused one is updated below.
				if (topBufferHeight > 0)
					detailView.setTopBufferHeight (topBufferHeight);
				if (bottomBufferHeight > 0)
					detailView.setBottomBufferHeight (bottomBufferHeight);
				established = detailView.setSchema(getCard(), withFlag);
			}
			else
			{
				if (topBufferHeight > 0)
					detailView.setTopBufferHeight (topBufferHeight);
				if (bottomBufferHeight > 0)
					detailView.setBottomBufferHeight (bottomBufferHeight);
				established = detailView.setSchema(getCard(), withFlag);
				// A reused view is scrolled back to the top only when the new schema was set.
				if (established)
					detailView.scrollView.scrollTo (0,0);
			}
			
			if (established)
			{
				
    		// The overlay is cleared first, so the detail view is its only child.
    		overlayView.removeAllViews();
    		overlayView.addView(detailView);
				// The top buffer view is hidden here, while the detail view takes the top height
				// through its own setter.
				setTopBufferVisible (false);
				controller.setOverlayAlpha (ThemeStyler.overlayAlpha);
				if (reveal)
					controller.dismissProgress();
			}
			else
			{
				// When setSchema fails, the page falls back to showCardDetail, so cardState ends
				// as 6.
				showCardDetail();
				if (reveal)
					controller.dismissProgress();
			}
    }
  }
	


}
