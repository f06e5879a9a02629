/*
 * Shows a spread's description screen before a reading starts. onCreate resolves the Spread from
 * the intent extras, either bundled or looked up by the "spread" id, and showSpread then builds
 * one of two layouts: setupPurchaseView when the spread has a sku and is not available, otherwise
 * setupSpreadView. Tapping a slot in the BitmapSpreadLayout arrives in onCardItemAction, which
 * stores the slot and its view in selectedPosition and selectedCardView and fades the position
 * text in; the quit buttons undo that selection. In the normal layout the user can place cards by
 * hand through BrowseCardsActivity, toggle reversal, set option checkboxes that write the spread's
 * reverseArg, majorsArg and blankArg, and type a question. The shuffle and auto buttons copy the
 * trimmed question into the spread and hand it to cardManager before finishing.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalverel.data.store.Card;
import com.zalverel.data.store.Deck;
import com.zalverel.data.store.Product;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.data.store.Theme;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotDeck;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.ActivityResultHandler;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SelectionListener;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.view.BackgroundView;
import com.zalverel.tarotcore.view.BitmapSpreadLayout;
import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.CardFlipperView;
import com.zalverel.tarotcore.view.DeepScrollView;
import com.zalverel.tarotcore.view.ImageGridView;
import com.zalverel.tarotcore.view.LayoutBuilder;
import com.zalverel.tarotcore.view.SpreadCardsListener;
import com.zalverel.tarotcore.view.TitleView;

import java.util.Random;

/**
 * Implements both listener interfaces so the title view and spread layout can call back into it;
 * of the callbacks shown, only onReadingSelected, onScreenChanged, onCardItemAction and onMessage
 * have bodies, and the rest are empty.
 */
public class SpreadDescriptionActivity extends BaseActivity implements SelectionListener, SpreadCardsListener {

	DeepScrollView mainScroll;
	TitleView titleView;

	Button shuffleButton;
	Button autoButton;
	Button purchaseButton;
	FrameLayout footer;
	TextView manualButton;
	TextView reverseButton;

	TextView descriptionText;
	TextView positionDescriptionText;
	TextView positionText;

	LinearLayout optionsLayout;
	CheckBox reverseCheck, majorsCheck, blankCheck;

	EditText questionText;
	BitmapSpreadLayout spreadLayout;
	RelativeLayout positionLayout;

	ImageButton favoriteButton;
	ImageButton quitButton;

	/**
	 * Slot last tapped, or null after the quit button; addManualCard, toggleManualReverse and
	 * refreshManualButtons dereference it directly, so they may only run once a slot has been
	 * tapped.
	 */
	SpreadSlot selectedPosition;
	ImageGridView selectedCardView;
	/**
	 * Pixel offset and spacing passed to setRaised to lift the selected card view; both are chosen
	 * in onCreate from the screen size bucket and the slot count.
	 */
	int cardOffset;
	float cardSpacing;

	/**
	 * Both are read from preferences in setupSpreadView and together decide whether the shuffle
	 * button gets the select-cards label or is hidden.
	 */
	boolean shuffleHidden;
	boolean selectionEnabled;

	Spread spread;
	/**
	 * Drawn once per activity creation and passed to openSpreadCards when the auto button starts
	 * the reading.
	 */
	long randomSeed;
	int cardCount;

	/**
	 * Recomputed by showSpread on every rebuild; while true, the manual buttons and the back-key
	 * question check are skipped because the purchase layout has neither.
	 */
	boolean purchaseMode = false;

	/**
	 * Set only through onScreenChanged; used by onPurchaseClicked and as the fallback handler for
	 * activity results this class does not recognise.
	 */
	ActivityResultHandler purchaseHelper;
	Object syncLock = new Object();
	
	/**
	 * Passed to spread.isAvailable in showSpread, so it is read before the first showSpread call
	 * and read again after a successful unlock result.
	 */
	boolean isUnlocked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TarotRegistry.eventTracker.trackEvent(this, "spread description");

		this.isUnlocked = CardPrefs.isPro(this);

		Bundle extras = getIntent().getExtras();
		
		if ( extras != null ) {
			
			// A spread carried in the extras wins; only when none is there is the database queried
			// by id, and Bundle.getLong returns 0 for a missing key, so no lookup happens then.
			this.spread = Spread.fromBundle(this, extras);
			if ( spread == null ) {
				long spreadId = extras.getLong("spread");
				if ( spreadId > 0 ) spread = TarotRegistry.database.getSpread(spreadId);
			}				
							
			// cardCount has to be known before the spacing table below runs, while showSpread
			// builds the whole content view right away.
			this.cardCount = spread.getSlotCount();
			this.showSpread(this.spread);
			
		}

		this.randomSeed = (new Random()).nextLong();

		Resources resources = this.getResources();
		
		//Establish spacing and offsets
		if ( TarotAppController.settingsManager.screenSize >= 4 ) {
			// Offset and spacing depend on the screen size bucket and whether the spread has fewer
			// than 4 slots; for example screenSize 3 with 5 slots gives an offset of 4dp converted
			// to pixels and a spacing of 6.
			if ( this.cardCount < 4 ) {
				this.cardOffset = ViewUtils.dpToPx(resources, 5);
				this.cardSpacing = 5f;
			} else {
				this.cardOffset = ViewUtils.dpToPx(resources, 8);
				this.cardSpacing = 5f;
			}
		} else if ( TarotAppController.settingsManager.screenSize == 3 ) {
			if ( this.cardCount < 4 ) {
				this.cardOffset = ViewUtils.dpToPx(resources, 5);
				this.cardSpacing = 10f;
			} else {
				this.cardOffset = ViewUtils.dpToPx(resources, 4);
				this.cardSpacing = 6f;
			}
		} else {		
			if ( this.cardCount < 4 ) {
				this.cardOffset = ViewUtils.dpToPx(resources, 4);
				this.cardSpacing = 12f;
			} else {
				this.cardOffset = ViewUtils.dpToPx(resources, 3);
				this.cardSpacing = 7f;
			}
		}
				
		TarotAppController.navigationListener.showTip(this, null, this.spread);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The handler only exists once onScreenChanged has delivered it, so it may still be null
		// here.
		if ( purchaseHelper != null )
			purchaseHelper.onScreenClosed();

		//Unregister preference change listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

		// Request 450 is the card picker started by addManualCard; its result carries the chosen
		// card under "card_id".
		if ( requestCode == 450 ) {
			
			if ( resultCode == RESULT_OK ) {
			
				//Get Card ID
				int cardID = data.getExtras().getInt("card_id");
				Card card = TarotRegistry.database.getCard(cardID);
				
				// The card is marked and written into both the spread model and the layout for the
				// same slot, so the data and the drawn view stay in step, and the slot view is
				// raised to show it is filled.
				card.setMarked(true);
				this.spread.setCard(this.selectedPosition.position, card);
				this.spreadLayout.setCard(this.selectedPosition.position, card);
				this.selectedCardView.setRaised(true, this.cardOffset, this.cardSpacing);
				
				//Refresh buttons
				this.refreshManualButtons();
				
				//If spread is full, hide shuffle button
				if ( this.spread.isFull(false) )
					this.shuffleButton.setVisibility(View.GONE);
			}
			
		}
		else if ( requestCode == 478349567 ) {
			// On success the unlock state is read again and the screen rebuilt, so a spread that
			// is now available moves from the purchase layout to the normal one.
			if ( resultCode == RESULT_OK )  {
				this.isUnlocked = CardPrefs.isPro(this);
				this.showSpread(this.spread);
			}
		}
		else if ( !purchaseHelper.handleActivityResult(requestCode, resultCode, data) )
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onEntrySelected(Deck deck, boolean selected) {

	}

	@Override
	public void onReadingSelected(Spread spread, boolean flipped) {
		// showSpread checks purchase mode against the passed spread, while the layouts it builds
		// read the spread field.
		if (flipped == true) {
			this.showSpread(spread);
		}
	}

	@Override
	public void onSpreadCardTapped(final SpreadSlot slot) {
	}
	
	@Override
	public void onNoteSelected(Product product, boolean added) {
		
	}

	@Override
	public void onSettingSelected(Theme settingsCard, boolean flipped) {
	}

	@Override
	public void onScreenChanged(ActivityResultHandler defaultHandler, boolean showSettings, boolean allowUndo) {
		// Keeps the handler that later serves purchase clicks and unknown activity results.
		this.purchaseHelper = defaultHandler;
	}

	@Override
	public void onCardFlipped(CardFlipperView cardFlipper) {
	}

	@Override
	public void onCardFlippedFor(CardFlipperView cardFlipper, final SpreadSlot slot) {
	}

	/**
	 * The description is hidden first because animateDescription(true) only fades in when the
	 * position layout is not already visible; without this step a second tap would skip the
	 * animation.
	 */
	@Override
	public void onCardItemAction(final ImageGridView gridView, final SpreadSlot slot) {

		//Hide description
		this.animateDescription(false);

		//Deselect previous 
		if ( this.selectedCardView != null ) {
			// The previous view is deselected and lowered so only one slot appears lifted at a
			// time.
			this.selectedCardView.setSelected(false);
			this.selectedCardView.setRaised(false, this.cardOffset, this.cardSpacing);
		}

		this.selectedPosition = slot;
		this.selectedCardView = gridView;

		this.selectedCardView.setSelected(true);
		// Only a slot that already holds a card is raised; an empty slot is just marked selected.
		if ( this.selectedPosition.getCard() != null ) this.selectedCardView.setRaised(true, this.cardOffset, this.cardSpacing);

		// The body text comes from the slot's titleOverride and the heading from its positionName.
		this.positionDescriptionText.setText(slot.titleOverride);
		this.positionText.setText(slot.positionName);
		this.positionText.setVisibility(View.VISIBLE);

		// manualButton is only looked up in setupSpreadView when cacheEnabled is set, and the
		// purchase layout has none, hence both conditions.
		if ( TarotAppController.cacheEnabled && !purchaseMode ) {
			this.manualButton.setVisibility(View.VISIBLE);
			this.refreshManualButtons();
		}

		//Scroll to top
		this.mainScroll.smoothScrollTo(0, 0);

		//Show description
		this.animateDescription(true);
	}

	@Override
	public void onMessage(String message) {
		// Messages from the listeners are shown as a long toast.
		this.showToast(message, Toast.LENGTH_LONG);
	}

	@Override
	public void onSpreadLoaded() {
	}

	@Override
	public void onSpreadCleared() {
	}

	/**
	 * Picks the drawable for the spreads button: with a season set it looks up "btn_deck_<season>"
	 * by name in the app package (getIdentifier returns 0 when no such drawable exists); otherwise
	 * the light variant when isAlt is true, else the default deck button.
	 */
	private int getDeckButtonId(Resources resources, String season, boolean isAlt) {

		int deckButtonId = AppResources.DrawableIds.btn_deck;
		String buttonName;
		if ( season != null ) {
			buttonName = "btn_deck_" + season;
			deckButtonId = resources.getIdentifier(TarotRegistry.packageName + ":drawable/" + buttonName, null, null);
		} else if (isAlt) {
			deckButtonId = AppResources.DrawableIds.btn_deck_light;
		}

		return deckButtonId;
	}
	
	/**
	 * Builds the normal, unlocked layout; because showSpread may run again after a result, it
	 * re-inflates the content view and looks every view up again instead of reusing earlier
	 * references.
	 */
	private void setupSpreadView() {
		
		this.setContentView(AppResources.LayoutIds.activity_spread_description);

		BackgroundView background = (BackgroundView) findViewById(AppResources.IdRes.background);
		TarotAppController.settingsManager.styleBackground(background);
		
		View scrollList = this.findViewById(AppResources.IdRes.scroll_list);
		TarotAppController.settingsManager.styleListView(scrollList);

		this.selectionEnabled = TarotPreferences.isSkipShuffle(this);
		
		this.shuffleHidden = TarotPreferences.isSkipCardSelect(this);		

		this.mainScroll = (DeepScrollView) findViewById(AppResources.IdRes.main_layout);

		this.positionLayout = (RelativeLayout) this.findViewById(AppResources.IdRes.position_layout);
		TarotAppController.settingsManager.styleDialogLayout(this.positionLayout, true, false);
		this.descriptionText = (TextView) this.findViewById(AppResources.IdRes.spread_description_text);

		this.positionDescriptionText = (TextView) this.findViewById(AppResources.IdRes.position_description_text);
		TarotAppController.settingsManager.styleBodyText(this.positionDescriptionText, true);

		this.positionText = (TextView) this.findViewById(AppResources.IdRes.position_text);
		TarotAppController.settingsManager.styleAccentText(this.positionText, true);
		this.positionText.setTextColor(Color.WHITE);

		this.spreadLayout = (BitmapSpreadLayout) this.findViewById(AppResources.IdRes.spread_layout);

		this.favoriteButton = (ImageButton) this.findViewById(AppResources.IdRes.favorite_button);
		
		// The favourite button only appears when the drawer is enabled; each click asks the
		// database for the current state, flips it, shows a toast 60dp higher and sets the
		// button's selected state to the new value.
		if ( TarotAppController.showDrawer ) {
			
			this.favoriteButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					boolean isFav = TarotRegistry.database.isFavorite(null, spread.id);
					int yOffset = ViewUtils.dpToPx(getResources(), -60);

					if ( isFav ) {
						showToastAt("Spread removed from favorite list.", 0, 16, yOffset, false);
						TarotRegistry.database.deleteSpreadFavourite(null, spread.id);
					} else {
						showToastAt("Spread added to favorite list.", 0, 16, yOffset, false);
						TarotRegistry.database.addSpreadFavourite(null, spread.id, 0);
					}

					favoriteButton.setSelected(!isFav);
				}
			});

			//Set favorite state
			if ( TarotRegistry.database.isFavorite(null, this.spread.id) ) this.favoriteButton.setSelected(true);
		} else 	this.favoriteButton.setVisibility(View.GONE);

		this.quitButton = (ImageButton) this.findViewById(AppResources.IdRes.quit_button);
		// Clears the selection: the slot is lowered, the position name, manual buttons and quit
		// button are hidden, the scroll returns to the top and the spread description comes back.
		this.quitButton.setOnTouchListener(new ImageButtonTouchListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectedPosition = null;
				if ( selectedCardView != null ) {
					selectedCardView.setSelected(false);
					selectedCardView.setRaised(false, cardOffset, cardSpacing);
				}

				//Hide the position description
				TarotAppController.settingsManager.styleAccentText(positionText, false);
				positionText.setVisibility(View.GONE);

				//Hide manual select buttons
				if ( TarotAppController.cacheEnabled && !purchaseMode ) {
					manualButton.setVisibility(View.GONE);
					reverseButton.setVisibility(View.GONE);
				}

				//Hide quit button
				quitButton.setVisibility(View.GONE);

				//Scroll to top
				mainScroll.smoothScrollTo(0, 0);

				animateDescription(false);
			}
		}));

		this.titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
		this.titleView.setController(this);
		this.titleView.setInteractive(true);
		this.titleView.setLoading(false);
		if ( this.titleView != null ) {
			this.titleView.setLabels(this.spread.title, null);
		} else {
			TextView titleTextView = (TextView) this.findViewById(AppResources.IdRes.title_text);
			titleTextView.setText(this.spread.title);
			TarotAppController.settingsManager.styleHeader1(titleTextView);
		}

		//Setup the description, position text
		if ( this.spread.initialText != null ) {
			this.descriptionText.setText(this.spread.initialText.trim());
			TarotAppController.settingsManager.styleBodyText(this.descriptionText, false);
		}

		Resources resources = this.getResources();
		
		//Set skin based on settings
		String cardImageName = TarotRegistry.packageName + ":drawable/card";
		if ( TarotAppController.settingsManager.getTheme().spreadIcons != null ) {
			cardImageName += "_" + TarotAppController.settingsManager.getTheme().spreadIcons;
		}

		int cardId = resources.getIdentifier(cardImageName, null, null);
		int reverseId = resources.getIdentifier(cardImageName + "_selected", null, null);
		this.spreadLayout.setUseSampleSize(false);
		this.spreadLayout.setResourceIds(cardId, reverseId);

		//Draw the spread using the spread layout

		this.spreadLayout.layoutSpreadWithControls(spread, this, false);

		//Set card size
		int cardCount = this.spread.getSlotCount();
		int cardSize = this.computeCardSize(cardCount);
		ViewGroup.LayoutParams params = this.spreadLayout.getLayoutParams();
		params.width = cardSize;
		params.height = cardSize;
		this.spreadLayout.scaleCards(cardSize, cardSize);

		// The manual and reverse text buttons exist only when cacheEnabled is set; otherwise those
		// fields stay null.
		if ( TarotAppController.cacheEnabled ) {
			this.manualButton = (TextView) this.findViewById(AppResources.IdRes.manual_button);
			TarotAppController.settingsManager.styleActionText(this.manualButton, true);
			this.manualButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addManualCard();
				}
			}));

			this.reverseButton = (TextView) this.findViewById(AppResources.IdRes.reverse_button);
			TarotAppController.settingsManager.styleActionText(this.reverseButton, true);
		}

		this.shuffleButton = (Button) findViewById(AppResources.IdRes.shuffle_button);
		TarotAppController.settingsManager.applyStyle(this.shuffleButton);
		// With selection enabled, the shuffle button is relabelled as select cards, or hidden
		// entirely when shuffleHidden is set; otherwise it keeps the label from the layout.
		if ( this.selectionEnabled ) {
			if (shuffleHidden == false) {
				this.shuffleButton.setText(resources.getString(AppResources.StringIds.select_cards));
				TarotAppController.settingsManager.applyStyle(this.shuffleButton);
			} else
				this.shuffleButton.setVisibility(View.GONE);
		}

		this.autoButton = (Button) findViewById(AppResources.IdRes.auto_button);

		// Shuffle hands the spread to openSpread via returnWithQuestion, while the auto button
		// below starts the reading directly with the stored seed.
		this.shuffleButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				returnWithQuestion();
			}
		}));

		// A single-slot spread relabels the auto button as going straight to the card.
		if ( cardCount == 1 ) this.autoButton.setText(resources.getString(AppResources.StringIds.go_to_card));
		TarotAppController.settingsManager.applyStyle(this.autoButton);
		this.autoButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				startReadingWithSpread();
			}
		}));

		ImageButton spreadsButton = (ImageButton) this.findViewById(AppResources.IdRes.button_spread_settings);

		// The spreads button is shown only when reduceMotion is set and at least one of the option
		// checkboxes below will be created; tapping it scrolls down to those options.
		if ( this.isSpreadAvailable(this.spread) ) {

			//Get icon id
			boolean deckAlt = (TarotAppController.settingsManager.getTheme().darkTheme && TarotAppController.settingsManager.getTheme().supportDarkSpreadIcons);
			int buttonId = this.getDeckButtonId(resources, TarotAppController.settingsManager.getTheme().spreadIcons, deckAlt);
			spreadsButton.setBackgroundResource(buttonId);

			// Above screen size 3 the button is 80dp square, at size 2 or less in landscape 30dp;
			// otherwise the layout's own size is kept.
			if ( TarotAppController.settingsManager.screenSize > 3 ) {
				int size = ViewUtils.dpToPx(resources, 80);
				ViewGroup.LayoutParams imageParams = spreadsButton.getLayoutParams();
				imageParams.height = size;
				imageParams.width = size;
			} else if ( TarotAppController.settingsManager.screenSize <= 2 && TarotAppController.settingsManager.landscape ) {
				int size = ViewUtils.dpToPx(resources, 30);
				ViewGroup.LayoutParams imageParams = spreadsButton.getLayoutParams();
				imageParams.height = size;
				imageParams.width = size;
			}

			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					mainScroll.fullScroll(View.FOCUS_DOWN);
				}
			};

			spreadsButton.setOnTouchListener(new ImageButtonTouchListener(listener));
		} else
			spreadsButton.setVisibility(View.GONE);

		this.questionText = (EditText) this.findViewById(AppResources.IdRes.question_text);
		TarotAppController.settingsManager.styleEditText(this.questionText);
		// Touching the question field scrolls to the bottom; returning false leaves the touch to
		// the EditText so it still gains focus and places the cursor.
		this.questionText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				//Scroll to view option
				mainScroll.fullScroll(View.FOCUS_DOWN);
				return false;
			}

		});

		// An existing question on the spread is shown again so the user can keep or edit it.
		if ( this.spread != null && this.spread.question != null ) this.questionText.setText(this.spread.question);

		// Used to add 10dp of extra left padding to each checkbox, rounded by adding 0.5; at
		// density 2.0 that is 20 pixels on top of the 10 set just before, giving a left padding of
		// 30 pixels.
		float density = this.getResources().getDisplayMetrics().density;

		//Create and show options
		OnCheckedChangeListener optionChangedListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
				if ( checkBox == reverseCheck ) {
					spread.reverseArg = enabled;

					// Turning reversal off clears the flag on every placed card that has it and
					// redraws only those slots, then refreshes the manual buttons so the reverse
					// button hides for the selected slot.
					if ( !spread.reverseArg )
						for ( SpreadSlot slot : spread.loadSlots() ) {
						Card card = slot.getCard();
						if ( card != null && card.isFlagged() ) {
							card.setFlagged(false);
							spreadLayout.refreshCard(slot.position);
						}
						}

					if ( selectedPosition != null )
						refreshManualButtons();
				} else if ( checkBox == majorsCheck )
					spread.majorsArg = enabled;
				else if ( checkBox == blankCheck )
					spread.blankArg = enabled;
			}
		};

		//Options Expander
		LinearLayout section = LayoutBuilder.createColumn(this);

		//Add options
		if ( TarotDeck.hasMajorsOnly && spread.reverseOverride == null ) {
			this.reverseCheck = new CheckBox(this);
			this.reverseCheck.setPadding(10, 10, 10, 0);
			this.reverseCheck.setText(resources.getText(AppResources.StringIds.checkbox_allow_reverse));
			this.reverseCheck.setPadding(this.reverseCheck.getPaddingLeft() + (int) (10 * density + 0.5f), this.reverseCheck.getPaddingTop(), this.reverseCheck.getPaddingRight(), this.reverseCheck.getPaddingBottom());
			TarotAppController.settingsManager.applyStyle(this.reverseCheck);
			this.reverseCheck.setOnCheckedChangeListener(optionChangedListener);
			if ( this.spread.isReverseSupported(this) ) {
				this.reverseCheck.setChecked(true);
				this.spread.reverseArg = true;
			} else {
				this.spread.reverseArg = false;
			}

			LinearLayout.LayoutParams rcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rcParams.gravity = Gravity.LEFT;
			section.addView(this.reverseCheck, rcParams);
		}

		// The majors-only option follows the same pattern, gated by hasSuits and majorsOverride,
		// with its starting state from usesMajorsOnly.
		if ( TarotDeck.hasSuits && spread.majorsOverride == null ) {
			this.majorsCheck = new CheckBox(this);
			this.majorsCheck.setPadding(10, 10, 10, 0);
			this.majorsCheck.setText(resources.getText(AppResources.StringIds.checkbox_majors_only));
			this.majorsCheck.setPadding(this.majorsCheck.getPaddingLeft() + (int) (10 * density + 0.5f), this.majorsCheck.getPaddingTop(), this.majorsCheck.getPaddingRight(), this.majorsCheck.getPaddingBottom());
			TarotAppController.settingsManager.applyStyle(this.majorsCheck);
			this.majorsCheck.setOnCheckedChangeListener(optionChangedListener);
			if ( this.spread.usesMajorsOnly(this) ) {
				this.majorsCheck.setChecked(true);
				this.spread.majorsArg = true;
			} else {
				this.spread.majorsArg = false;
			}

			LinearLayout.LayoutParams mcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mcParams.gravity = Gravity.LEFT;
			section.addView(this.majorsCheck, mcParams);

		}

		// The blank-card option is gated by hasBlankCard and blankOverride, with its starting
		// state from usesBlankCards.
		if ( TarotDeck.hasBlankCard && spread.blankOverride == null ) {
			this.blankCheck = new CheckBox(this);
			this.blankCheck.setPadding(10, 10, 10, 0);
			this.blankCheck.setText(resources.getText(AppResources.StringIds.checkbox_allow_blank));
			this.blankCheck.setPadding(this.blankCheck.getPaddingLeft() + (int) (10 * density + 0.5f), this.blankCheck.getPaddingTop(), this.blankCheck.getPaddingRight(), this.blankCheck.getPaddingBottom());
			TarotAppController.settingsManager.applyStyle(this.blankCheck);
			this.blankCheck.setOnCheckedChangeListener(optionChangedListener);
			if ( this.spread.usesBlankCards(this) ) {
				this.blankCheck.setChecked(true);
				this.spread.blankArg = true;
			} else {
				this.spread.blankArg = false;
			}

			LinearLayout.LayoutParams bcParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			bcParams.gravity = Gravity.LEFT;
			section.addView(this.blankCheck, bcParams);
		}

		this.optionsLayout = (LinearLayout) findViewById(AppResources.IdRes.options_expander_layout);

		LayoutBuilder.addSection(this, this.optionsLayout, "Options", section, this.mainScroll, true, true, 40, null);

	}
	
	/**
	 * Builds the locked layout for a spread that must be bought; it has no question field, manual
	 * buttons or options, so questionText is set to null and purchaseMode keeps the back-key and
	 * tap code away from them.
	 */
	private void setupPurchaseView() {
		
		this.setContentView(AppResources.LayoutIds.activity_spread_description_purchase);

		BackgroundView background = (BackgroundView) findViewById(AppResources.IdRes.background);
		TarotAppController.settingsManager.styleBackground(background);
		
		View scrollList = this.findViewById(AppResources.IdRes.scroll_list);
		TarotAppController.settingsManager.styleListView(scrollList);
		
		this.questionText = null;
		
		this.footer = (FrameLayout) findViewById(AppResources.IdRes.footer);
		
		//Add an advert view to the footer
		if ( this.spread.reverseAllowed ) {
			// The footer is only made visible when reverseAllowed is set and the view factory
			// actually returns a view.
			View advertView = TarotAppController.settingsManager.viewFactory.createScreenView(this, (byte) 1);
			if ( advertView != null ) {
				this.footer.setVisibility(View.VISIBLE);
				this.footer.addView(advertView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		
		//Purchase button
		this.purchaseButton = (Button)findViewById(AppResources.IdRes.purchase_button);
		TarotAppController.settingsManager.applyStyle(this.purchaseButton);
		this.purchaseButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onPurchaseClicked();
			}
		}));
		
		//Lock glyph
		ImageView lockImage = (ImageView) findViewById(AppResources.IdRes.lock_image);
		TarotAppController.settingsManager.setLockIcon(lockImage);
		
		this.mainScroll = (DeepScrollView) findViewById(AppResources.IdRes.main_layout);

		this.positionLayout = (RelativeLayout) this.findViewById(AppResources.IdRes.position_layout);
		TarotAppController.settingsManager.styleDialogLayout(this.positionLayout, true, false);
		this.descriptionText = (TextView) this.findViewById(AppResources.IdRes.spread_description_text);
		TarotAppController.settingsManager.styleBodyText(this.descriptionText, false);

		this.positionDescriptionText = (TextView) this.findViewById(AppResources.IdRes.position_description_text);
		TarotAppController.settingsManager.styleBodyText(this.positionDescriptionText, true);

		this.positionText = (TextView) this.findViewById(AppResources.IdRes.position_text);
		TarotAppController.settingsManager.styleAccentText(this.positionText, true);

		this.spreadLayout = (BitmapSpreadLayout) this.findViewById(AppResources.IdRes.spread_layout);

		this.quitButton = (ImageButton) this.findViewById(AppResources.IdRes.quit_button);
		// Unlike the normal layout's quit button, this one only deselects the view; cards are not
		// lowered and there are no manual buttons to hide.
		this.quitButton.setOnTouchListener(new ImageButtonTouchListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				selectedPosition = null;
				if ( selectedCardView != null ) selectedCardView.setSelected(false);

				//Hide the position description
				positionText.setVisibility(View.GONE);

				//Hide quit button
				quitButton.setVisibility(View.GONE);

				//Scroll to top
				mainScroll.smoothScrollTo(0, 0);

				animateDescription(false);
			}
		}));

		// The label becomes "Purchase Spread" alone, or followed by a space and the price when the
		// spread has one.
		String message = "Purchase Spread";
		if ( this.spread.price != null ) message += " " + this.spread.price;
		this.purchaseButton.setText(message);
		this.purchaseButton.setVisibility(View.VISIBLE);
		
		//Cache card count
		this.cardCount = this.spread.getSlotCount();

		this.titleView = (TitleView) findViewById(AppResources.IdRes.title_view);
		if ( this.titleView != null )
			this.titleView.setLabels(this.spread.title, null);
		else {
			TextView titleTextView = (TextView) this.findViewById(AppResources.IdRes.title_text);
			titleTextView.setText(this.spread.title);
			TarotAppController.settingsManager.styleHeader1(titleTextView);
		}

		this.titleView.setController(this);
		this.titleView.setInteractive(true);

		//Setup the description, position text
		String description = this.spread.premiumText;
		if ( description == null ) description = this.spread.initialText;

		Resources resources = this.getResources();
		
		if ( description != null ) {
			String affix = resources.getString(AppResources.StringIds.purchase_spread_extra_text);
			this.descriptionText.setText(description.trim() + " " + affix);
		}

		//Set skin based on settings
		String cardImageName = TarotRegistry.packageName + ":drawable/card";
		
		if ( TarotAppController.settingsManager.getTheme().spreadIcons != null ) {
			cardImageName += "_" + TarotAppController.settingsManager.getTheme().spreadIcons;
		}

		int cardId = resources.getIdentifier(cardImageName, null, null);
		int reverseId = resources.getIdentifier(cardImageName + "_selected", null, null);
		this.spreadLayout.setUseSampleSize(false);
		this.spreadLayout.setResourceIds(cardId, reverseId);

		//Draw the spread using the spread layout

		this.spreadLayout.layoutSpreadWithPadding(this.spread, this, false, ViewUtils.dpToPx(resources, 1));

		//Set card size
		int cardCount = this.spread.getSlotCount();
		int cardSize = this.computeCardSize(cardCount);
		ViewGroup.LayoutParams layoutParams = this.spreadLayout.getLayoutParams();
		layoutParams.width = cardSize;
		layoutParams.height = cardSize;
		this.spreadLayout.scaleCards(cardSize, cardSize);
		
	}
	
	/**
	 * With true, it fades the description out over 200ms and the position layout in over 500ms,
	 * but only if the position layout is not already visible; with false, it swaps them back at
	 * once without animation.
	 */
	private void animateDescription(boolean descriptionView) {
		if ( descriptionView ) {
			if ( positionLayout.getVisibility() != View.VISIBLE ) {
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(200);
				animation.setAnimationListener(new AnimationEndListener(descriptionText) {

					@Override
					public void onAnimationEnd(Animation animation) {
						// The description is set to GONE only when its fade ends, so the fade is
						// visible before the view disappears from the layout.
						this.target.setVisibility(View.GONE);
					}
				});
				descriptionText.startAnimation(animation);

				positionLayout.setVisibility(View.VISIBLE);
				animation = new AlphaAnimation(0, 1);
				animation.setDuration(500);
				positionLayout.startAnimation(animation);
			}
		} else {
			//Show description link, hide position layout
			positionLayout.setVisibility(View.GONE);
			descriptionText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside purchase mode the back key is consumed: a non-blank question saves the spread to
		// cardManager and asks for confirmation before finishing, while a blank one finishes at
		// once with the exit transition; other keys, and back in purchase mode, go to the
		// superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK && !purchaseMode ) {
			String question = this.questionText.getText().toString();
			if ( question != null && !question.trim().isEmpty() ) {
				
				//Save spread state
				TarotAppController.cardManager.setSpread(this.spread);
				
				SpreadManager.confirmLeaveReading(this, new Runnable() {					
					@Override
					public void run() {
						finish();
					}
				});
			} else {
				this.finish();
				TarotAppController.applyExitTransition(this);
			}
		} else 
			return super.onKeyDown(keyCode, event);

		return true;
	}
	    
	/**
	 * Returns true only when reduceMotion is set and at least one option checkbox would be built
	 * by the same conditions used in setupSpreadView; for example, with reduceMotion off it is
	 * always false.
	 */
	private boolean isSpreadAvailable(Spread spread) {
		
		if ( TarotAppController.reduceMotion ) {
			
			if ( TarotDeck.hasMajorsOnly && spread.reverseOverride == null ) 
				return true;		
			if ( TarotDeck.hasSuits && spread.majorsOverride == null ) 
				return true;		
			if ( TarotDeck.hasBlankCard && spread.blankOverride == null ) 
				return true;
		}

		return false;
	}
	
	
	/////////////////
	//Locked Reading
	/////////////////
	
	private void showSpread(Spread spread) {
		
		//Check for purchase mode
		this.purchaseMode = false;
		// A spread without a sku always gets the normal layout; one with a sku gets the purchase
		// layout when isAvailable reports false for the current unlock state.
		if ( spread.sku != null && !spread.isAvailable(this.isUnlocked) ) {
			this.purchaseMode = true;
		}
		
		if ( this.purchaseMode ) {	
			//Start purchase screen
			TarotAppController.defaultStateListener.register(this, this, (byte) 0);
			this.setupPurchaseView();
		} else {
			//Show standard read mode
			this.setupSpreadView();
		}
	}
	
	/**
	 * Delegates to the handler from onScreenChanged, so it needs that callback to have run before
	 * the purchase button is pressed.
	 */
	private void onPurchaseClicked() {
		
		synchronized (this) {
			this.purchaseHelper.showReading(this, this.spread, this);
        }	
	}

	/**
	 * Returns the square spread size in pixels from the screen size bucket and slot count: for
	 * example screenSize 3 with 5 slots gives 300dp, and a screen below 3 with 2 slots gives
	 * 150dp, before dpToPx converts the value.
	 */
	private int computeCardSize(int cardCount) {
		
		int cardSize;

		if ( TarotAppController.settingsManager.screenSize >= 4 ) {
			
			if ( cardCount < 3 ) cardSize = 300;
			else if ( cardCount < 7 ) cardSize = 400; 
			else cardSize = 450; 
			
		} else if ( TarotAppController.settingsManager.screenSize == 3 ) {
			
			if ( cardCount < 3 ) cardSize = 200;
			else if ( cardCount < 7 ) cardSize = 300; 
			else cardSize = 350; 
			
		} else {	
			if ( cardCount <= 2 ) cardSize = 150;
			else if ( cardCount < 7 ) cardSize = 250; 
			else cardSize = 300; 
		}
		
		return ViewUtils.dpToPx(this.getResources(), cardSize);
	}
	    
	/**
	 * Acts as a toggle for the selected slot: an empty slot opens the card browser in selection
	 * mode with the spread bundled, answered by request 450 in onActivityResult; a filled slot has
	 * its card removed from both model and layout.
	 */
	private void addManualCard() {
		
		if ( this.selectedPosition.getCard() == null ) {
			
			//Launch activity to select a card
			Intent intent = new Intent(SpreadDescriptionActivity.this, BrowseCardsActivity.class);
			Bundle extras = new Bundle();
			this.spread.saveToBundle(extras);
			extras.putBoolean("for_selection", true);
			intent.putExtras(extras);
			startActivityForResult(intent, 450);
			overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		} else {
			this.spread.setCard(this.selectedPosition.position, null);
			this.spreadLayout.setCard(this.selectedPosition.position, null);
			// After removal the view stays selected and raised, the button text switches back, and
			// the shuffle button returns because the spread is no longer full.
			this.selectedCardView.setSelected(true);
			this.selectedCardView.setRaised(true, this.cardOffset, this.cardSpacing);
			
			//Refresh buttons
			this.refreshManualButtons();
			
			//Card removed, show shuffle button
			this.shuffleButton.setVisibility(View.VISIBLE);
		}
	}
	    
	/**
	 * Flips the placed card's flag, sets the button label to the opposite orientation and redraws
	 * just that slot; an empty slot is left alone.
	 */
	private void toggleManualReverse() {
		
		Card card = this.selectedPosition.getCard();
		if ( card != null ) {
			if ( card.isFlagged() ) {
				card.setFlagged(false);
				this.reverseButton.setText("Reverse");
			} else {
				card.setFlagged(true);
				this.reverseButton.setText("Upright");
			}

			this.spreadLayout.refreshCard(this.selectedPosition.position);
		}	
	}

	/**
	 * Updates the manual button label for an empty or filled slot; the reverse button is shown
	 * only for a filled slot whose card is enabled and when the reverse option exists and is
	 * checked, and otherwise it loses its touch listener and animation and is hidden.
	 */
	private void refreshManualButtons() {
		
		Resources resources = this.getResources();
		
		//Set manual options
		Card card = this.selectedPosition.getCard();
		if ( card == null ) {
			this.manualButton.setText(resources.getString(AppResources.StringIds.manual_select_button));

			this.reverseButton.setOnTouchListener(null);
			this.reverseButton.setAnimation(null);
			this.reverseButton.setVisibility(View.GONE);
		} else {
			this.manualButton.setText(resources.getString(AppResources.StringIds.manual_remove_button));

			if ( this.reverseCheck != null && this.reverseCheck.isChecked() && card.enabled ) {
				//Set text to current orientation
				if (card.isFlagged())
					this.reverseButton.setText(resources.getString(AppResources.StringIds.manual_upright_button));
				else
					this.reverseButton.setText(resources.getString(AppResources.StringIds.manual_reverse_button));

				//Show the option
				this.reverseButton.setVisibility(View.VISIBLE);
				// A new touch listener is attached on every refresh, replacing the one set before.
				this.reverseButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleManualReverse();
					}
				}));
			} else {
				this.reverseButton.setOnTouchListener(null);
				this.reverseButton.setAnimation(null);

				//Hide the option
				this.reverseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Stores the trimmed question on the spread, then hands the spread to openSpread and finishes
	 * with a fade, so this screen is not left in the back stack.
	 */
	private void returnWithQuestion() {
		
		String question = this.questionText.getText().toString();
		if ( question != null ) this.spread.question = question.trim();

		//Continue to shuffle
		TarotAppController.cardManager.openSpread(this, this.spread);
		overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
		this.finish();
	}

	/**
	 * Same hand-off as returnWithQuestion, except the spread goes to openSpreadCards together with
	 * the seed drawn in onCreate; the steps run while holding this activity's monitor.
	 */
	private void startReadingWithSpread() {
		
		synchronized (this) {
			//Get question
			String question = this.questionText.getText().toString();
			if ( question != null) this.spread.question = question.trim();

			//Start the reading
			TarotAppController.cardManager.openSpreadCards(this, this.spread, null, this.randomSeed, false);
			overridePendingTransition(AppResources.AnimIds.fade_in, AppResources.AnimIds.fade_out);
			this.finish();	
		}
	}
}
