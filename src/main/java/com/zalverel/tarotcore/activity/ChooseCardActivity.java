/*
 * Lets the user pick cards from a laid-out deck for a spread, then opens the filled spread and
 * closes itself. onCreate wires the views and starts CardLoadTask. That task reads the spread and
 * seed from the intent extras, or restores saved card lists, deals the cards in the background,
 * and on the UI thread puts them into the ChooseCardLayout. Touches raise the card under the
 * finger. On release the raised card is added to cardLayout.hiddenCards and animated away, and
 * when its animation ends selectCard places it in the spread. A full spread or the button calls
 * finishSelection, which opens the spread after a 500 ms delay; the finishing flag blocks later
 * touches and repeat launches.
 */
package com.zalverel.tarotcore.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.R;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.CardView;
import com.zalverel.tarotcore.view.ChooseCardLayout;

import java.util.List;
import java.util.Random;

/**
 * Choose Card Activity.
 */

public class ChooseCardActivity extends BaseActivity implements OnTouchListener {

	/**
	 * Holds the card views and the hiddenCards list of chosen cards; that list is also what
	 * onSaveInstanceState stores and CardLoadTask restores.
	 */
	ChooseCardLayout cardLayout;
	Button cardButton;
	List<Card> allCards;

	/**
	 * Stays null when the intent has no extras; finishSelection then only logs instead of opening
	 * anything.
	 */
	Spread spread = null;
	/**
	 * Taken from the extras, or a random long when that reads 0; the same seed is used for dealing
	 * and for openSpreadCards.
	 */
	long seed;

	/**
	 * Replaced by the spread's empty-slot count when a spread arrives; onTouch stops choosing once
	 * hiddenCards reaches this size.
	 */
	int maxSelections = 1;

	/**
	 * When true and no state was restored, the deal gets the shake layout animation.
	 */
	boolean animateLayout;
	/**
	 * Set once by finishSelection; after that onTouch swallows every event and finishSelection
	 * does nothing more.
	 */
	boolean finishing = false;
	boolean animationDone = false;
	/**
	 * True once saved card lists were restored, which skips dealing and the shake animation.
	 */
	boolean restoredState = false;

	LayoutInflater inflater;

    /**
     * The one card currently raised under the finger; the previous one is lowered before another
     * is raised, and it is cleared once chosen.
     */
    CardView pendingView = null;
    /**
     * Guards onTouch against re-entry while an event is being handled.
     */
    boolean touchBusy = false;

    /**
     * Undoes raiseCard only for a view tagged Boolean.TRUE, the same constant raiseCard stores, so
     * the identity check matches; in show-cards mode the view moves 50 dp down, otherwise 5 dp
     * right and down.
     */
    private void resetCard(View cardView) {
        if (cardView.getTag() == Boolean.TRUE) {
            cardView.setTag(null);
            if (cardLayout.isShowCards()) {
                int padding = ViewUtils.dpToPx(getResources(), 50);
                cardView.layout(cardView.getLeft(), cardView.getTop() + padding, cardView.getRight(), cardView.getBottom() + padding);
            } else {
                int padding = ViewUtils.dpToPx(getResources(), 5);
                cardView.layout(cardView.getLeft() + padding, cardView.getTop() + padding, cardView.getRight() + padding, cardView.getBottom() + padding);
            }
        }
    }

    /**
     * Lifts the view 50 dp up in show-cards mode, or 5 dp up and left otherwise, and tags it so
     * resetCard moves it back by exactly the same offset.
     */
    private void raiseCard(View cardView, Card card) {
        ViewUtils.log(this, "t card " + card.cardId);
        ViewUtils.log(this, "t view " + cardView);
        cardView.setTag(Boolean.TRUE);
        if (cardLayout.isShowCards()) {
            int padding = ViewUtils.dpToPx(getResources(), 50);
            cardView.layout(cardView.getLeft(), cardView.getTop() - padding, cardView.getRight(), cardView.getBottom() - padding);
            ViewUtils.log(this, "t layout " + padding);
        } else {
            int padding = ViewUtils.dpToPx(getResources(), 5);
            cardView.layout(cardView.getLeft() - padding, cardView.getTop() - padding, cardView.getRight() - padding, cardView.getBottom() - padding);
        }
    }

	/**
	 * Animate a card to the 'selection space'.
	 */
	private void animateCardToSlot(final View view, final Card card) {
        // The second movement has a start offset equal to the first's duration, so the two legs
        // run one after the other and the whole move takes 1000 ms.
        int moveTime = 500;

        Animation animation1;
        Animation animation2;
        // Offsets are in multiples of the view's own size; for example, in portrait the first leg
        // moves 0.2 widths right and one height up, and the second 1 width left and 12 heights
        // down.
        if (TarotAppController.settingsManager.landscape) {
            animation1 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -0.2f
            );

            animation2 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 4,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 8
            );
        } else {
            animation1 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0.2f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1
            );

            animation2 = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 12
            );
        }

        animation1.setDuration(moveTime);
        animation1.setInterpolator(new DecelerateInterpolator());
        animation1.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // Brought to the front after the first leg so the card draws over its neighbours
                // during the second.
                view.bringToFront();
            }

            @Override
            public void onAnimationStart(Animation animation) {
                startFlipEffect();
            }
        });

        AnimationSet flipAnimationSet = new AnimationSet(true);
        flipAnimationSet.addAnimation(animation1);

        animation2.setDuration(moveTime);
        animation2.setStartOffset(moveTime);
        animation2.setInterpolator(new AccelerateInterpolator());
        animation2.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card is hidden and stops taking touches before selectCard runs, so a finish
                // triggered by a full spread starts only after the card has left.
                stopFlipEffect();
                view.setVisibility(View.INVISIBLE);
                view.setOnTouchListener(null);
                selectCard(card);
            }
        });
        flipAnimationSet.addAnimation(animation2);

        view.startAnimation(flipAnimationSet);
	}

	/**
	 * Finish card selection and start the spread.
	 */
	private synchronized void finishSelection(final boolean clearSelection) {
		// Synchronized together with the finishing flag, so only the first call launches the
		// spread. The 500 ms post lets cleared animations and sounds settle before the activity is
		// replaced.
		if(spread == null) {
			ViewUtils.log(this, "launch", "spread was null");
		} else if (!finishing) {

			finishing = true;

			cardLayout.clearCardAnimations(true);
			stopLoopEffect();

			cardLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					// True only from the button; it empties the chosen cards so the spread opens
					// without them.
					if(clearSelection) {
						cardLayout.hiddenCards.clear();
					}

					TarotAppController.cardManager.openSpreadCards(ChooseCardActivity.this, spread, null, seed, false);
					finish();
					// Zero animations remove the exit transition.
					overridePendingTransition(0, 0);
				}
			}, 500);
		}
	}

	/**
	 * Create the animation used when laying out the cards.
	 */
	private Animation createShakeAnimation(int duration) {

        // Each card starts offset by -8 of its own width and height and slides into place. Used by
        // a LayoutAnimationController with delay 0.2, so with 300 ms each card starts 0.2 × 300 =
        // 60 ms after the previous one.
        AnimationSet localAnimationSet = new AnimationSet(true);

        TranslateAnimation shake = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, -8, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, -8, TranslateAnimation.RELATIVE_TO_SELF, 0
        );

        shake.setDuration(duration);
        shake.setInterpolator(new DecelerateInterpolator());
        localAnimationSet.addAnimation(shake);
        shake.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDone = true;
            }
        });

        return localAnimationSet;

    }

	/**
	 * Place a chosen card in the spread, then either finish or prompt
	 * for the next position.
	 */
	public synchronized void selectCard(Card card) {

		// Called from the end of the card animation. Once the spread is full, finishSelection
		// keeps the chosen cards; otherwise, if the spread is enabled and hints are not hidden by
		// preference, the next position is shown.
		spread.placeCard(card);

		if(spread.isFull(false)) {
			finishSelection(false);
		} else if(spread.enabled && !TarotPreferences.isHidePosition(this)) {
			showSelectionHint();
		}

	}

	/**
	 * Prompt the user with a hint about what position they
	 * should be selecting next.
	 */
	public void showSelectionHint() {
		// Null once no slot is empty, in which case no toast appears.
		SpreadSlot next = spread.findFirstEmptySlot();
		if(next != null) {
			showToast("Select: " + next.positionName, Toast.LENGTH_LONG);
		}
	}

	/**
	 * Start audio loop for card layout/finish selection.
	 */
	public void startLoopEffect() {
		// Plays only when audio is enabled, but stopLoopEffect is unconditional, so a sound is
		// stopped even if the preference changed in between.
		if(TarotPreferences.isPlayAudio(this)) {
			TarotAppController.settingsManager.playSound(this, (byte) 3);
		}
	}

	/**
	 * Stop audio loop for card layout/finish selection.
	 */
	public void stopLoopEffect() {
		TarotAppController.settingsManager.stopEffect((byte) 3);
	}

	/**
	 * Start audio for card flip effect.
	 */
	public void startFlipEffect() {
		if(TarotPreferences.isPlayAudio(this)) {
			TarotAppController.settingsManager.playSound(this, (byte) 2);
		}
	}

	/**
	 * Stop audio for card flip effect.
	 */
	public void stopFlipEffect() {
		TarotAppController.settingsManager.stopEffect((byte) 2);
	}

	/*
	 * Event handling and lifecycle.
	 */

	/**
	 * Handle back button press.
	 */
	@Override
	public void onBackPressed() {
		// Exit transition is suppressed right after the base class handles back.
		super.onBackPressed();
		overridePendingTransition(0, 0);

		TarotAppController.navigateAfterRestore(this, null, true);
	}

	/**
	 * Activity creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (TarotAppController.skipIntro) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		super.onCreate(savedInstanceState);

		TarotRegistry.eventTracker.trackEvent(this, "choose cards");
		setContentView(R.layout.choose_card);

		// On small screens (height below 240 and size value below 3) the deal is never animated,
		// whatever the preference.
		animateLayout = !TarotPreferences.isShowAnimations(this);

		if (TarotAppController.settingsManager.screenHeight < 240) {
			if (TarotAppController.settingsManager.screenSize < 3) {
				animateLayout = false;
			}
		}

		inflater = LayoutInflater.from(this);

		cardLayout = (ChooseCardLayout) findViewById(R.id.card_chooser);
		cardLayout.setOnTouchListener(this);

		cardButton = (Button) findViewById(R.id.card_button);
		TarotAppController.settingsManager.styleButton(cardButton);
		// The button ends selection early, discarding any cards already chosen.
		cardButton.setOnTouchListener(new ButtonPressListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                finishSelection(true);
			}
		}));

		cardLayout.setVisibility(View.VISIBLE);
		cardButton.setVisibility(View.VISIBLE);

		// The saved state may be null; the task treats null as a fresh start.
		new CardLoadTask().execute(savedInstanceState);
	}

	/**
	 * Load the required cards and other state in the background while the
	 * activity spins up.
	 */
	private class CardLoadTask extends AsyncTask<Bundle, Void, Void> {

		@Override
		protected Void doInBackground(Bundle... params) {

			// Null on a fresh start; the restore branch below is then skipped.
			Bundle savedInstanceState = params[0];

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Bundle.getLong gives 0 when the key is missing, which the random-seed branch
				// below replaces.
				seed = extras.getLong("seed");
				spread = Spread.fromBundle(ChooseCardActivity.this, extras);
				maxSelections = spread.countEmptySlots();
			}

			if (seed == 0) {
				Random doubleRandom = new Random();
				seed = doubleRandom.nextLong();
			}

			if (savedInstanceState != null) {
				cardLayout.hiddenCards = SpreadManager.loadCards(savedInstanceState, "cards_selected");
				allCards = SpreadManager.loadCards(savedInstanceState, "cards_all");

				restoredState = true;
			}

			// Still null when nothing was restored. With no spread, a page count of cards is drawn
			// using the reverse-cards preference; with a spread, its cards are dealt. Both use the
			// seed.
			if (allCards == null) {

				int cardCount = TarotAppController.cardManager.handler.getPageCount(ChooseCardActivity.this);

				if (spread == null) {
					allCards = TarotRegistry.cardManager.drawCards(ChooseCardActivity.this, CardPrefs.isReverseCards(ChooseCardActivity.this), cardCount, -1, null, seed);
				} else {
					allCards = TarotRegistry.cardManager.dealSpreadCards(ChooseCardActivity.this, spread, true, spread.getCards(), seed);
				}
			}

			return null;
		}

		/**
		 * Once we've got the cards loaded, finish initializing the activity.
		 */
		protected void onCardsLoaded(Void aVoid) {
			// Runs on the UI thread via onPostExecute, so views are touched only here. The layout
			// animation is set after the cards, and the loop sound follows its start and end.
			cardLayout.setCards(allCards);

			if (animateLayout && !restoredState) {
				Animation shake = createShakeAnimation(300);
				final LayoutAnimationController shakeController = new LayoutAnimationController(shake, 0.2f);

				cardLayout.setLayoutAnimationListener(new AnimationEndListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						startLoopEffect();
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						stopLoopEffect();
					}
				});

				cardLayout.setLayoutAnimation(shakeController);
			}

			final OnDismissListener listener = new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					showSelectionHint();
				}
			};

			// When this returns false the hint shows immediately; otherwise the hint is left to
			// the dismiss listener passed in.
			if (!TarotAppController.navigationListener.onDialogActionDismiss(ChooseCardActivity.this, null, spread, listener)) {
				showSelectionHint();
			}


		}

		@Override
		protected void onPostExecute(Void aVoid) {
			onCardsLoaded(aVoid);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Activity paused.
     */
	@Override
	public void onPause() {
		super.onPause();

		// Both sounds and card animations are stopped so nothing keeps playing while the activity
		// is paused.
		stopFlipEffect();
		stopLoopEffect();

		cardLayout.clearCardAnimations(false);
	}



	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Stored under the same keys CardLoadTask reads, so a recreated activity keeps its deal
		// and choices.
		SpreadManager.saveCards(outState, allCards, "cards_all");
		SpreadManager.saveCards(outState, cardLayout.hiddenCards, "cards_selected");

		super.onSaveInstanceState(outState);
	}


    /**
     * Handle touches.
     */
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {

        // Every path returns true, so the layout consumes all touch events.
        if (finishing || touchBusy) {
            return true;
        }

        touchBusy = true;

		// Check that the card select limit has not been reached.
		if(cardLayout.hiddenCards.size() < maxSelections) {
			// On release the raised card is chosen unless it is already in hiddenCards, which
			// stops duplicates. For example, with maxSelections 3 and three cards hidden, the
			// limit check above ignores every touch.
			if( event.getAction() == MotionEvent.ACTION_UP) {
                if(pendingView != null) {
                    Card card = pendingView.getCard();
                    if (!cardLayout.hiddenCards.contains(card)) {
                        cardLayout.hiddenCards.add(card);
                        pendingView.chosen = true;
                        card.setHidden(true);
                        animateCardToSlot(pendingView, card);
                        pendingView = null;
                    }
                }
			} else {
				// Down and move events track the finger: a different card under it replaces the
				// raised one, and the same card is left as is.
				CardView tView = cardLayout.getCardAt((int) event.getX(), (int) event.getY());
				if(tView != null && tView != pendingView) {
                    if(pendingView != null) {
                        resetCard(pendingView);
                    }
                    pendingView = tView;
                    raiseCard(pendingView, pendingView.getCard());
				}
			}
		}

        touchBusy = false;
        return true;
	}
}
