/*
 * Shows one tarot reading as a zoomable card layout and swaps full-screen overlays over it for
 * theme analysis, a card list and notes. onCreate takes the reading from the launching intent (a
 * stored reading by row id, or a new spread drawn with a random seed) or from saved instance
 * state. It then wires the bottom buttons and the zoom control, and calls refreshSpread to lay out
 * the cards. Each overlay is built by an AsyncTask that sets the shared tabState field, and
 * onOverlayChanged reads tabState to enable every bar button except the current tab's. Saving and
 * editing go through EditSavedSpreadActivity under request codes 3 and 2, and onActivityResult
 * rebinds spread and savedSpread to the stored row.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.ResultEntry;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.SpreadManager;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.ThemeStyler;
import com.zalverel.tarotcore.dialog.CardPositionDialog;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.CardFlipperView;
import com.zalverel.tarotcore.view.EmptyStateView;
import com.zalverel.tarotcore.view.ImageGridView;
import com.zalverel.tarotcore.view.SpreadCardsLayout;
import com.zalverel.tarotcore.view.SpreadCardsListener;
import com.zalverel.tarotcore.view.SpreadLayout;
import com.zalverel.tarotcore.view.SpreadNotesView;
import com.zalverel.tarotcore.view.SpreadRulesView;
import com.zalverel.tarotcore.view.TitleView;
import com.zalverel.tarotcore.view.zoom.SpreadCallback;
import com.zalverel.tarotcore.view.zoom.ZoomControl;

import java.util.List;
import java.util.Random;

public class BetaSpreadActivity extends OverlayActivity implements OnClickListener, SpreadCardsListener {

	/**
	 * The reading on screen. onActivityResult replaces it with the stored copy once a save
	 * completes.
	 */
	Spread spread;
	/**
	 * Stored reading this screen is bound to, or null for an unsaved one; the title, menu, exit
	 * warning and deal animation all branch on it.
	 */
	SavedReading savedSpread;
	/**
	 * Index passed in by the launching intent, -1 when absent; it is forwarded to the editor only
	 * when it is above -1.
	 */
	int position = -1;
	SpreadLayout spreadLayout;

	public ZoomControl zoomControl;

	public SpreadCallback zoomListener;

	SpreadRulesView rulesView;

	SpreadCardsLayout cardsLayout;
	SpreadNotesView notesView;

	ImageButton notesButton, infoButton, cardsButton, cardListButton;
	boolean animationsOff;
	/**
	 * True only when onCreate rebuilt the reading from saved instance state; it suppresses the
	 * deal animation and the "spread" tip.
	 */
	boolean restored = false;
	/**
	 * Button bar thickness measured on first layout: its width in landscape, its height otherwise.
	 * Each overlay view receives it so its content can leave room for the bar.
	 */
	int footerHeight; 
	TitleView titleView;
	/**
	 * Cleared when opened on a stored reading, so leaving then does not call navigateAfterRestore.
	 */
	boolean returnHome = true;
	boolean playAudio;
	private ImageButton showAllButton;

	/**
	 * With showTitle, the label is the stored title, or the spread's title when that is empty,
	 * plus the formatted stored timestamp when showDate is set; an unsaved reading never gets a
	 * date. Without showTitle, labels and divider are removed and the bar turns transparent over
	 * the cards.
	 */
	private void updateTitle(final boolean showTitle, final boolean showDate) {
		if (showTitle) {
			if (savedSpread == null) {
				titleView.setLabels(spread.getTitle(), null);
			} else {
				String title = savedSpread.title;
				if (ViewUtils.isEmpty(title)) title = spread.getTitle();
				if (showDate)
					titleView.setLabels(title, TarotRegistry.dateFormat.format(savedSpread.timestamp));
				else
					titleView.setLabels(title, null);
			}
			titleView.setDividerVisible(true);
			titleView.setTransparent(false);
		} else {
			titleView.setLabels(null, null);
			titleView.setDividerVisible(false);
			titleView.setTransparent(true);
		}
	}

	/**
	 * Pro users get the spread copied into a bundle and sent to EditSavedSpreadActivity under
	 * request 3; onActivityResult then loads the new row and opens notes. Everyone else is sent to
	 * the spread picker instead.
	 */
	private void saveSpread() {
		if (CardPrefs.isPro(this)) {
			spreadLayout.setCardFocused(false, null);
			spreadLayout.invalidateCards();
			Intent editSpr = new Intent(this, EditSavedSpreadActivity.class);
			Bundle b = new Bundle();
			spread.saveToBundle(b);
			editSpr.putExtras(b);
			startActivityForResult(editSpr, 3);
		} else {
			TarotAppController.openSpreadPickerForResult(this,
					(byte) 4);
		}
	}

	@Override
	public void addMenuItems(Menu m) {
		// The share item is added only while TarotAppController.showTutorial is set.
		if (TarotAppController.showTutorial)
			m.add(0, 6, 0, "Share Reading");
		// Exactly one of Save (id 3) or Edit (id 4) is offered, chosen by whether the reading is
		// already stored; handleMenuItem dispatches both ids.
		if (CardPrefs.isAllowSave(this)) {
			if (savedSpread == null)
				m.add(0, 3, 0, "Save Reading");
			else
				m.add(0, 4, 0, "Edit Reading");
		}
	}

	@Override
	public void onSpreadCardTapped(SpreadSlot slot) {
		if (TarotPreferences.isPlayAudio(this)) {
			TarotAppController.settingsManager.playSound(this,
					(byte) 4);
		}

		// When the "flip" tip is shown, crashReporting is switched off; onCreate switches it on.
		if (TarotAppController.navigationListener.showTip(this, "flip", spread))
			TarotAppController.crashReporting = false;
	}

	@Override
	public void onCardFlipped(CardFlipperView flipperView) {
	}

	/**
	 * Clears the flipped card's focus and redraws before opening CardPositionDialog on that slot
	 * and its flipper view.
	 */
	@Override
	public void onCardFlippedFor(CardFlipperView flipperView, SpreadSlot slot) {
		spreadLayout.setCardFocused(false, slot);
		spreadLayout.invalidateCards();
		CardPositionDialog dialog = new CardPositionDialog(this);
		dialog.showCard(slot, flipperView);
		dialog.show();
	}

	@Override
	public void onCardItemAction(ImageGridView grid, SpreadSlot slot) {
		spreadLayout.setCardFocused(false, slot);
		spreadLayout.invalidateCards();
		// Both the spread and the stored reading (possibly null) are handed on, and the zero
		// transition below suppresses the window animation.
		TarotAppController.cardManager.openCardReading(this, spread, savedSpread, slot);
		overridePendingTransition(0, 0);
	}

	/**
	 * Registers the spread as the card manager's current one, then loads it into the layout. The
	 * deal animation plays only for a fresh, unsaved reading with animate true. For example, a
	 * restored reading gives showAnimation false even when animate is true.
	 */
	public void refreshSpread(boolean animate) {
		TarotAppController.cardManager.setSpread(spread);
		boolean showAnimation = true;
		if (restored) {
			showAnimation = false;
		} else if (savedSpread != null) {
			showAnimation = false;
		} else if (!animate) {
			showAnimation = false;
		}

		spreadLayout.loadSpread(spread, this, showAnimation, zoomListener);

		// onCreate passes true, so the title is hidden and analysis preloading starts;
		// onActivityResult passes false, which only relays the cards.
		if (animate) {
			updateTitle(false, false);
			preloadAnalysis();
		}
	}

	/**
	 * Ids 6, 3 and 4 come from addMenuItems. 232 opens preferences at the "spread" section, and
	 * any other id goes to onOptionsItemSelected, whose result is returned.
	 */
	@Override
	public boolean handleMenuItem(MenuItem item) {
		boolean processed = true;

		if (item.getItemId() == 6) {
			spreadLayout.setCardFocused(false, null);
			spreadLayout.invalidateCards();
			shareWithStoragePermission(spread, TarotAppController.castKey,
					TarotAppController.spreadKey, savedSpread);
		} else if (item.getItemId() == 3) {
			saveSpread();
		} else if (item.getItemId() == 4) {
			editSavedSpread();
		} else if (item.getItemId() == 232) {
			Intent preferenceIntent = new Intent(this,
					AppPreferenceActivity.class);
			preferenceIntent.putExtra("preference",
					"spread");
			startActivity(preferenceIntent);
		} else {
			processed = super.onOptionsItemSelected(item);
		}

		return processed;
	}

	@Override
	public void setPageIndex(int y) {
		spreadLayout.setTitleHeight(y);
	}

	/**
	 * Computes the spread's theme groups on a minimum-priority thread so the UI is not blocked.
	 * When any exist, it makes infoButton clickable through post, because views may only be
	 * touched on the UI thread. The list itself is not kept, and ThemesTask computes it again.
	 */
	public void preloadAnalysis() {
		Thread t = new Thread() {
			public void run() {
				try {
					List<ResultEntry> analyze = spread.getGroups(BetaSpreadActivity.this);
					if (!analyze.isEmpty()) {
						infoButton.post(new Runnable() {
							public void run() {
								infoButton.setClickable(true);
							}
						});
					}
				} catch (Exception e) {
					ViewUtils.logError(this, "spreadPreload", e);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public void exitReading(boolean showWarning) {
		// An unsaved reading asks for confirmation unless the user chose to skip the warning;
		// confirming runs navigateAfterRestore. Otherwise the current spread is cleared, home is
		// opened only when returnHome is set, and the activity finishes with RESULT_OK.
		if ((savedSpread == null) && (!TarotPreferences.isSkipSaveWarning(this))) {
			SpreadManager.confirmLeaveReading(this, new Runnable() {
				public void run() {
					TarotAppController.navigateAfterRestore(
							BetaSpreadActivity.this, null, true);
				}
			});
		} else {
			overridePendingTransition(0, 0);
			TarotAppController.cardManager.setSpread(null);
			if (returnHome)
				TarotAppController.navigateAfterRestore(BetaSpreadActivity.this,
						null, true);
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Stores the measured bar size and passes it to the layout, so cards can keep clear of the
	 * bar.
	 */
	@Override
	public void onTabChanged(int y) {
		footerHeight = y;
		spreadLayout.setFooterHeight(footerHeight);
	}

	/**
	 * Sets pan to 0.5 on both axes and zoom to 1.0, then notifies once, so observers see all three
	 * values together.
	 */
	public void resetZoom() {
		zoomControl.getZoomState().setPanX(0.5f);
		zoomControl.getZoomState().setPanY(0.5f);
		zoomControl.getZoomState().setZoom(1.0f);
		zoomControl.notifyZoomChanged();
	}

	/**
	 * Tab 2 rebuilds the analysis overlay and tab 3 the card list; 0, 4 and any other id go to the
	 * superclass. onResume calls this with the current tabState.
	 */
	@Override
	public void setTabState(int tabId) {
		switch (tabId) {
		case 2:
			showRules();
			break;
		case 3:
			showCardList();
			break;
		default:
			super.setTabState(tabId);
			break;
		}
	}

	/**
	 * tabState becomes 2 only in ThemesTask.onPostExecute, after the groups are computed.
	 */
	public void showRules() {
		spreadLayout.setCardFocused(false, null);
		spreadLayout.invalidateCards();
		TarotRegistry.eventTracker.trackEvent(this, "reading - rules");
		new ThemesTask().execute();
	}

	/**
	 * CardListTask sets tabState to 3 already in onPreExecute.
	 */
	public void showCardList() {
		spreadLayout.setCardFocused(false, null);
		spreadLayout.invalidateCards();
		TarotRegistry.eventTracker.trackEvent(this, "reading - card list");
		new CardListTask().execute();
	}

	@Override
	public void toggleOverlay() {
		if (overlay.getVisibility() == View.GONE) {
			showRules();
		} else {
			dismissOverlay();
		}
	}

	/**
	 * An unsaved reading is routed through saveSpread first. Request 3's result calls showNotes
	 * again, this time with savedSpread set, so the notes overlay opens.
	 */
	public void showNotes() {
		if (CardPrefs.isPro(this)) {
			TarotRegistry.eventTracker.trackEvent(this, "reading - notes");
			spreadLayout.setCardFocused(false, null);
			spreadLayout.invalidateCards();
			if (savedSpread == null) {
				saveSpread();
			} else {
				new SavedSpreadViewTask().execute();
			}
		} else {
			TarotAppController.openSpreadPickerForResult(this,
					(byte) 4);
		}
	}

	@Override
	public void showTitleAndBar() {
		super.showTitleAndBar();

		// Remove the button bar background.
		if (buttonBar != null)
			buttonBar.setBackgroundDrawable(null);
	}

	@Override
	public void dismissOverlay() {
		updateTitle(false, false);
		if (overlay.getVisibility() == View.VISIBLE) {
			showTitleAndBar();
		} else {
			setCardsVisible(true);
		}
		tabState = 0;

		onOverlayChanged();
	}

	// Tabs: 0 spread, 2 analysis, 3 card list, 4 notes.
	@Override
	public void onOverlayChanged() {
		switch (tabState) {
		// The spread tab clears the overlay tint, lets the layout run again through stopped, and
		// shows flip-all; the other tabs hide flip-all and make the title interactive.
		case 0:
			setOverlayAlpha(ThemeStyler.alphaNone);
			updateTitle(false, false);
			titleBar.setInteractive(false);
			spreadLayout.stopped = false;
			showAllButton.setVisibility(View.VISIBLE);

			cardsButton.setEnabled(false);
			if (infoButton != null) {
				infoButton.setEnabled(true);
			}
			notesButton.setEnabled(true);
			cardListButton.setEnabled(true);
			break;
		case 2:
			titleBar.setInteractive(true);
			showAllButton.setVisibility(View.GONE);
			cardsButton.setEnabled(true);
			infoButton.setEnabled(false);
			notesButton.setEnabled(true);
			cardListButton.setEnabled(true);
			break;
		case 3:
			titleBar.setInteractive(true);
			showAllButton.setVisibility(View.GONE);
			cardsButton.setEnabled(true);
			if (infoButton != null) {
				infoButton.setEnabled(true);
			}

			notesButton.setEnabled(true);
			cardListButton.setEnabled(false);
			break;
		case 4:
			titleBar.setInteractive(true);
			showAllButton.setVisibility(View.GONE);
			cardsButton.setEnabled(true);
			if (infoButton != null) {
				infoButton.setEnabled(true);
			}

			cardListButton.setEnabled(true);
			notesButton.setEnabled(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSpreadLoaded() {
		if (TarotPreferences.isPlayAudio(this))
			TarotAppController.settingsManager.playSound(this,
					(byte) 2);
	}

	/**
	 * The "spread" tip is shown only for a fresh, unsaved reading, not after a restore or on a
	 * stored one.
	 */
	@Override
	public void onSpreadCleared() {
		if (!restored && (savedSpread == null)) {
			TarotAppController.navigationListener.showTip(this,
					"spread", spread);
		}
	}

	/**
	 * Reads savedSpread.rowId, so it expects a bound reading. The editor returns under request 2,
	 * whose result can update, unlink or remove the reading.
	 */
	public void editSavedSpread() {
		if (CardPrefs.isPro(this)) {
			spreadLayout.setCardFocused(false, null);
			spreadLayout.invalidateCards();
			Intent editSpr = new Intent(this, EditSavedSpreadActivity.class);
			editSpr.putExtra("saved_spread", savedSpread.rowId);
			if (position > -1)
				editSpr.putExtra("position", position);
			startActivityForResult(editSpr, 2);
		} else {
			TarotAppController.openSpreadPickerForResult(this,
					(byte) 4);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are acted on. Request codes 1 and 3 carry the id of a newly
		// stored reading, and 3 is the one saveSpread uses.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1
					|| requestCode == 3) {
				long savedId = data.getLongExtra("saved_spread", -1L);
				// The id defaults to -1, so only a positive row id binds the reading.
				if (savedId > 0) {
					savedSpread = TarotRegistry.database.getSavedSpread(savedId);
					spread.timestamp = savedSpread.timestamp;

					spreadLayout.setSavedSpread(true);

					updateTitle(false, false);
					// The stored spread replaces the current one and its cards are loaded before
					// refreshSpread(false) relays them without animation.
					spread = savedSpread.getSpread();
					savedSpread.loadCards();

					refreshSpread(false);
					spreadLayout.setDealing(false);
					notesButton.setVisibility(View.VISIBLE);

					if (cardsLayout != null) {
						cardsLayout.setSpread(spread);
					}

					// A save started from the notes path (request 3) continues into notes; any
					// other save just confirms with a toast.
					if (requestCode == 3) {
						showNotes();
					} else {
						showToast("Your Spread was Saved",
								Toast.LENGTH_SHORT);
					}
				}
			} else if (requestCode == 2) {
				// Request 2 comes back from the editor. A remove_position above -1 means the
				// reading was removed, so the row id and position are passed back to the caller
				// and this screen closes. A positive id means it was edited: the row is reloaded
				// and the title shows the date. Otherwise the link is dropped and notes are
				// hidden.
				if (data != null) {
					long savedId = data.getLongExtra("saved_spread", -1L);
					int removePosition = data.getIntExtra(
							"remove_position", -1);
					if (removePosition > -1) {
						Intent returnIntent = new Intent();
						returnIntent.putExtra("saved_spread",
								savedSpread.rowId);
						returnIntent.putExtra(
								"remove_position",
								removePosition);
						setResult(RESULT_OK, returnIntent);
						finish();
					} else if (savedId > 0) {
						savedSpread = TarotRegistry.database.getSavedSpread(savedId);
						spread.timestamp = savedSpread.timestamp;

						updateTitle(true, true);
						notesButton.setVisibility(View.VISIBLE);

						// The notes view is rebound only while the notes tab is showing; otherwise
						// SavedSpreadViewTask binds it when the tab next opens.
						if (tabState == 4 && notesView != null) {
							notesView.setSavedSpread(savedSpread);
						}

						if (cardsLayout != null) {
							cardsLayout.setSpread(spread);
						}
					} else {
						savedSpread = null;
						updateTitle(true, true);
						notesButton.setVisibility(View.GONE);
						dismissOverlay();
					}
				} else {
					TarotAppController.cardManager.setSpread(null);
					if (returnHome)
						TarotAppController.navigateAfterRestore(
								this, null, true);
					finish();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		editSavedSpread();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		facebookEnabled = true;
		super.onCreate(savedInstanceState);
		// Views must exist before initViews and the findViewById lookups below.
		setContentView(AppResources.LayoutIds.activity_spread);

		animationsOff = !TarotPreferences.isShowAnimations(this);
		initViews(true);

		// Remove the button bar background.
		if (buttonBar != null)
			buttonBar.setBackgroundDrawable(null);

		titleView = (TitleView) titleBar;
		// The listener removes itself on its first call, so the bar size is measured once, after
		// the bar has its real dimensions.
		buttonBar.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						buttonBar.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						if (TarotAppController.settingsManager.landscape) {
							onTabChanged(buttonBar.getWidth());
						} else {
							onTabChanged(buttonBar.getHeight());
						}
					}
				});

		titleBar.setInteractive(false);
		titleBar.setLoading(true);

		spreadLayout = (SpreadLayout) findViewById(AppResources.IdRes.spread_layout);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The layout is given the full display size as its minimum.
		spreadLayout.setMinimumSize(metrics.widthPixels, metrics.heightPixels);

		showAllButton = (ImageButton) findViewById(AppResources.IdRes.button_show_all);
		TarotAppController.settingsManager.styleView(showAllButton);
		// Flip-all reveals every card, then logs the event and may show the "flip" tip.
		showAllButton.setOnTouchListener(new ImageButtonTouchListener(new OnClickListener() {
			public void onClick(View v) {
				spreadLayout.revealCards();
				TarotRegistry.eventTracker.trackEvent(BetaSpreadActivity.this,
						"reading - flip all");
				TarotAppController.navigationListener.showTip(
						BetaSpreadActivity.this, "flip", spread);
			}
		}));

		infoButton = (ImageButton) findViewById(AppResources.IdRes.button_info);
		TarotAppController.settingsManager.styleView(infoButton);
		// The info button is wired only in tablet layouts and is hidden in all others.
		if (TarotAppController.tabletLayout) {
			if (infoButton != null) {
				infoButton.setOnTouchListener(new ImageButtonTouchListener(
						new OnClickListener() {
							public void onClick(View v) {
								showRules();
							}
						}));
			}
		} else {
			infoButton.setVisibility(View.GONE);
		}

		cardsButton = (ImageButton) findViewById(AppResources.IdRes.button_cards);
		TarotAppController.settingsManager.styleView(cardsButton);
		// With an overlay showing, this closes it; otherwise it resets the zoom through the
		// spread's touch callback. It starts disabled because the spread tab is current.
		cardsButton.setOnTouchListener(new ImageButtonTouchListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (overlay.getVisibility() == View.VISIBLE) {
							dismissOverlay();
						} else {
							zoomListener.reset();
						}
					}
				}));
		cardsButton.setEnabled(false);

		cardListButton = (ImageButton) findViewById(AppResources.IdRes.button_card_list);
		TarotAppController.settingsManager.styleView(cardListButton);
		cardListButton.setOnTouchListener(new ImageButtonTouchListener(new OnClickListener() {
			public void onClick(View v) {
				showCardList();
			}
		}));

		notesButton = (ImageButton) findViewById(AppResources.IdRes.button_notes);
		TarotAppController.settingsManager.styleView(notesButton);
		// A stored reading with notes opens them, one without notes opens the editor, and an
		// unsaved reading starts the save flow.
		notesButton.setOnTouchListener(new ImageButtonTouchListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (savedSpread != null) {
							if (savedSpread.hasNotes()) {
								showNotes();
							} else {
								editSavedSpread();
							}
						} else {
							saveSpread();
						}
					}
				}));

		Bundle intentExtras = getIntent().getExtras();
		// Read the position and saved spread from the intent.
		if (intentExtras != null) {
			position = intentExtras.getInt("position", -1);
			// getLong defaults to 0 for a missing key, so only a positive id loads a stored
			// reading. That also clears returnHome.
			long savedId = intentExtras
					.getLong("saved_spread");
			if (savedId > 0) {
				returnHome = false;
				savedSpread = TarotRegistry.database.getSavedSpread(savedId);
				spread = savedSpread.getSpread();
				spreadLayout.setSavedSpread(true);
			}
		}

		// Initialize a new spread if one doesn't exist.
		if (savedInstanceState == null) {
			// Opened from a saved spread.
			if (savedSpread != null) {
				// Ensure saved spread has valid cards.
				try {
					// When the stored reading's cards fail to load, the user is offered removal.
					// Accepting logs the case, deletes the row, clears the current spread and
					// closes the screen.
					if (!savedSpread.loadCards()) {
						SpreadManager
								.showMessageDialog(
										this,
										"Spread saved incorrectly with missing cards. Remove this saved spread?",
										new Runnable() {
											public void run() {
												ViewUtils
														.logError(BetaSpreadActivity.this,
																"auto-deleting savedSpread without cards",
																"cards="
																		+ savedSpread.getSpread()
																				.getCards());
												TarotRegistry.database
														.deleteReading(savedSpread.rowId);
												TarotAppController.cardManager
														.setSpread(null);
												if (returnHome)
													TarotAppController
															.navigateAfterRestore(
																	BetaSpreadActivity.this,
																	null,
																	true);
												finish();
											}
										});
					}
				} catch (Exception e) {
					ViewUtils.logError(this,
							"onCreate - spread=" + savedSpread.getSpread().title + ","
									+ savedSpread.getSpread().getSlotCount(), e);
				}
				TarotRegistry.eventTracker.trackEvent(this, "saved reading");
			}
			// Create and draw a new spread.
			else if (spread == null) {
				// A new reading is built from the intent extras; without extras (a restart) it is
				// the open spread. Cards are drawn with a random seed only when it is not full.
				spread = intentExtras == null ? TarotAppController.cardManager.getCurrentSpread() : Spread.fromBundle(this, intentExtras);
				if (!spread.isFull(true)) {
					Random r = new Random();
					spread.drawCards(this, r.nextLong());
				}
				TarotRegistry.eventTracker.trackEvent(this, "new reading");
				TarotRegistry.eventTracker.trackEvent("reading",
						spread.title, null);
			}
		} else {
			// Restart path: the spread is rebuilt from the bundle written by onSaveInstanceState.
			// tab_state falls back to the current tabState when the key is absent.
			spread = Spread.fromBundle(this, savedInstanceState);
			long savedId = savedInstanceState
					.getLong("saved_spread");
			if (savedId > 0) {
				savedSpread = TarotRegistry.database.getSavedSpread(savedId);
				spreadLayout.setSavedSpread(true);
			}

			tabState = savedInstanceState.getInt("tab_state",
					tabState);
			restored = true;
		}

		// An incomplete spread is logged but still shown.
		if (!spread.isFull(false)) {
			ViewUtils.logError(this,
					"onCreate - Spread does not have all cards", "spread="
							+ spread.id + ", cards=" + spread.getCards()
							+ ", savedSpread = " + savedSpread);
		}

		// Hide the banner ad
		if (TarotRegistry.enabled || spread.sku == null) {
		} else {
			View adView = findViewById(AppResources.IdRes.adView);
			if (adView != null)
				adView.setVisibility(View.GONE);
		}

		// Order matters: the callback is linked to the control, and the layout shares the
		// control's zoom state and sends its touches to the callback. The aspect quotient comes
		// from the layout before resetZoom, so the first frame starts unzoomed.
		zoomControl = new ZoomControl();
		zoomListener = new SpreadCallback(getApplicationContext());

		zoomListener.setZoomControl(zoomControl);
		spreadLayout.setZoomState(zoomControl.getZoomState());
		spreadLayout.setOnTouchListener(zoomListener);
		zoomControl.setAspectQuotient(spreadLayout.getAspectQuotient());
		resetZoom();

		// Passing true lets refreshSpread decide on the animation from restored and savedSpread.
		refreshSpread(true);

		playAudio = TarotPreferences.isPlayAudio(this);

		TarotAppController.crashReporting = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		spreadLayout.setOnTouchListener(null);
		zoomControl.getZoomState().deleteObservers();
		TarotAppController.cardManager.setSpread(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		spreadLayout.setCardFocused(false, null);
		spreadLayout.invalidateCards();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (overlayState == OVERLAY_TITLE_OVERLAY) {
				toggleOverlay();
			} else {
				exitReading(false);
			}
			processed = true;
		} else {
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Release the spread's cards shortly after pausing
		new Handler().postDelayed(new Runnable() {
			public void run() {
				spreadLayout.setCardFocused(false, null);
				spreadLayout.invalidateCards();
				spreadLayout.resetCards();
			}
		}, 400);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Intentionally left blank. State is restored in onCreate.
	}

	@Override
	public void onResume() {
		super.onResume();
		// With a spread loaded, the layout is unfrozen, its cards settled, and the current tab's
		// overlay rebuilt through setTabState.
		if (spread != null) {
			spreadLayout.stopped = false;
			spreadLayout.settleCards();
			setTabState(tabState);

			// zoomControl.refresh runs twice through the layout's queue, at 200 ms and 1000 ms, so
			// both run on the UI thread after resuming.
			spreadLayout.postDelayed(new Runnable() {
				public void run() {
					zoomControl.refresh();
				}
			}, 200);

			spreadLayout.postDelayed(new Runnable() {
				public void run() {
					zoomControl.refresh();
				}
			}, 1000);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes what onCreate's restart path reads back: the spread through saveToBundle and the
		// row id under "saved_spread". The row id is written only when the reading is stored.
		spread.saveToBundle(outState);
		if (savedSpread != null)
			outState.putLong("saved_spread", savedSpread.rowId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the card list overlay. onPreExecute sets tab 3 and shows progress only before the
	 * first build. The background step loads the spread's slots, and onPostExecute creates
	 * cardsLayout once, then reuses it, swapping it into the overlay.
	 */
	private class CardListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			spread.loadSlots();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (cardsLayout == null) {
				cardsLayout = new SpreadCardsLayout(BetaSpreadActivity.this,
						BetaSpreadActivity.this);
				cardsLayout.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				cardsLayout
						.setOverlayActivity(BetaSpreadActivity.this);
				if (spread != null)
					cardsLayout.setSpread(spread);
			}

			updateTitle(true, false);
			overlay.removeAllViews();
			overlay.addView(cardsLayout);
			setOverlayAlpha(ThemeStyler.overlayAlpha);

			if (!TarotAppController.settingsManager.landscape) {
			}

			// The list gets the bar size so its content can keep clear of the bar.
			cardsLayout.setFooterHeight(footerHeight);

			if (!TarotAppController.settingsManager.landscape) {
				setLoading(false);
			}

			showOverlay();
			dismissProgress();

			TarotAppController.navigationListener.showTip(
					BetaSpreadActivity.this, "reading", spread);
		}

		@Override
		protected void onPreExecute() {
			if (cardsLayout == null) {
				showProgress(null);
			}
			tabState = 3;
		}
	}

	/**
	 * Has no background work; it only orders the notes overlay after onPreExecute. onPreExecute
	 * sets tab 4, creates notesView once, and binds it to the current stored reading each time, so
	 * a reloaded row is shown.
	 */
	private class SavedSpreadViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateTitle(true, false);
			overlay.removeAllViews();
			overlay.addView(notesView);
			setOverlayAlpha(ThemeStyler.overlayAlpha);

			if (!TarotAppController.settingsManager.landscape) {
			}

			// Notes get the bar size as bottom padding so their content clears the bar.
			notesView.setBottomBufferHeight(footerHeight);

			if (!TarotAppController.settingsManager.landscape) {
				setLoading(false);
			}
			showOverlay();
		}

		@Override
		protected void onPreExecute() {
			tabState = 4;
			if (notesView == null) {
				notesView = new SpreadNotesView(BetaSpreadActivity.this);
				notesView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				notesView.setActivity(BetaSpreadActivity.this);
				notesView.setSavedSpread(savedSpread);
			} else {
				notesView.setSavedSpread(savedSpread);
			}
		}
	}

	/**
	 * Computes theme groups off the UI thread. With none, an empty-state message is shown, centred
	 * vertically with a 50 dp bottom margin. Otherwise rulesView is built once and reused.
	 */
	private class ThemesTask extends AsyncTask<Void, Void, Void> {

		List<ResultEntry> results;
		/**
		 * Set only when this run created rulesView, so refreshRules is called once per view rather
		 * than on every reopen.
		 */
		boolean created = false;

		@Override
		protected Void doInBackground(Void... voids) {
			results = spread.getGroups(BetaSpreadActivity.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// tabState changes only here, so a failed computation leaves the previous tab in
			// place.
			tabState = 2;

			if (results.isEmpty()) {
				EmptyStateView emptyView = new EmptyStateView(
						BetaSpreadActivity.this);
				emptyView.setAlwaysDark(true);
				emptyView
						.setIconName(getResources().getString(
								AppResources.StringIds.icon_no_analysis));
				emptyView.setHeader("We Found no Common Themes in Your Reading");
				emptyView
						.setDescription("Sometimes there are no common themes in your reading. That's OK! Just consider each card individually to find the meaning.");

				FrameLayout.LayoutParams emptyViewParams = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				emptyViewParams.bottomMargin = ViewUtils.dpToPx(
						getResources(), 50);
				emptyViewParams.gravity = Gravity.CENTER_VERTICAL;
				overlay.removeAllViews();
				overlay.addView(emptyView, emptyViewParams);
			} else {
				if (rulesView == null) {
					created = true;
					rulesView = new SpreadRulesView(
							BetaSpreadActivity.this);
					rulesView
							.setLayoutParams(new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT));
					rulesView
							.setSpreadControls(BetaSpreadActivity.this);
					rulesView
							.setOverlayActivity(BetaSpreadActivity.this);
					rulesView.setSpread(spread);
				}

				titleBar.setVisibility(View.VISIBLE);

				if (created) {
					rulesView.refreshRules();
				}

				overlay.removeAllViews();
				overlay.addView(rulesView);
				rulesView.setFooterHeight(footerHeight);
			}

			updateTitle(true, false);
			setOverlayAlpha(ThemeStyler.overlayAlpha);

			if (!TarotAppController.settingsManager.landscape) {
			}

			if (!TarotAppController.settingsManager.landscape) {
				setLoading(false);
			}

			showOverlay();
			dismissProgress();

			TarotAppController.navigationListener.showTip(
					BetaSpreadActivity.this, "analysis", spread);
		}

		@Override
		protected void onPreExecute() {
			// Progress shows only while rulesView has not been built yet; later openings reuse the
			// view.
			if (rulesView == null) {
				// Show a message only for spreads with more than four cards
				if (spread.getSlotCount() > 4) {
					showProgress("Analyzing Reading");
				} else {
					showProgress(null);
				}
			}
		}
	}
}
