/*
 * Pages through tarot cards from one source picked by the launching Intent's extras: analysis
 * matches, daily saved readings, cards matching a schema option, a spread's slots, or a whole
 * deck. Each card is shown in a ViewPager backed by CardPagerAdapter, and a button bar switches
 * every page between numbered display modes. onCreate runs initViews to wire the buttons, then
 * loadCards to fill the list fields, then builds the adapter from those lists. onPageSelected and
 * showCard keep currentCard, currentPlacement, currentSet, the title and button visibility in step
 * with the visible page. setCardState is the one path for mode changes, while edit, share and
 * analysis flows start other activities or dialogs whose results onActivityResult and
 * SaveAnalysisTask fold back in.
 */
package com.zalverel.tarotcore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.DeckInfo;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SchemaOption;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.dialog.AnalyseDialog;
import com.zalverel.tarotcore.dialog.MenuDialog;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.ButtonBarView;
import com.zalverel.tarotcore.view.CardPageView;
import com.zalverel.tarotcore.view.CardPagerAdapter;
import com.zalverel.tarotcore.view.CardViewSurface;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;
import com.zalverel.tarotcore.view.TitleView;
import com.zalverel.tarotcore.view.ViewAnimations;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CardViewPagerActivity extends OverlayActivity implements ViewPager.OnPageChangeListener, CardViewSurface {

	// incoming resources
	protected int position;
	/**
	 * When non-null, each page is one saved daily reading shown by its first card; cards stays
	 * null in this mode, which getCardCount, getCard and getPlacement rely on to pick their
	 * branch.
	 */
	protected List<SavedReading> dayCardSets;
    /**
     * Slots parallel to cards at the same index; set only in spread mode, so getPlacement returns
     * null for the analysis, schema and deck sources.
     */
    protected List<SpreadSlot> spreadCards;
    protected List<Card> cards;
    /**
     * The daily reading of the visible page; non-null only in day-card mode, and editSpread, the
     * share action and the title subtitle branch on it.
     */
    SavedReading currentSet;

	// additional resources
    Spread spread;
	/**
	 * Loaded only when the extras carry a "saved_spread" id; null means the reading is unsaved, so
	 * the menu offers "Save Reading" rather than "Edit Reading".
	 */
	SavedReading savedSpread;
	/**
	 * When set, only the spread slots matching this rule are paged and the subtitle reads "<rule
	 * title> in Your Spread".
	 */
	SchemaOption spreadRule;
	protected DeckInfo association;
	Card currentCard;
	SpreadSlot currentPlacement;
    /**
     * Non-null in analysis mode or after the analysis dialog saves; showCard uses it to label the
     * subtitle "In Your Journal".
     */
    SearchFilter analysis;
	
	// views
	protected ViewPager viewPager;
    TitleView titleView;
    protected CardPagerAdapter pagerAdapter;
	LinePageIndicator pageIndicator;
	
	// button bar
	ButtonBarView buttonBar2;
	protected ImageButton keywordsButton;
	protected ImageButton textButton;
	protected ImageButton reverseButton;
	protected ImageButton waiteButton;
    protected ImageButton associationButton;
    protected ImageButton notesButton;
	protected ImageButton readingNotesButton;
	protected ImageButton analysisButton;
	
	RelativeLayout parentLayout;

	// internals
	int cardState = 0;
	/**
	 * True only when the whole deck is paged; it turns off the page indicator and its fade-out.
	 */
	boolean allCards = false;
	/**
	 * Cleared during the first pass of onCreate; while true onCreate opens at the card fronts
	 * instead of reapplying cardState.
	 */
	boolean firstRun = true;
	boolean supportReverse = false;
	/**
	 * Pixel padding handed to page views; 0 means not yet known, and onPageSelected then skips
	 * passing it on.
	 */
	int topBufferHeight;
	int bottomBufferHeight;
	
	/**
	 * Each button's listener maps to one mode code through setCardState. Some buttons are
	 * conditional: reverse only when printing is allowed, associations only in tablet layout,
	 * Waite only when its preference is on.
	 */
	@Override
	public void initViews(boolean useCompat) {
		super.initViews(useCompat);
		
		parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
		buttonBar2 = (ButtonBarView) findViewById(R.id.button_bar);
				
		keywordsButton = (ImageButton) findViewById(R.id.keywords_button);
		TarotAppController.settingsManager.styleView(keywordsButton);
		keywordsButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            setCardState(6);//KEYWORDS
	        }
	    }));
		// A long press on the keywords button opens the menu listing every mode available for the
		// current card.
		keywordsButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				showCardMenu();
				return true;
			}
		});
		
	 	textButton = (ImageButton) findViewById(R.id.text_button);
	 	TarotAppController.settingsManager.styleView(textButton);
	 	textButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	setCardState(1);//TEXT
            }
        }));
        
        // reverseButton is looked up only here, so it stays null when printing is not allowed;
        // later uses check for null or the same flag.
        if (TarotAppController.allowPrint) {
        	reverseButton = (ImageButton) findViewById(R.id.reverse_button);
    	 	TarotAppController.settingsManager.styleView(reverseButton);
        	reverseButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setCardState(8);//REVERSE_TEXT
                }
            }));
        }
        
        associationButton = (ImageButton) findViewById(R.id.association_button);
        if (TarotAppController.tabletLayout) {
            TarotAppController.settingsManager.styleView(associationButton);
            associationButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setCardState(4);//ASSOCIATIONS
                }
            }));
        } else {
        	associationButton.setVisibility(View.GONE);
        }
		            
		waiteButton = (ImageButton) findViewById(R.id.waite_button);
		if (TarotPreferences.isEnableAEWaite(this)) {
			TarotAppController.settingsManager.styleView(waiteButton);
			waiteButton.setVisibility(View.VISIBLE);
			waiteButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            setCardState(2);//WAITE
		        }
		    }));
		} else {
			waiteButton.setVisibility(View.GONE);
		}
	    
	    notesButton = (ImageButton) findViewById(R.id.notes_button);
	    TarotAppController.settingsManager.styleView(notesButton);
	    notesButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	setCardState(3);//NOTES
	        }
	    }));

		readingNotesButton = (ImageButton) findViewById(R.id.reading_notes_button);
	    TarotAppController.settingsManager.styleView(readingNotesButton);
		readingNotesButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCardState(9);//READING_NOTES
			}
		}));

		analysisButton = (ImageButton) findViewById(R.id.analysis_button);
		TarotAppController.settingsManager.styleView(analysisButton);
		analysisButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCardState(7);//ANALYSIS
			}
		}));
	}
	
	/**
	 * Picks exactly one source by precedence: analysis flag, then day_cards flag, then a positive
	 * schema_option id, then a spread read from the bundle, otherwise the whole deck. With no
	 * extras at all the activity is finished.
	 */
	protected void loadCards() {		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			
			// Bundle.getInt returns 0 when the key is absent, so the pager opens at the first page
			// by default.
			position = extras.getInt("position");
			supportReverse = extras.getBoolean("support_reverse", true);
			
			boolean isAnalysis = extras.getBoolean("analysis_params", false);
			boolean isDayCards = extras.getBoolean("day_cards", false); 
			// getLong gives 0 for a missing key, which fails the schemaId > 0 test and falls
			// through to the spread branch.
			long schemaId = extras.getLong("schema_option");
						
			if (isAnalysis) {
				
				analysis = TarotAppController.cardManager.getAnalysisParams();
				cards = analysis.getMatchedCards();
				analysisButton.setVisibility(View.VISIBLE);
				TarotRegistry.eventTracker.trackEvent(this,"card pager - analysis");
				
			} else if (isDayCards) {
				
				dayCardSets = TarotRegistry.database.getDailySavedSpreads();
				TarotRegistry.eventTracker.trackEvent(this,"card pager - day cards");
				
			} else if (schemaId > 0) {
				
				association = TarotRegistry.database.getSchemaOptionById(schemaId);
		        cards = TarotRegistry.cardManager.getCardsMatching(association);
				if (TarotAppController.allowPrint) reverseButton.setVisibility(View.VISIBLE);
				TarotRegistry.eventTracker.trackEvent(this,"card pager - association");

			} else {
				
				Spread previousSpread = spread; 
				
				spread = Spread.fromBundle(this, extras);

				if (spread != null) {
					
					long savedSpreadId = extras.getLong("saved_spread", -1);
					if (savedSpreadId > -1) {
						savedSpread = TarotRegistry.database.getSavedSpread(savedSpreadId);
					}
					
					supportReverse = true; // reading cards will always support reverse
					
					// A missing or zero rule id pages every slot of the spread instead of a
					// filtered subset.
					long ruleId = extras.getLong("spread_rule");
					if (ruleId > 0) {
						spreadRule = TarotRegistry.database.getSpreadRule(ruleId);
						spreadCards = spreadRule.getMatchingCards(spread);
						long targetCardId = extras.getLong("card_id");
						
						cards = new ArrayList<Card>();
						
						// Builds cards in the same order as spreadCards and moves position to the
						// last slot holding the requested card; for card ids [12, 40, 12] and
						// card_id 12 position ends at 2, and with no match the extra's position is
						// kept.
						for (int i = 0; i < spreadCards.size(); i++) {
							SpreadSlot slot = spreadCards.get(i);
							if (slot.getCard().cardId == targetCardId) {
								position = i;
							}
							cards.add(slot.getCard()); 
						}
					} else {
						spreadCards = spread.loadSlots();
						cards = spread.getCards();
					}
					
					TarotRegistry.eventTracker.trackEvent(this, "card pager - spread");
					
				} else {
					
					// Whole-deck mode: allCards disables the indicator, and the reverse button is
					// shown only if printing is allowed.
					int deckId = TarotAppController.cardManager.handler.getPageCount(this);
					cards = TarotRegistry.cardManager.getDeckCards(deckId);
					allCards = true;
					if (TarotAppController.allowPrint) reverseButton.setVisibility(View.VISIBLE);
					TarotRegistry.eventTracker.trackEvent(this,"card pager - all cards");
					
				}	
				
				// In spread mode the text button is hidden unless sharing is allowed; showCardMenu
				// applies the same condition to its text item.
				if (spread != null && !TarotAppController.allowShare) textButton.setVisibility(View.GONE);
				
			}

			// Sets the opening card; in day-card mode the reading's cards are loaded before its
			// first card is read, as getCard also does.
			if (dayCardSets == null) {
				currentCard = cards.get(position);
			} else {
				currentSet = dayCardSets.get(position);
				currentSet.loadCards();
				currentCard = currentSet.getSpread().getCardAt(0);
			}
			
			if (spreadCards != null) {
				currentPlacement = spreadCards.get(position);
			}
			
			viewPager = (ViewPager) this.findViewById(R.id.viewPager);
			pageIndicator = (LinePageIndicator) findViewById(R.id.indicator);
						
			// The bottom buffer equals the button bar's measured height, which exists only after
			// layout. The listener removes itself so it runs once, and it relies on onCreate
			// having created pagerAdapter before the first layout pass.
			buttonBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					buttonBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					bottomBufferHeight = buttonBar.getHeight();
					pagerAdapter.setBottomBuffer(buttonBar.getHeight());
				}
			});
			
		} else {
			finish();
		}
		
		if (spread == null) {
			keywordsButton.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Order matters: initViews must run before loadCards, which toggles button visibility, and
	 * loadCards before the adapter is built from its lists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		facebookEnabled = true;

		// The fullscreen flag is added before the content view is attached so the window takes it
		// from the start.
		if (TarotAppController.skipIntro) getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_view_pager);
		
		initViews(true);
        titleView = (TitleView)titleBar;
		titleBar.setInteractive(true);
		titleBar.setLoading(true);
		loadCards();

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
				
		pagerAdapter = new CardPagerAdapter(this, viewPager, cards, dayCardSets, spreadCards, width, height, supportReverse);
		// bottomBufferHeight is normally still 0 here; the layout listener in loadCards supplies
		// the measured value later.
		pagerAdapter.setBottomBuffer(bottomBufferHeight);
		
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(position);
		
		// With 0 or 1 page the indicator is hidden. For the whole deck or more than 18 pages the
		// pager reports page changes itself and the indicator stays hidden; otherwise the
		// indicator wraps the pager and relays changes. For example, a 10-card spread gets an
		// indicator, a 19-card rule result does not.
		int countToCheck = getCardCount();
		
		if (countToCheck <= 1) pageIndicator.setVisibility(View.GONE);
		else if (allCards || countToCheck > 18) {
			viewPager.setOnPageChangeListener(this);
			pageIndicator.setVisibility(View.GONE);
		} else {
			pageIndicator.setViewPager(viewPager);
			pageIndicator.setOnPageChangeListener(this);
			pageIndicator.setVisibility(View.INVISIBLE);
			TarotAppController.settingsManager.styleIndicator(pageIndicator);			
		}
		
		// The listener was attached after setCurrentItem, so the first page is reported by hand to
		// set the title and buttons.
		onPageSelected(position);
		
		// A fresh start goes to the fronts via setCardsVisible, which also resets the mode to 0;
		// analysis mode then switches straight to the analysis view.
		if (firstRun) {
			firstRun = false;

			if (analysis != null) {
		        setCardsVisible(true);
                setCardState(7);/*ANALYSIS*/
			} else {
                setCardsVisible(true);
            }
		} else {
            setCardState(cardState);
		}

		putValue("collapse_position", TarotPreferences.isAutoCollapsePos(this));
	}

	/**
	 * Invoked by the pager or indicator, and by hand from onCreate and scrollToPage.
	 */
	@Override
	public void onPageSelected(int pagePos) {

        // Pages are tagged with their position. The view is null if that page has not been created
        // yet, and then only the title, current card and current day-card reading are updated.
        CardPageView pageView = (CardPageView) viewPager.findViewWithTag(pagePos);

		position = pagePos;
		// currentSet is updated before showCard so the date subtitle belongs to the newly selected
		// reading.
		if (dayCardSets != null) currentSet = dayCardSets.get(position);
		showCard(getCard(position), getPlacement(position));
		
		if (pageView != null) {			
			pageView.resetZoom();

			if (topBufferHeight > 0) pageView.setTopBufferHeight(topBufferHeight);
			if (bottomBufferHeight > 0) pageView.setBottomBufferHeight(bottomBufferHeight);
			updateButtons(pageView.getCardState());
			
			// In day-card mode the title is rebuilt from the card just loaded out of this page's
			// reading.
			if (dayCardSets != null) {
				currentSet = dayCardSets.get(position);
				currentSet.loadCards();
				currentCard = currentSet.getSpread().getCardAt(0);
				titleView.setLabels(currentCard.name, TarotRegistry.dateFormat.format(currentSet.timestamp));
			}
		}
		
		// The indicator fades out only while the overlay is hidden and the whole deck is not being
		// paged.
		if (overlayState == OVERLAY_HIDDEN && !allCards) {
			ViewAnimations.fadeOutAfterDelay(pageIndicator, 1000, 4000);
		}
		
		// Navigation tips appear only when there is more than one page to swipe.
		if (getCardCount() > 1) TarotAppController.navigationListener.showTip(this, null, spread);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Item ids are the ones handleMenuItem switches on: 3 and 4 edit the reading, 6 shares, 8
	 * opens the card menu, 14 and 15 edit notes, 235 opens the analysis dialog. Saving entries
	 * appear only when CardPrefs allows saving.
	 */
	@Override
	public void addMenuItems(Menu parentMenu) {
		Resources resources = getResources();
        if (TarotAppController.forceUpdate)
            parentMenu.add(Menu.NONE, 8, 0, resources.getString(R.string.card_information));
        parentMenu.add(Menu.NONE, 6, 0, resources.getString(R.string.card_share));
        if (CardPrefs.isAllowSave(this)) {
            // The label depends on whether the current card already carries a "personal" extra, so
            // it tracks the visible page.
            if (currentCard.getExtra("personal") == null) {
                parentMenu.add(Menu.NONE, 14, 0, resources.getString(R.string.card_add_notes));
            } else {
                parentMenu.add(Menu.NONE, 15, 0, resources.getString(R.string.card_edit_notes));
            }
            if (spread != null) {
                if (savedSpread == null) {
                    // Both "Save Reading" and "Edit Reading" go through editSpread, which chooses
                    // unsaved or saved extras itself.
                    parentMenu.add(Menu.NONE, 3, 0, "Save Reading");
                } else {
                    parentMenu.add(Menu.NONE, 4, 0, "Edit Reading");
                }
            } else if (dayCardSets != null) {
                parentMenu.add(Menu.NONE, 4, 0, "Edit Day Card Notes");
            }
        }
        if (TarotAppController.hasEnoughHistory((Activity) this)) parentMenu.add(Menu.NONE, 235, 0, "Analyse");
    }

	@Override
	public boolean handleMenuItem(MenuItem item) {
		switch(item.getItemId()) {
			case 3:
			case 4: editSpread(); break;
			// Day-card mode shares the whole reading of the visible page. Otherwise the spread
			// stored under id 55555 is loaded and its cards replaced by only the current card
			// before sharing.
			case 6: {
                if (dayCardSets != null) {
                    shareWithStoragePermission(currentSet.getSpread(), TarotAppController.shareKey, TarotAppController.cardOfTheDayKey, currentSet);
                } else {
                    Spread temp = TarotRegistry.database.getSpread(55555L);
                    List<Card> tempCards = new ArrayList<Card>(1);
                    tempCards.add(currentCard);
                    temp.setCards(tempCards);
                    shareWithStoragePermission(temp, TarotAppController.shareKey, TarotAppController.cardKey, null);
                }
                break;
            }
			case 8: showCardMenu(); break;
			case 14: 
			case 15: editNotes(); break; 
            case 235: showAnalysisEditor(); break;
			// The schema list result returns to onActivityResult under the same code, which
			// switches the page to associations mode.
			case 890: startActivityForResult(new Intent(this, ShowSchemaListActivity.class), 890); this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out); break;
			
			// Ids not handled here go to the superclass, and only then can false be returned.
			default: return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * A "show" target parses option as a mode code, so "3" opens notes; a non-numeric option
	 * throws NumberFormatException.
	 */
	@Override
	public void navigateTo(Class cls, String target, String option) {
		if ("show".equalsIgnoreCase(target)) {
			setCardState(Integer.parseInt(option));
		} else if ("edit".equalsIgnoreCase(target)) {
			if ("spread".equalsIgnoreCase(option)) {
				editSpread();
			} else if ("notes".equalsIgnoreCase(option)) {
				editNotes();
			}
		} else super.navigateTo(cls, target, option);
	}
	
	/**
	 * Code 5 only opens the web view and leaves cardState untouched. Any other code is stored and
	 * animated on the current page, even codes with no case below. Every code except 0 shows the
	 * overlay, and only 7 sets a subtitle; the others clear it.
	 */
	public void setCardState(int newState) {
		if (newState == 5) {
			openWebView();
			return;
		}

		cardState = newState;
		pagerAdapter.animatePageMode(newState, position);
		
		switch(newState) {
            case 0:/*FRONT*/ {
                titleView.setTempSubtitle(null);
                break;
            }
			case 1:/*TEXT*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - text");
                titleView.setTempSubtitle(null);
                showOverlay();
				break;
			}
			case 2:/*WAITE*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - waite");
                titleView.setTempSubtitle(null);
                showOverlay();
				break;
			}
			case 3:/*NOTES*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - notes");
                titleView.setTempSubtitle(null);
                showOverlay();
				break;
			}
			case 4:/*ASSOCIATIONS*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - associations");
                titleView.setTempSubtitle(null);
                showOverlay();
				break;
			}
			case 6:/*KEYWORDS*/ {
				TarotRegistry.eventTracker.trackEvent(this,"card pager - keywords");
                titleView.setTempSubtitle(null);
                showOverlay();
                // Keywords mode also shows its own tip, passing the spread so the tip can relate
                // to it.
                TarotAppController.navigationListener.showTip(this, "keywords", spread);
				break;
			}
			case 7:/*ANALYSIS*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - analysis");
                titleView.setTempSubtitle("In Your Journal");
                showOverlay();
				break;
			}
			case 8:/*REVERSE_TEXT*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - reverse");
                titleView.setTempSubtitle(null);
                showOverlay();
				break;
			}
			case 9:/*READING_NOTES*/ {
				TarotRegistry.eventTracker.trackEvent(this, "card pager - reading notes");
                titleView.setTempSubtitle(null);
                showOverlay();
			}
		}

		// Disables the button of the mode now active so it cannot be pressed again.
		updateButtons(newState);
	}
	
	public void openWebView() {
		Intent wiki = new Intent(this, WebViewActivity.class);
		wiki.putExtra("card_id", currentCard.getCardId());
		startActivity(wiki);
	}
	
	/**
	 * Always drops back to front mode after the superclass call, which is how first start and the
	 * back key return to the card fronts.
	 */
	@Override
	public void setCardsVisible(boolean newVis) {
		super.setCardsVisible(newVis);
        setCardState(0);
		if (overlayState == OVERLAY_HIDDEN && !allCards) {
			ViewAnimations.fadeOutAfterDelay(pageIndicator, 1000, 4000);
		}
	}

	/**
	 * The index is used as a top buffer height: it is stored so pages selected later get it in
	 * onPageSelected, and applied to the current page now.
	 */
	@Override
	public void setPageIndex(int index) {
		topBufferHeight = index;
		pagerAdapter.setTopBuffer(index, position);
	}

    @Override
    public void setLoading(boolean loading) {}

	/**
	 * Pro users edit the card's "personal" text under request code 3; others are sent to the
	 * picker with code 5.
	 */
	protected void editNotes() {
		if (CardPrefs.isPro(this)) {
			Intent editCardText = new Intent(this, EditCardTextActivity.class);
			editCardText.putExtra("card_id", currentCard.cardId);
			editCardText.putExtra("text_type", "personal");
			editCardText.putExtra("text", currentCard.getExtra("personal"));
			startActivityForResult(editCardText, 3);
		} else {
			TarotAppController.openSpreadPickerForResult(this, (byte) 5);
		}
	}
	
	/**
	 * Each button is disabled only while its own mode is active; the notes button is touched only
	 * when visible, and the reverse button only when it exists.
	 */
	public void updateButtons(int cardState) {
		associationButton.setEnabled(cardState != 4);
		waiteButton.setEnabled(cardState != 2);
		if (notesButton.getVisibility() == View.VISIBLE) notesButton.setEnabled(cardState != 3);
        readingNotesButton.setEnabled(cardState != 9);
		textButton.setEnabled(cardState != 1);
		if (reverseButton != null) reverseButton.setEnabled(cardState != 8);
		keywordsButton.setEnabled(cardState != 6);
		analysisButton.setEnabled(cardState != 7);
	}
	
	/**
	 * cards takes priority over dayCardSets; with neither loaded the count is 0, which hides the
	 * indicator.
	 */
	public int getCardCount() {
		int countToCheck = 0;
		if (cards != null) countToCheck = cards.size();
		else if (dayCardSets != null) countToCheck = dayCardSets.size();
		
		return countToCheck;
	}
	
	/**
	 * Returns null when neither list is loaded; in day-card mode it loads the reading and returns
	 * its first card.
	 */
	public Card getCard(int pos) {
		Card nextCard = null;
		
		if (cards != null) {
			nextCard = cards.get(pos);
		} else if (dayCardSets != null) {
			SavedReading set = dayCardSets.get(pos);
			set.loadCards();
			nextCard = set.getSpread().getCardAt(0);
		}
		
		return nextCard;
	}
	
	/**
	 * Returns null outside spread and day-card modes; in day-card mode it is the reading's first
	 * slot.
	 */
	public SpreadSlot getPlacement(int pos) {
		SpreadSlot np = null;
		
		if (spreadCards != null) {
			np = spreadCards.get(pos);
		} else if (dayCardSets != null) {
			SavedReading set = dayCardSets.get(pos);
			set.loadCards();
			np = set.getSpread().getSlot(0);
		}
		
		return np;
	}
	
	/**
	 * Clearing the animation stops any pending fade started by onPageSelected, so the indicator
	 * does not reappear over the overlay.
	 */
	@Override
	public void showOverlay() {
		super.showOverlay();
		pageIndicator.clearAnimation();
		pageIndicator.setVisibility(View.INVISIBLE);
		if (toast != null) toast.cancel();
	}
	
	/**
	 * Records the card and placement, then builds the title: a card with description D and name N
	 * is labelled "D N". The subtitle comes from the first matching source: spread rule, day-card
	 * date, a spread other than id 1, association deck and title, analysis, otherwise none.
	 */
	public void showCard(Card card, SpreadSlot placement) {
		currentCard = card;
		currentPlacement = placement;
		
		String cardName = currentCard.name;
        String tempDescription = currentCard.getDescription();
        if (tempDescription != null) {
            cardName = tempDescription + " " + cardName;
        }

		if (spreadRule != null) {
			titleView.setLabels(cardName, ViewUtils.formatText(spreadRule.title) + " in Your Spread");
		} else if (dayCardSets != null) {
			titleView.setLabels(cardName, TarotRegistry.dateFormat.format(currentSet.timestamp));
		} else if (spread != null && spread.id != 1L) {
            titleView.setLabels(cardName, null);
			if (cardState == 7) /*ANALYSIS*/titleView.setTempSubtitle("In Your Journal");
		} else if (association != null) {
			Deck deckInfo = association.getProduct();
			titleView.setLabels(cardName, ViewUtils.formatText(deckInfo.description) + " - " + ViewUtils.formatText(association.title));
		} else if (analysis != null) {
            titleView.setLabels(cardName, null);
			titleView.setTempSubtitle("In Your Journal");
		} else {
            titleView.setLabels(cardName, null);
        }
		
		// The notes button is visible only while the card has personal notes.
		if (currentCard.getExtra("personal") == null) {
			notesButton.setVisibility(View.GONE);
		} else {
			notesButton.setVisibility(View.VISIBLE);
		}
		
		// The reading-notes button is only ever shown here, never hidden.
		if (currentSet != null) {
			readingNotesButton.setVisibility(View.VISIBLE);
		}

		if (TarotAppController.defaultStateListener.isCardVisible(this, card, false)) {
			waiteButton.setVisibility(View.VISIBLE);
		} else {
			waiteButton.setVisibility(View.GONE);
		}
		
		// Reverse visibility is decided per card only outside spread and day-card modes.
		if (spread == null && dayCardSets == null && reverseButton != null) {
			if (TarotAppController.defaultStateListener.isCardAvailable(this, card)) {
				reverseButton.setVisibility(View.VISIBLE);
			} else {
				reverseButton.setVisibility(View.GONE);
			}
		}

		// Cards with textType 6 never show associations; other cards show them only in tablet
		// layout, and on phones the button stays hidden from initViews.
		if (card.textType == 6) {
			associationButton.setVisibility(View.GONE);
		} else if (TarotAppController.tabletLayout) {
			associationButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void scrollToPage(int pos) {
		// In all-cards mode, with one page or above 18 pages, no indicator is attached to the
		// pager, so the pager is moved directly, or the page is reported by hand if it is current.
		if (allCards || getCardCount() <= 1 || getCardCount() > 18) {
			// Setting the pager to its current page does not fire onPageSelected, so the call is
			// made directly.
			if (pos != viewPager.getCurrentItem()) viewPager.setCurrentItem(pos);
			else onPageSelected(pos);
		} else {
			// The indicator moves the pager and relays the change to onPageSelected.
			pageIndicator.setCurrentItem(pos);
		}
	}

    /**
     * Pro users open the editor under request code 1. A day reading passes its row id and
     * in_pager, an unsaved spread passes its id and question, a saved spread its row id. Non-pro
     * users go to the picker with code 4.
     */
    public void editSpread() {
		if (CardPrefs.isPro(this)) {
			Intent editSpread = new Intent(this, EditSavedSpreadActivity.class);

			if (currentSet == null) {
				if (savedSpread == null) {
					editSpread.putExtra("spread", spread.id);
					editSpread.putExtra("question", spread.question);
				} else {
					editSpread.putExtra("saved_spread", savedSpread.rowId);
				}
			} else {
				editSpread.putExtra("saved_spread", currentSet.rowId);
				editSpread.putExtra("in_pager", true);
			}

			if (position > -1) {
				editSpread.putExtra("position", position);
			}

			startActivityForResult(editSpread, 1);
		} else {
			TarotAppController.openSpreadPickerForResult(this, (byte) 4);
		}
	}

	/**
	 * Each item's key is a mode code passed to setCardState when tapped; key 5 opens the web view,
	 * and both the keywords (6) and text (1) entries use the card_text label.
	 */
	public void showCardMenu() {
        List<LabelledItem> items = new ArrayList<LabelledItem>();
        Resources resources = getResources();
		if (spread != null) items.add(new LabelledItem(6, resources.getString(R.string.card_text)));
		if (spread == null || TarotAppController.allowShare) items.add(new LabelledItem(1, resources.getString(R.string.card_text)));
		if (reverseButton != null && reverseButton.getVisibility() == View.VISIBLE) items.add(new LabelledItem(8, resources.getString(R.string.card_reverse_text)));
		items.add(new LabelledItem(4, resources.getString(R.string.card_associations)));
		if (TarotAppController.defaultStateListener.isCardVisible(this, currentCard, true)) items.add(new LabelledItem(2, resources.getString(R.string.card_waite_interpretation)));
		if (TarotAppController.showBetaFeatures) items.add(new LabelledItem(5, resources.getString(R.string.card_wikipedia)));
		if (currentCard.getExtra("personal") != null) items.add(new LabelledItem(3, resources.getString(R.string.card_personal_notes)));

		final MenuDialog menuDialog = new MenuDialog(this);
		menuDialog.setTitle("Show", null);
		menuDialog.setItems(items, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder) view.getTag();
                setCardState((byte) holder.item.key);
				menuDialog.dismiss();
			}
		});
		menuDialog.show();
	}

    /**
     * Shows the analysis dialog for the current card, or redirects the user if saving is not allowed.
     */
    public void showAnalysisEditor() {
        if (CardPrefs.isPro(this)) {
            AnalyseDialog analyseDialog = new AnalyseDialog(this);
            analyseDialog.setCard(currentCard);
            analyseDialog.setAnalysisParams(analysis);
            // On dismiss the parameters are re-read from cardManager, and only non-null ones are
            // tallied in the background.
            analyseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    analysis = TarotAppController.cardManager.getAnalysisParams();

                    if (analysis != null) {
                        new SaveAnalysisTask().execute();
                    }
                }
            });
            analyseDialog.show();
        } else {
            TarotAppController.openSpreadPickerForResult(this, (byte) 6);
        }
    }
	
	/**
	 * Only RESULT_OK results act. Code 3 is the notes editor, 1 the reading editor, 890 the schema
	 * list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) { 
			if (requestCode == 3) {
				// If the notes were removed the notes button is hidden and the page moves to text
				// mode; otherwise the button is restored and the current mode is reapplied so the
				// page shows the new text.
				if (currentCard.getExtra("personal") == null) {
					notesButton.setBackground(null);
					notesButton.setVisibility(View.GONE);
					setCardState(1);/*TEXT*/
				} else {
					notesButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_notes));
					notesButton.setVisibility(View.VISIBLE);
					updateButtons(cardState);
					pagerAdapter.setPageMode(cardState, position);
				}
			} else if (requestCode == 1) {
				if (data != null) {
					long savedSpreadId = data.getLongExtra("saved_spread", -1);
					int removePosition = data.getIntExtra("remove_position", -1);

					// A returned remove_position passes the saved id and position back to this
					// activity's caller and closes it.
					if (removePosition > -1) {
						Intent saveIntent = new Intent();
						saveIntent.putExtra("saved_spread", savedSpreadId);
						saveIntent.putExtra("remove_position", removePosition);
						setResult(RESULT_OK, saveIntent);
						finish();
					} else if (savedSpreadId > 0) {
						// Outside day-card mode the saved spread is reloaded; in day-card mode the
						// visible reading is replaced and its page refreshed in the adapter.
						if (currentSet == null) {
							savedSpread = TarotRegistry.database.getSavedSpread(savedSpreadId);
						} else {
							currentSet = TarotRegistry.database.getSavedSpread(savedSpreadId);
							pagerAdapter.updateSavedSpread(currentSet, position);
						}
					} else {
						savedSpread = null;
					}
				} else {
					savedSpread = null;
					// Without result data the saved spread is forgotten and the pager closes.
					finish();
				}
			} else if (requestCode == 890) {
				pagerAdapter.setPageMode(4 /*ASSOCIATIONS*/, position);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Each page view currently attached to the pager is released.
		for (int i = 0; i < viewPager.getChildCount(); i++) {
			((CardPageView) viewPager.getChildAt(i)).release();
		}
		
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from any non-front mode returns to the card fronts and is consumed. From the fronts
		// it closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pagerAdapter != null && pagerAdapter.getMode() != 0) {
				setCardsVisible(true);
				return true;
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// The restored mode defaults to the current cardState when the bundle has none.
		setCardState(state.getInt("card_state", cardState));
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("card_state", cardState);
		super.onSaveInstanceState(state);
	}

    /**
     * Tallies the analysis off the main thread between showing and dismissing progress. Afterwards
     * the analysis button is shown; if analysis mode is already active only the page mode is
     * refreshed, otherwise setCardState switches to it.
     */
    private class SaveAnalysisTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            TarotRegistry.database.tallyReport(analysis);
            return null;
        }

        @Override
        protected void onPreExecute() {
            showProgress(null);
        }

        @Override
        protected void onPostExecute(Void v) {
            analysisButton.setVisibility(View.VISIBLE);
            if (cardState == 7/*ANALYSIS*/) {
                pagerAdapter.setPageMode(7/*ANALYSIS*/, position);
            } else {
                setCardState(7/*ANALYSIS*/);
            }
            dismissProgress();
        }
    }
}
