/*
 * Base activity for one card that swaps detail panels into a shared overlay according to an
 * integer mode. Bar buttons, a long-press menu, navigateTo requests and restored state all set
 * mode and call showOverlay, whose switch picks the panel method, logs an event and sets the
 * title's temporary subtitle. Each panel method builds its view once, feeds it the current card
 * and reading, and disables the matching button. setCard or setReading must run before refresh or
 * any panel method, since both read card without null checks. Editor results come back through
 * onActivityResult, which reloads the saved reading and picks the panel to show.
 */
package com.zalverel.tarotcore.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverel.tarot2.CardPrefs;
import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.data.store.Card;
import com.zalverel.data.store.SavedReading;
import com.zalverel.data.store.SearchFilter;
import com.zalverel.data.store.Spread;
import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.ThemeStyler;
import com.zalverel.tarotcore.dialog.MenuDialog;
import com.zalverel.tarotcore.listeners.ImageButtonTouchListener;
import com.zalverel.tarotcore.view.CardViewSurface;
import com.zalverel.tarotcore.view.CardTextView;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;
import com.zalverel.tarotcore.view.SchemaOptionsView;
import com.zalverel.tarotcore.view.SpreadView;
import com.zalverel.tarotcore.view.TitleView;

import java.util.ArrayList;
import java.util.List;

public abstract class CardActivity extends OverlayActivity implements CardViewSurface {

	protected CardTextView keywordsPanel;
	protected CardTextView textPanel;
	protected CardTextView notesPanel;
	protected CardTextView readingNotesPanel;
	protected CardTextView waitePanel;
	protected SchemaOptionsView associationsPanel;
	SpreadView analysisView;

	protected ImageButton keywordsButton;
	protected ImageButton textButton;
	protected ImageButton associationButton;
	protected ImageButton waiteButton;
	protected ImageButton notesButton;
	protected ImageButton readingNotesButton;
	protected ImageButton analysisButton;

	protected Card card;
	protected SpreadSlot reading;

    SearchFilter deck;

	protected Spread spread;
	protected SavedReading savedSpread;

	/**
	 * topBufferHeight is filled by setPageIndex and bottomBufferHeight by onTabChanged; panels get
	 * them as padding.
	 */
	int topBufferHeight;
	int bottomBufferHeight;
	TitleView titleView;

	/**
	 * Selects the panel showOverlay opens: 1 interpretation, 2 Waite text, 3 personal notes, 4
	 * associations, 5 web page, 6 keywords, 7 analysis, 9 reading notes; any other value only
	 * clears button selection.
	 */
	protected int mode = 0;
	protected int tab = 0;

	/**
	 * Sent to the saved-reading editor as the position extra only when it is zero or more, so the
	 * -1 default sends none.
	 */
	int savedPosition = -1;
	/**
	 * Applied to the title bar's interactive flag on every refresh.
	 */
	boolean titleVisible = true;

	/**
	 * Disables the button passed in and enables the other six, so the button of the open panel is
	 * the one disabled; passing null enables all seven.
	 */
	private void highlightButton(ImageButton button) {
		associationButton.setEnabled(associationButton != button);
		waiteButton.setEnabled(waiteButton != button);
		notesButton.setEnabled(notesButton != button);
		readingNotesButton.setEnabled(readingNotesButton != button);
		textButton.setEnabled(textButton != button);
		keywordsButton.setEnabled(keywordsButton != button);
		analysisButton.setEnabled(analysisButton != button);

	}

	/**
	 * Swaps the card and redraws title, buttons and the open panel; the reading slot is left
	 * unchanged.
	 */
	public void setCard(Card card) {
		this.card = card;
		refresh();
	}

	@Override
	public void navigateTo(Class clazz, String pageId, String extra) {
		// "show" parses extra as a mode number, so a non-numeric extra makes parseInt throw;
		// "edit" opens the reading or notes editor by extra, and any other page id goes to the
		// parent.
		if ("show".equalsIgnoreCase(pageId)) {
			mode = Integer.parseInt(extra);
			showOverlay();
		} else if ("edit".equalsIgnoreCase(pageId)) {
			if ("spread".equalsIgnoreCase(extra)) {
				editSavedSpread();
			} else if ("notes".equalsIgnoreCase(extra)) {
				editNotes();
			}
		} else {
			super.navigateTo(clazz, pageId, extra);
		}
	}

	@Override
	public void setPageIndex(int index) {
		// The index is stored as the top buffer height, which only the associations panel reads.
		this.topBufferHeight = index;
	}

	@Override
	public void setCardsVisible(boolean visible) {
		super.setCardsVisible(visible);

		associationButton.setSelected(false);
		waiteButton.setSelected(false);
		notesButton.setSelected(false);
		textButton.setSelected(false);
		keywordsButton.setSelected(false);

		// Mode 0 has no panel, so keywords (6) becomes the panel for the next showOverlay.
		if (mode == 0) {
			mode = 6;
		}
	}

	/**
	 * The card comes from the slot, so the title's position name and the panels describe the same
	 * reading.
	 */
	public void setReading(SpreadSlot reading) {
		this.reading = reading;
		card = reading.getCard();
		refresh();
	}

	@Override
	public void onTabChanged(int bottomBufferHeight) {
		this.bottomBufferHeight = bottomBufferHeight;
	}

	@Override
	public void initViews(boolean recycled) {
		super.initViews(recycled);

		// titleBar must be a TitleView or this cast throws.
		titleView = (TitleView) titleBar;
		titleBar.setLoading(true);
		titleBar.setController(this);

		if (TarotAppController.skipIntro) {
			titleView.setInteractive(true);
		}

		// The bar's height exists only after layout; the listener removes itself so it runs once,
		// then hands that height on as the panels' bottom buffer.
		buttonBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				buttonBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				onTabChanged(buttonBar.getHeight());
			}
		});

		keywordsButton = (ImageButton) findViewById(AppResources.IdRes.keywords_button);
		TarotAppController.settingsManager.styleView(keywordsButton);
		keywordsButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the button of the panel already open toggles the overlay instead of
				// rebuilding the panel; the text button below follows the same rule for mode 1.
				if (mode == 6) {
					toggleOverlay();
				} else {
					showKeywords();
					showOverlay();
				}
			}
		}));

		// A long press on the keywords or text button opens the panel menu built by showMenu.
		keywordsButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMenu();
				return true;
			}
		});

		textButton = (ImageButton) findViewById(AppResources.IdRes.text_button);
		TarotAppController.settingsManager.styleView(textButton);
		textButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mode == 1) {
					toggleOverlay();
				} else {
					showInterpretation();
					showOverlay();
				}
			}
		}));

		textButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showMenu();
				return true;
			}
		});

		associationButton = (ImageButton) findViewById(AppResources.IdRes.association_button);
		TarotAppController.settingsManager.styleView(associationButton);

		// The associations button works only in tablet layout; refresh later also hides it for
		// cards of text type 6.
		if (TarotAppController.tabletLayout) {
			associationButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
				public void onClick(View v) {
					mode = 4;
					showOverlay();
				}
			}));
		} else {
			associationButton.setVisibility(View.GONE);
		}

		waiteButton = (ImageButton) findViewById(AppResources.IdRes.waite_button);
		TarotAppController.settingsManager.styleView(waiteButton);

		if (TarotPreferences.isEnableAEWaite(this)) {
			waiteButton.setVisibility(View.VISIBLE);
			waiteButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
				public void onClick(View v) {
					mode = 2;
					showOverlay();
				}
			}));
		} else {
			waiteButton.setVisibility(View.GONE);
		}

		notesButton = (ImageButton) findViewById(AppResources.IdRes.notes_button);
		TarotAppController.settingsManager.styleView(notesButton);
		notesButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no personal note yet, the tap opens the note editor instead of an empty
				// notes panel.
				if (card.getExtra("personal") != null) {
					mode = 3;
					showOverlay();
				} else {
					editNotes();
				}
			}
		}));

		readingNotesButton = (ImageButton) findViewById(AppResources.IdRes.reading_notes_button);
		TarotAppController.settingsManager.styleView(readingNotesButton);
		readingNotesButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Non-pro users go to the spread picker; pro users edit the saved reading when it
				// is missing or has no notes, and otherwise see its notes in mode 9.
				if (CardPrefs.isPro(CardActivity.this)) {
					if (savedSpread == null || !savedSpread.hasNotes()) {
						editSavedSpread();
					} else {
						mode = 9;
						showOverlay();
					}
				} else {
					TarotAppController.openSpreadPickerForResult(CardActivity.this, (byte) 4);
				}
			}
		}));

		analysisButton = (ImageButton) findViewById(AppResources.IdRes.analysis_button);
        TarotAppController.settingsManager.styleView(analysisButton);
		analysisButton.setOnTouchListener(new ImageButtonTouchListener(new View.OnClickListener() {
			public void onClick(View v) {
				mode = 7;
				showOverlay();
			}
		}));
	}

	/**
	 * Rebuilds the title, button visibility and the open panel's content from card, spread,
	 * savedSpread and reading.
	 */
	public void refresh() {

		String cardName = card.name;
		String description = card.getDescription();
		// A description is put before the name with a space, so description "D" and name "N" give
		// "D N".
		if (description != null) {
			cardName = description + " " + cardName;
		}

		// No spread or spread id 1 shows the name alone; spread id 2 with a saved reading shows
		// its timestamp in the registry date format; any other spread shows the slot's position
		// name, which needs reading to be set.
		if (spread == null || spread.id == 1) {
			titleView.setLabels(cardName, null);
		} else {
			if (savedSpread != null && spread.id == 2) {
				String date = TarotRegistry.dateFormat.format(savedSpread.timestamp);
				titleView.setLabels(cardName, date);
			} else {
				titleView.setLabels(cardName, reading.positionName);
			}
		}

		titleBar.setInteractive(titleVisible);

		if (TarotPreferences.isEnableAEWaite(this)) {
			waiteButton.setVisibility(View.VISIBLE);
		} else {
			waiteButton.setVisibility(View.GONE);
		}

		if (card.textType != 6 && TarotAppController.tabletLayout) {
			associationButton.setVisibility(View.VISIBLE);
		} else {
			associationButton.setVisibility(View.GONE);
		}

		// If the personal note is gone while the notes panel (3) is open, the overlay switches to
		// interpretation (1) before the notes button is hidden.
		if (card.getExtra("personal") == null) {
			if (mode == 3) {
				mode = 1;
				showOverlay();
			}
			notesButton.setVisibility(View.GONE);
		} else {
			notesButton.setVisibility(View.VISIBLE);
		}

		readingNotesButton.setVisibility(View.VISIBLE);

		// This check runs after the preference check above, so it decides the Waite button's final
		// visibility.
		if (TarotAppController.defaultStateListener.isCardVisible(this, card, false)) {
			waiteButton.setVisibility(View.VISIBLE);
		} else {
			waiteButton.setVisibility(View.GONE);
		}

		// Only the open text, notes, Waite or associations panel is updated here; keywords,
		// analysis and reading notes refresh when their show method runs.
		if (mode == 1 && textPanel != null) {
			textPanel.setCardInfo(card, reading);
		} else if (mode == 3 && notesPanel != null) {
			notesPanel.setCardInfo(card, reading);
		} else if (mode == 2 && waitePanel != null) {
			waitePanel.setCardInfo(card, reading);
		} else if (mode == 4 && associationsPanel != null) {
			associationsPanel.setSchema(card, false);
		}
	}

	public void showKeywords() {

		// Each panel method sets mode first, so refresh and saved state know which panel is open.
		mode = 6;
		overlay.removeAllViews();

		// Panels are created on first use and reused; MATCH_PARENT makes them fill the overlay.
		if (keywordsPanel == null) {
			keywordsPanel = TarotAppController.defaultStateListener.createTextView(this);
			keywordsPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			keywordsPanel.setController(this);
		}
		overlay.addView(keywordsPanel);

		keywordsPanel.setCardInfo(card, reading);
		keywordsPanel.setBottomBufferHeight(bottomBufferHeight);

		// The spread's question is passed only when a spread exists.
		if (spread != null) {
			keywordsPanel.setQuestion(spread.question);
		}

		// Each panel kind uses its own state number on the shared text view type: 1 keywords, 3
		// interpretation, 4 Waite, 5 notes, 6 reading notes.
		keywordsPanel.setState(1);

		setOverlayAlpha(ThemeStyler.overlayAlpha);
		updateOverlayLayout(true, false);

		highlightButton(keywordsButton);
        TarotAppController.navigationListener.showTip(this, "keywords", spread);
	}

	public void showInterpretation() {

		mode = 1;

		if (textPanel == null) {
			textPanel = TarotAppController.defaultStateListener.createTextView(this);
			textPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			textPanel.setController(this);
		}
		overlay.removeAllViews();
		overlay.addView(textPanel);
		textPanel.setCardInfo(card, reading);
		textPanel.setBottomBufferHeight(bottomBufferHeight);
		textPanel.setState(3);

		setOverlayAlpha(ThemeStyler.overlayAlpha);
		updateOverlayLayout(true, false);

		highlightButton(textButton);
        TarotAppController.navigationListener.showTip(this, "interpretation", spread);
	}

	public void showAnalysis() {
		mode = 7;
		// With no current spread in the card manager nothing is shown and the overlay is left as
		// it was, though mode is already 7.
		if (TarotAppController.cardManager.getCurrentSpread() != null) {
			if (analysisView == null) {
				analysisView = new SpreadView(this);
				analysisView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				analysisView.setController(this);
			}

			analysisView.setCard(card);
			overlay.removeAllViews();
			overlay.addView(analysisView);

			setOverlayAlpha(ThemeStyler.overlayAlpha);
			updateOverlayLayout(true, false);
			highlightButton(analysisButton);
			// This panel makes the overlay visible itself as well.
			overlay.setVisibility(View.VISIBLE);
		}
	}

    @Override
    public void showOverlay() {
        // The parent shows the overlay first; mode 5 then opens the web page activity, and the
        // other modes load their panel and set the temporary subtitle, which only analysis gives a
        // label.
        super.showOverlay();

        if (mode == 5) {
            openWebView();
        } else {
            switch (mode) {
                case 1:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - text");
                    showInterpretation();
                    titleView.setTempSubtitle(null);
                    break;
                case 2:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - waite");
                    showWaite();
                    titleView.setTempSubtitle(null);
                    break;
                case 3:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - notes");
                    showNotes();
                    titleView.setTempSubtitle(null);
                    break;
                case 4:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - associations");
                    loadAssociations();
                    titleView.setTempSubtitle(null);
                    break;
                case 6:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - keywords");
                    showKeywords();
                    titleView.setTempSubtitle(null);
                    break;
                case 7:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - analysis");
                    showAnalysis();
                    titleView.setTempSubtitle("In Your Journal");
                    break;
                case 9:
                    TarotRegistry.eventTracker.trackEvent(this, "single card - reading notes");
                    showReadingNotes();
                    titleView.setTempSubtitle(null);
                    break;
                // Modes with no panel, such as 0 or 8, add no panel and only clear the selection
                // of all six buttons.
                default:
                    associationButton.setSelected(false);
                    waiteButton.setSelected(false);
                    notesButton.setSelected(false);
                    textButton.setSelected(false);
                    keywordsButton.setSelected(false);
                    analysisButton.setSelected(false);
                    break;
            }
        }
    }

	@Override
	public void dismissOverlay() {
		// Only four buttons lose their selection here; association, reading-notes and analysis
		// keep theirs.
		super.dismissOverlay();

		waiteButton.setSelected(false);
		notesButton.setSelected(false);
		textButton.setSelected(false);
		keywordsButton.setSelected(false);
	}

	/**
	 * Loads card details on a background thread, then builds and shows the associations panel on
	 * the UI thread in onPostExecute.
	 */
	private class AssociationsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Called from doInBackground, so the database detail load for the card stays off the UI
		 * thread.
		 */
		protected Void loadInBackground(Void... notUsed) {
			TarotRegistry.database.loadCardDetails(null, card);
			return null;
		}

		protected void showAssociations(Void notUsed) {

			if (associationsPanel == null) {
				associationsPanel = new SchemaOptionsView(CardActivity.this);
				associationsPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				associationsPanel.setController(CardActivity.this);
			}

			associationsPanel.setSchema(card, true);
			associationsPanel.setBottomBufferHeight(bottomBufferHeight);
			associationsPanel.setTopBufferHeight(topBufferHeight);

			overlay.removeAllViews();
			overlay.addView(associationsPanel);
			// An empty click listener makes the overlay clickable, so it takes taps while the
			// associations are shown.
			overlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// do nothing
				}
			});

			setOverlayAlpha(ThemeStyler.overlayAlpha);
			updateOverlayLayout(true, true);

			highlightButton(associationButton);

			// Ends the progress indicator that onPreExecute started.
			dismissProgress();

            TarotAppController.navigationListener.showTip(CardActivity.this, "associations", spread);
		}

		@Override
		protected void onPreExecute() {
			showProgress(null);
			// Mode is set before the load, so state saved during loading restores the associations
			// panel.
			mode = 4;
		}

		@Override
		protected Void doInBackground(Void... notUsed) {
			return loadInBackground(notUsed);
		}

		@Override
		protected void onPostExecute(Void notUsed) {
			showAssociations(notUsed);
		}
	}

	public void loadAssociations() {
		// Each call starts a new task, so a second call while one runs loads and rebuilds again.
		new AssociationsTask().execute();
	}

	public void showWaite() {
		mode = 2;
		if (waitePanel == null) {
			waitePanel = TarotAppController.defaultStateListener.createTextView(this);
			waitePanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			waitePanel.setController(this);
		}
		waitePanel.setCardInfo(card, reading);
		waitePanel.setBottomBufferHeight(bottomBufferHeight);

		waitePanel.setState(4);

		overlay.removeAllViews();
		overlay.addView(waitePanel);

		updateOverlayLayout(true, false);
		setOverlayAlpha(ThemeStyler.overlayAlpha);
		highlightButton(waiteButton);
	}

	public void showNotes() {
		mode = 3;
		if (notesPanel == null) {
			notesPanel = TarotAppController.defaultStateListener.createTextView(this);
			notesPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			notesPanel.setController(this);
		}
		notesPanel.setCardInfo(card, reading);
		// Unlike the keywords, interpretation and Waite panels, the notes panels also receive the
		// saved reading.
		notesPanel.setSavedSpread(savedSpread);
		notesPanel.setBottomBufferHeight(bottomBufferHeight);
		notesPanel.setState(5);

		overlay.removeAllViews();
		overlay.addView(notesPanel);

		setOverlayAlpha(ThemeStyler.overlayAlpha);
		updateOverlayLayout(true, false);
		highlightButton(notesButton);
	}

	public void showReadingNotes() {
		mode = 9;
		if (readingNotesPanel == null) {
			readingNotesPanel = TarotAppController.defaultStateListener.createTextView(this);
			readingNotesPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			readingNotesPanel.setController(this);
		}
		readingNotesPanel.setCardInfo(card, reading);
		readingNotesPanel.setSavedSpread(savedSpread);
		readingNotesPanel.setBottomBufferHeight(bottomBufferHeight);

		readingNotesPanel.setState(6);

		overlay.removeAllViews();
		overlay.addView(readingNotesPanel);

		setOverlayAlpha(ThemeStyler.overlayAlpha);
		updateOverlayLayout(true, false);
		highlightButton(readingNotesButton);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; codes 1 and 2 come back from the saved-reading editor and 3
		// from the note editor.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				/**
				 * The user just created a new spread, id will be returned here.
				 */

				long savedSpreadId = data.getLongExtra("saved_spread", -1);
				// Ids of 0 or less, including the -1 default, mean nothing was saved, and the
				// result is ignored.
				if (savedSpreadId > 0) {
					savedSpread = TarotRegistry.database.getSavedSpread(savedSpreadId);
					// The reading notes panel is built and mode set to 9, then title and buttons
					// are refreshed, then showOverlay reopens that panel.
					showReadingNotes();
					refresh();
					showOverlay();
				}
			} else if (requestCode == 2) {

				if (data != null) {

					long savedSpreadId = data.getLongExtra("saved_spread", -1);
					int position = data.getIntExtra("remove_position", -1);
					// A remove position is passed on with the id to this activity's caller, and
					// the activity closes.
					if (position > -1) {
						Intent result = new Intent();
						result.putExtra("saved_spread", savedSpreadId);
						result.putExtra("remove_position", position);
						setResult(RESULT_OK, result);
						finish();
					} else if (savedSpreadId > 0) {
						savedSpread = TarotRegistry.database.getSavedSpread(savedSpreadId);
						showToast("Your Card was Updated", Toast.LENGTH_SHORT);
						// After an update, the notes panel opens only if the saved reading has
						// notes; otherwise the overlay closes.
						if (savedSpread.hasNotes()) {
							showReadingNotes();
							refresh();
							showOverlay();
						} else {
							refresh();
							dismissOverlay();
						}
					} else {
						// With neither position nor id, a double spread from today keeps the
						// reading but loses its notes; any other saved reading is dropped from
						// this activity.
						if (savedSpread.isDoubleSpread() && savedSpread.isToday()) {
							savedSpread.clearNotes();
						} else {
							savedSpread = null;
						}
						refresh();
						dismissOverlay();
					}
				} else {
					// A result without data closes the activity.
					finish();
				}
			} else if (requestCode == 3) {
				// After the note editor the notes panel opens only if the card now has a personal
				// note.
				if (card.getExtra("personal") == null) {
					refresh();
					dismissOverlay();
				} else {
					showNotes();
					refresh();
					showOverlay();
				}
			} else if (requestCode == 890) {
				// Request code 890 reloads the associations panel.
				loadAssociations();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Overlay, mode and tab state are read with the current values as defaults; the panel
		// reopens, using the restored mode, only when the overlay was in the title-overlay state.
		overlayState = savedInstanceState.getInt("overlay_state", overlayState);
		mode = savedInstanceState.getInt("card_state", mode);

		if (overlayState == OVERLAY_TITLE_OVERLAY) {
			showOverlay();
		}

		tabState = savedInstanceState.getInt("tab_state", tabState);
		setTabState(tabState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Mode is written under the key onRestoreInstanceState reads, before the parent saves its
		// own state.
		outState.putInt("card_state", mode);
		super.onSaveInstanceState(outState);
	}

	public void openWebView() {
		Intent i = new Intent(this, WebViewActivity.class);
		// The web page activity gets only the card id.
		i.putExtra("card_id", card.getCardId());
		startActivity(i);
	}

	protected void editNotes() {

		// Pro users edit the personal note with its current text and come back with request code
		// 3; others go to the spread picker.
		if (CardPrefs.isPro(this)) {
			Intent intent = new Intent(this, EditCardTextActivity.class);
			intent.putExtra("card_id", card.cardId);
			intent.putExtra("text_type", "personal");
			intent.putExtra("text", card.getExtra("personal"));
			startActivityForResult(intent, 3);
		} else {
			TarotAppController.openSpreadPickerForResult(this, (byte) 5);
		}
	}

	/**
	 * Each item's key is the mode it opens: key 6 only with a spread, Waite only when the state
	 * listener allows the card, the web page only with beta features, notes only when a personal
	 * note exists.
	 */
	public void showMenu() {

		List<LabelledItem> items = new ArrayList<>();
		Resources res = getResources();

		if (spread != null) {
			items.add(new LabelledItem(6, res.getString(AppResources.StringIds.card_text)));
		}

		items.add(new LabelledItem(4, res.getString(AppResources.StringIds.card_associations)));

		if (TarotAppController.defaultStateListener.isCardVisible(this, card, true)) {
			items.add(new LabelledItem(2, res.getString(AppResources.StringIds.card_waite_interpretation)));
		}

        if(TarotAppController.showBetaFeatures) {
            items.add(new LabelledItem(5, res.getString(AppResources.StringIds.card_wikipedia)));
        }

		if (card.getExtra("personal") != null) {
			items.add(new LabelledItem(3, res.getString(AppResources.StringIds.card_personal_notes)));
		}

        final MenuDialog menuDialog = new MenuDialog(this);
		menuDialog.setTitle("Show", null);
		menuDialog.setItems(items, new View.OnClickListener() {
			public void onClick(View view) {
				MenuList.MenuItemHolder holder = (MenuList.MenuItemHolder) view.getTag();
				// The key is cast to byte before it becomes the mode, so only keys from -128 to
				// 127 carry over unchanged.
				mode = (byte) holder.item.key;
				showOverlay();
				menuDialog.dismiss();
			}
		});
		menuDialog.show();
	}

	/**
	 * Needs spread to be set, since its bundle is sent to the editor, which returns with request
	 * code 1.
	 */
	protected void createSavedSpread() {
		if (CardPrefs.isPro(this)) {
			Intent spreadIntent = new Intent(this, EditSavedSpreadActivity.class);
			Bundle bundle = new Bundle();
			spread.saveToBundle(bundle);
			spreadIntent.putExtras(bundle);
			startActivityForResult(spreadIntent, 1);
		} else {
			TarotAppController.openSpreadPickerForResult(this, (byte) 4);
		}
	}

	protected void editSavedSpread() {

		// With no saved reading the editor gets the spread's bundle and returns with code 1; with
		// one it gets the row id and optional position and returns with code 2.
		if (CardPrefs.isPro(this)) {

			Intent spreadIntent = new Intent(this, EditSavedSpreadActivity.class);

			if (savedSpread == null) {
				Bundle bundle = new Bundle();
				spread.saveToBundle(bundle);
				spreadIntent.putExtras(bundle);
				startActivityForResult(spreadIntent, 1);
			} else {
				spreadIntent.putExtra("saved_spread", savedSpread.rowId);
				if (savedPosition > -1) {
					spreadIntent.putExtra("position", savedPosition);
				}

				startActivityForResult(spreadIntent, 2);
			}
		} else {
			TarotAppController.openSpreadPickerForResult(this, (byte) 4);
		}
	}
}
