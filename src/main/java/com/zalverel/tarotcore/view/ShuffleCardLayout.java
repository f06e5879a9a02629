/*
 * Stacks face-down card views around the centre of its area and animates them as two interleaved
 * sets that slide apart and back together, like a riffle shuffle. createCardViews draws the cards
 * and adds one child per card, alternating the children between the two sets. onMeasure sizes
 * every child from the screen settings and gives each a small random offset and tilt. onLayout
 * queues image loading per child and hands positioning to a strategy picked by API level.
 * animateShuffle needs createCardViews to have run and setActivity to have been called, because
 * its delayed tasks call back into the activity.
 */
package com.zalverel.tarotcore.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.activity.ThinkActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A layout display for showing cards. Used in the shuffle view.
 */
public class ShuffleCardLayout extends ViewGroup
{

    /**
     * Per-child placement: x and y are the child's top-left corner in this layout's coordinates,
     * angle is a tilt in degrees, and shiftMode with useLargeShift add a horizontal offset read by
     * the layout strategies.
     */
    public static class ShuffleLayoutParams extends ViewGroup.LayoutParams
    {
        public int x = 0;
        public int y = 0;
        public int angle = 0;
        public byte shiftMode = 0; // 0 - no shift, 1 - shift left, 2 - shift right
        public boolean useLargeShift = false; // true uses the half-width shift, false the 0.65-width shift
            
        /**
         * shiftMode and useLargeShift keep their defaults, so a child built here is placed at
         * exactly x and y.
         */
        public ShuffleLayoutParams(int width, int height, int x, int y, int angle)
        {
            super(width, height);
            this.x = x;
            this.y = y;
            this.angle = angle;
        }
    }
    
    /**
     * Shared by onMeasure and DefaultLayoutStrategy, so every measure pass picks a fresh jitter
     * and tilt for each card.
     */
    Random random = new Random();

    // Layout code for API 11 and above, and for older versions
    LayoutStrategy layoutStrategy;
    
    // The set of CardViews that will be shuffled
    List<CardView> secondCards;
    // The set of CardViews that will be first displayed and shuffled out to secondCards
    List<CardView> firstCards;
    // The desired cards. We always display the card backs in the layout view.
    List<Card> cards;

    /**
     * Dereferenced by the delayed tasks in animateShuffle and by recordShuffle, so it must be set
     * through setActivity first.
     */
    ThinkActivity activity;
    Spread spread;

    /**
     * Set in onMeasure. cardWidth also sizes the horizontal shifts in DefaultLayoutStrategy, so
     * measure must run before layout.
     */
    int originX = 0;
    int cardHeight = 0;
    int cardWidth = 0;
    
    /**
     * Number of cards requested from drawCards: 26 when screenSize is 3 or more, otherwise 24.
     */
    int deckSize = 0;
    /**
     * Parsed from string resources only in portrait. In landscape both stay 0, and the landscape
     * branch of onMeasure does not read them.
     */
    double widthFactor = 0;
    double heightFactor = 0;
    
    // If we need to perform layout at least once.
    boolean layoutPending = false;

    /**
     * Creates the new ShuffleCardLayout
     *
     * @param context Current context.
     */
    public ShuffleCardLayout(Context context)
    {
        this(context, null);
    }

    /**
     * Creates a new ShuffleCardLayout from the XML definition. Used via inflation.
     *
     * @param context
     * @param attrs
     */
    public ShuffleCardLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    	// View.setRotation exists only from API 11, so older devices get the strategy that places
    	// cards without tilting them.
    	if (Build.VERSION.SDK_INT >= 11)
    		layoutStrategy = new RotatedLayoutStrategy();
    	else
    		layoutStrategy = new DefaultLayoutStrategy();
    	
        // Deck size
        if (TarotAppController.settingsManager.screenSize >= 3)
            deckSize = 26;
        else
            deckSize = 24;
                
		// Only the portrait sizing in onMeasure uses these ratios.
		if (!TarotAppController.settingsManager.landscape)
		{
			// Size ratios, based on fit contents.
			Resources res = getResources();
	        
	        if (TarotAppController.settingsManager.isExtraLarge())
	        {
	        	// Double.valueOf throws NumberFormatException if the resource string is not a
	        	// number.
	        	widthFactor = Double.valueOf(res.getString(R.string.widthFactorXLarge));
	        	heightFactor = Double.valueOf(res.getString(R.string.heightFactorXLarge));
	        }
	        else if (TarotAppController.settingsManager.isLarge())
	        {
	        	widthFactor = Double.valueOf(res.getString(R.string.widthFactorLarge));
	        	heightFactor = Double.valueOf(res.getString(R.string.heightFactorLarge));
	        }
	        else
	        {
	        	widthFactor = Double.valueOf(res.getString(R.string.widthFactor));
	        	heightFactor = Double.valueOf(res.getString(R.string.heightFactor));
	        }
		}
    }

    /**
     * Builds the animation that slides a card out of the stack and back in.
     *
     * @param forwardPattern Direction of the slide; true slides right first, false slides left first.
     * @param shuffleOut Index of the card, staggering the start of its outward animation.
     * @param total Number of card pairs, setting the start of the return animation.
     * @param shift The shift mode for the animation. 0 adds rotations, 1 slides further out,
     *              2 rotates back on return.
     * @return The animation set
     */
	public Animation createAnimation(boolean forwardPattern, int shuffleOut, int total, byte shift)
    {
        // The shared-interpolator flag applies one interpolator to every child animation. The
        // child translations compose, so a card's displacement is their running sum.
        AnimationSet as = new AnimationSet(true);

        int startOffset1 = 0;
        int startOffset2 = 0;

        if (forwardPattern)
        {
            // Staggers each card by 60 ms. shuffleOut 3 starts its pull-back at 100 + 180 = 280
            // ms.
            startOffset1 = 100 + (60 * shuffleOut);
            // Starts at time 0 with no offset and moves the card 0.8 of its own width to the right
            // over 300 ms.
            Animation slideForward = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f);
            slideForward.setDuration(300);
            as.addAnimation(slideForward);

            if (shift == 0)
            {
                Animation rotateSlightForward = new RotateAnimation(
                    0f, -8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateSlightForward.setDuration(300);
                rotateSlightForward.setStartOffset(startOffset1);
                as.addAnimation(rotateSlightForward);
            }

            // Net travel for card 0 with shift 0 is 0.8 - 0.25 - 0.55 = 0, so it ends where it
            // began. Each later index adds 0.005 of width. Shift 1 ends 0.1 of width to the left.
            float x = -0.25f;
            if (shift == 1)
                x = -0.35f;
            
            Animation encroachExpand = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, x + (shuffleOut * .005f),
                    Animation.RELATIVE_TO_SELF, 0.0f, 
                    Animation.RELATIVE_TO_SELF, 0.0f);

            encroachExpand.setDuration(90);
            encroachExpand.setStartOffset(startOffset1);
            as.addAnimation(encroachExpand);

            // Uses total rather than the card index, so every card returns at the same moment. For
            // 13 pairs that is 100 + 780 = 880 ms, and the set ends at 980 ms.
            startOffset2 = 100 + (60 * total);
            if (shift == 0)
            {
                Animation rotateSlightBack = new RotateAnimation(
                        0f, 8f, 
                        Animation.RELATIVE_TO_SELF, 0.5f, 
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateSlightBack.setDuration(100);
                rotateSlightBack.setStartOffset(startOffset2);
                as.addAnimation(rotateSlightBack);
            }
            else if (shift == 2)
            {
                Animation rotateSlightBack = new RotateAnimation(
                        8f, 0, 
                        Animation.RELATIVE_TO_SELF, 0.5f, 
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateSlightBack.setDuration(100);
                rotateSlightBack.setStartOffset(startOffset2);
                as.addAnimation(rotateSlightBack);
            }

            Animation returnToStack = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -0.55f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            returnToStack.setDuration(100);
            returnToStack.setStartOffset(startOffset2);
            as.addAnimation(returnToStack);

        }
        else
        {
            // Mirror of the forward branch: slides left first and uses opposite signs for the
            // rotations and translations.
            startOffset1 = 100 + (60 * shuffleOut);
            Animation slideForward = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -0.8f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            slideForward.setDuration(300);
            as.addAnimation(slideForward);

            if (shift == 0)
            {
                Animation rotateSlightForward = new RotateAnimation(
                        0f, 8f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                rotateSlightForward.setDuration(300);
                rotateSlightForward.setStartOffset(startOffset1);
                as.addAnimation(rotateSlightForward);
            }

            float x = 0.25f;
            if (shift == 1)
                x = 0.35f;

            Animation encroachExpand = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, x - (shuffleOut * .005f),
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            encroachExpand.setDuration(90);
            encroachExpand.setStartOffset(startOffset1);
            as.addAnimation(encroachExpand);

            startOffset2 = 100 + (60 * total);
            if (shift == 0)
            {
                Animation rotateSlightBack = new RotateAnimation(
                        0f, -8f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateSlightBack.setDuration(100);
                rotateSlightBack.setStartOffset(startOffset2);
                as.addAnimation(rotateSlightBack);
            }
            else if (shift == 2)
            {
                Animation rotateSlightBack = new RotateAnimation(
                        -8f, 0,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                rotateSlightBack.setDuration(100);
                rotateSlightBack.setStartOffset(startOffset2);
                as.addAnimation(rotateSlightBack);
            }

            Animation returnToStack = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.55f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);

            returnToStack.setDuration(100);
            returnToStack.setStartOffset(startOffset2);
            as.addAnimation(returnToStack);

        }

        return as;
    }

    /**
     * Draws the cards and creates a card view for each of them.
     */
    public void createCardViews()
    {
    	// The spread's cards, when a spread is set, go to drawCards as clinchCardsList. setSpread
    	// must therefore come before this call to affect the draw.
    	Context context = getContext();
    	Resources res = getResources();
    	
        int deckCount = TarotAppController.cardManager.handler.getPageCount(context);
        List<Card> clinchCardsList = null;
        if (spread != null)
            clinchCardsList = spread.getCards();
        cards = TarotRegistry.cardManager.drawCards(context, 
        		CardPrefs.isReverseCards(context), deckCount, deckSize, clinchCardsList, 0L);
        
        // Makes the next onLayout queue image loading even if the bounds did not change.
        layoutPending = true;
        
        firstCards = new ArrayList<CardView>();
        secondCards = new ArrayList<CardView>();
        CardView cardView;

        Context cardViewContext = getContext();
        // Alternates the sets, so children 0, 2, 4… go to firstCards and 1, 3, 5… to secondCards.
        // Child index i still matches cards.get(i), which onLayout relies on.
        boolean pickSet = true;
        int padding = ViewUtils.dpToPx(res, 2);
        for (@SuppressWarnings("unused") Card c : cards)
        {
            cardView = new CardView(cardViewContext);
            cardView.cacheKey = "shuffle";
            cardView.setCardType(TarotDeck.riderDeckName);
            cardView.setImagePadding(padding);
            cardView.setShowBack(true);
            
            // Prevent the card view from drawing a background.
            cardView.setBackgroundDrawable(null);
                        
            // Each card belongs to a set, when they animate out and in,
            // the pairs will combine into a deck. Each set has a discrete
            // starting position.
            if (pickSet)
                firstCards.add(cardView);
            else
                secondCards.add(cardView);

            // When the child has no layout params, addView gives it ShuffleLayoutParams from
            // generateDefaultLayoutParams, which the casts in onMeasure and the strategy depend
            // on.
            addView(cardView);
            pickSet = !pickSet;
        }
    }

    /**
     * Animates the pairs shuffling out.
     */
    public void animateShuffle(byte shift)
    {
        // Unless the card display mode is 2, play the shuffle and start the stars after a short delay.
        if (TarotAppController.defaultCardDisplay != 2)
        	postDelayed(new Runnable()
        	{
				@Override
				public void run()
				{
					// Runs 300 ms after the animations start: it plays shuffle sound 1 and starts
					// the stars.
					recordShuffle();
		        	activity.startStarAnimation();
				}
        	}, 300L);
        
        // Animate the shuffle for each card pair
        int count = firstCards.size();
        // Indexes secondCards with each firstCards index, so secondCards must be at least as long
        // as firstCards. That holds when an even number of cards was drawn. Second-set cards slide
        // right first and first-set cards slide left, so each pair splits apart.
        for (int shuffleOut = 0; shuffleOut < firstCards.size();
                shuffleOut += 1)
        {
            ((View)secondCards.get(shuffleOut)).startAnimation(
                    createAnimation(true, shuffleOut, count, shift));
            ((View)firstCards.get(shuffleOut)).startAnimation(
                    createAnimation(false, shuffleOut, count, shift));
        }

        // Re-layout once the duration is done
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 400 + 50 × count ms after the start; 13 pairs gives 1050 ms, after the 980
                // ms the animation lasts.
                activity.picked = false;
                activity.hideStars();
                // Stops the sound that recordShuffle started, since both use effect id 1.
                resetState();
                
                // Clear the animation of the second set
                for (CardView cardView : secondCards)
                {
                    cardView.clearAnimation();
                }
                
                // Triggers onMeasure again, which rolls new random offsets and tilts, so the pile
                // settles into a new messy arrangement.
                requestLayout();
            }
        }, 400 + (50 * count));
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        // The casts to ShuffleLayoutParams in onMeasure and layoutCards depend on children
        // carrying this type.
        return (p instanceof ShuffleLayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // A 1×1 placeholder at the origin; onMeasure replaces its width, height, position and
        // angle.
        return new ShuffleLayoutParams(1, 1, 0, 0, 0);
    }
    
    /**
     * Plays the shuffling sound if audio is enabled.
     */
    public void recordShuffle()
    {
        // The same sound id 1 is stopped by resetState.
        if (TarotPreferences.isPlayAudio(activity))
        {
            TarotAppController.settingsManager.playSound(activity, (byte) 1);
        }
    }
    
    /**
     * Sets the stored shuffle state back to 1.
     */
    public void resetState()
    {
        // Stops sound effect 1, the one started by recordShuffle.
        TarotAppController.settingsManager.stopEffect((byte) 1);
    }

    public Spread getSpread()
    {
        return spread;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r - l;
        int height = b - t;

        // Card images are reloaded only when the bounds change or after createCardViews, not on
        // every layout pass.
        if (changed || layoutPending)
        {
            layoutPending = false;
            
            // Post the loading of each card onto its own view.
        	new Thread()
        	{
        		@Override
        		public void run()
        		{
                    getResources();
                    
                    // Pairs child i with cards.get(i), so there must be no more children than
                    // drawn cards.
                    int count = getChildCount();
                    for (int i=0; i<count; i++)
                    {
                    	final Card card = cards.get(i);
                    	final CardView cardView = (CardView)getChildAt(i);
                    	// Posting defers each load to a later message on that view's queue, so the
                    	// current layout pass is not held up by image loading.
                    	cardView.post(new Runnable()
                    	{
							@Override
							public void run()
							{
		                        cardView.loadCard(card, width, height, 2);
							}
                    	});
                    }
        		}
        	}.run();
        }

    	// Layout the cards.
        layoutStrategy.layoutCards(width, height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Sets the measured size from the incoming specs; the rest of this method only reads it
        // back.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        Resources res = getResources();
        
        // Determine the size of the cards based on the parent view.
		if (TarotAppController.settingsManager.landscape)
		{
	        // Height-driven sizing. For example, height 800 px at density 2 with screenSize 4
	        // removes 120 px, giving cardHeight 680. A 300×500 card aspect then gives cardWidth
	        // 680 / 500 × 300 = 408.
	        double targetHeight = height;
			
			// Reduce the height by a margin depending on the screen size.
			if (TarotAppController.settingsManager.screenSize == 4)
				targetHeight -= ViewUtils.dpToPx(res, 60);
			else
				targetHeight -= ViewUtils.dpToPx(res, 40);
			
	        cardHeight = (int)(targetHeight);
	        cardWidth = (int)((float)cardHeight / TarotRegistry.cardManager.majorMinHeight *
	        		TarotRegistry.cardManager.majorMinWidth);			
		}
		else if (TarotAppController.soundsEnabled)
        {
            // Width-driven sizing: with width 720 and widthFactor 3 the card is 240 px wide, and
            // its height follows from the card aspect.
            cardWidth = (int)(width / widthFactor);
            cardHeight = (int)(((float)cardWidth / TarotRegistry.cardManager.majorMinWidth) * TarotRegistry.cardManager.majorMinHeight);
        }
        else
        {
            // Height-driven sizing: the card height is a fraction of the view height, and the
            // width follows from the aspect.
            cardHeight = (int)(height * heightFactor);
            cardWidth = (int)(((float)cardHeight / TarotRegistry.cardManager.majorMinHeight) * TarotRegistry.cardManager.majorMinWidth);
        }

        // Get the centered x-layout position
        originX = (width / 2) - (cardWidth / 2);

        // Get the centered y-layout position
        int originY = (height / 2) - (cardHeight / 2);

        ShuffleLayoutParams lp;
        CardView cv;
        // Jitter of 2 dp. Each of the seven cases below moves a card at most this far from centre
        // on each axis, so the stack looks slightly uneven.
        int tw = ViewUtils.dpToPx(res, 2);
        for (int i=0; i<getChildCount(); i++)
        {
            cv = (CardView)getChildAt(i);
            lp = (ShuffleLayoutParams)cv.getLayoutParams();
            lp.width = cardWidth;
            lp.height = cardHeight;
            // nextInt(2) yields 0 or 1, and the coin flip below may negate it, so angle ends as
            // -1, 0 or 1 degrees.
            lp.angle = random.nextInt(2);
            if (random.nextBoolean())
                lp.angle = -lp.angle;
            
            switch (random.nextInt(7))
            {
                case 0: // Center
                	lp.x = originX;
                	lp.y = originY;
                	break;
                case 1: // Left Top
                	lp.x = originX - tw;
                	lp.y = originY - tw;
                	break;
                case 2: // Right Bottom
                	lp.x = originX + tw;
                	lp.y = originY + tw;
                	break;
                case 3: // Right Top
                	lp.x = originX + tw;
                	lp.y = originY - tw;
                	break;
                case 4: // Left Bottom
                	lp.x = originX - tw;
                	lp.y = originY + tw;
                	break;
                case 5: // Left
                	lp.x = originX - tw;
                	lp.y = originY;
                	break;
                case 6: // Top
                	lp.x = originX;
                	lp.y = originY - tw;
                	break;

            }

            // The width and height just stored in lp make each child's measured size match the
            // card size.
            measureChild(cv, widthMeasureSpec, heightMeasureSpec);
        }

    	// Same size super.onMeasure already set; children do not affect this view's own size.
    	setMeasuredDimension(width, height);
    }

    /**
     * Must be called before animateShuffle or recordShuffle, which both dereference the activity.
     */
    public void setActivity(ThinkActivity a)
    {
        activity = a;
    }

    /**
     * Must be called before createCardViews for the spread's cards to reach drawCards.
     */
    public void setSpread(Spread s)
    {
        spread = s;
    }

    /**
     * Positions all children using the lp values and card size set in the last measure pass.
     */
    interface LayoutStrategy
    {
    	void layoutCards(int width, int height);
    }
    
    /**
     * Places each child at its lp rectangle, shifted horizontally by shiftMode, and then calls
     * applyLayoutParams as a per-child hook. The hook does nothing here.
     */
    private class DefaultLayoutStrategy implements LayoutStrategy
    {
    	public DefaultLayoutStrategy()
    	{
    	}

    	@Override
        public void layoutCards(int width, int height)
        {
            ShuffleLayoutParams lp;
            int l, t, r, b;
            View cv;
            // For cardWidth 240 these come to 156 px and 120 px. useLargeShift selects the 0.50
            // value.
            int smallShift = (int)(.65 * cardWidth);
            int largeShift = (int)(.50 * cardWidth);
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                // Advances the random sequence; the value is not used.
                random.nextInt(7);
               
                cv = getChildAt(i);
                lp = (ShuffleLayoutParams)cv.getLayoutParams();
                
                // The random draw above happens before this check, so hidden children still
                // consume a value.
                if (cv.getVisibility() == View.GONE)
                    continue;
                
                l = lp.x;
                t = lp.y;
                r = lp.x + lp.width;
                b = lp.y + lp.height;

                // Mode 1 moves the whole rectangle left and mode 2 moves it right. Moving l and r
                // together keeps the card's width unchanged.
                if (lp.shiftMode == 1)
                {
                    if (lp.useLargeShift)
                    {
                        l -= largeShift;
                        r -= largeShift;
                    }
                    else
                    {
                        l -= smallShift;
                        r -= smallShift;
                    }
                }
                else if (lp.shiftMode == 2)
                {
                    if (lp.useLargeShift)
                    {
                        l += largeShift;
                        r += largeShift;
                    }
                    else
                    {
                        l += smallShift;
                        r += smallShift;
                    }
                }

                cv.layout(l, t, r, b);
                
                // Called after layout, so subclasses can adjust the view once its bounds are set.
                applyLayoutParams(cv, lp);
            }
        }
    	
    	public void applyLayoutParams(View view, ShuffleLayoutParams lp) {}
    }
    
	/**
	 * Adds tilt on API 11 and above by rotating each child through setRotation.
	 */
	private class RotatedLayoutStrategy extends DefaultLayoutStrategy
    {
    	private RotatedLayoutStrategy()
    	{
    		super();
    	}

    	@Override
    	@SuppressLint("NewApi")
        public void applyLayoutParams(View view, ShuffleLayoutParams lp)
    	{
    		super.applyLayoutParams(view, lp);
            // Shifted cards lean an extra 7 degrees: +7 for mode 1, -7 for mode 2. With lp.angle
            // -1 and mode 1 the card rotates 6 degrees.
            int angle = lp.angle;
    		if (lp.shiftMode == 1)
    			angle += 7;
    		else if (lp.shiftMode == 2)
    			angle -= 7;
    		
    		// Rotation uses the view's pivot, which by default is the view's centre, so the card
    		// tilts about its middle.
    		view.setRotation(angle);
    	}
    }
}
