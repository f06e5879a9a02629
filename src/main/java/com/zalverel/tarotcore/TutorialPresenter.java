/*
 * Chooses and shows tutorial tips. onDialogActionDismiss picks a chain of TutorialStep objects
 * from the caller's activity class, the dialogRef tag and, on some screens, the spread. The chain
 * is shown only when tutorials are on and TarotPreferences.isTutorialShown approves its first
 * step. A plain step opens a TutorialDialog, closing any dialog still showing, while an action
 * step just runs its Runnable. onDialogClosed dismisses the one dialog kept in the dialog field.
 */
package com.zalverel.tarotcore;

import android.content.DialogInterface;

import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.ChooseCardActivity;
import com.zalverel.tarotcore.activity.SectionSpreadListActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.SpreadDescriptionActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.dialog.TutorialDialog;

public class TutorialPresenter implements DialogHandler 
	{
	/**
	 * Holds the dialog currently shown, or null; it is replaced by each new tip.
	 */
	protected TutorialDialog dialog = null;
	
	@Override
	public void onDialogClosed()
		{
		// A dialog that is no longer showing stays in the field until the next tip overwrites it.
		if ((dialog != null) && dialog.isShowing())
			{
			dialog.dismiss();
			dialog = null;
		} }
	
	@Override
	public boolean showTip(final BaseActivity activity, String dialogRef, Spread spread)
		{ return onDialogActionDismiss(activity, dialogRef, spread, null); }
	
	@Override
	public boolean onDialogActionDismiss(final BaseActivity activity, String dialogRef, Spread spread, DialogInterface.OnDismissListener listener)
		{
		// Becomes true once the first step passes isTutorialShown, whether a dialog opens or an
		// action runs, and stays true if showing it then throws.
		boolean result = false;
		TutorialStep chainStart = null;
		
		if (TarotPreferences.isShowTutorial(activity))
			{
			// The exact class is compared, so a subclass of a listed activity gets no tip.
			Class viewActivity = activity.getClass();
			if (viewActivity == TarotAppController.defaultActivityClass)
				{
				// *** Home Single
				TutorialStep next = new TutorialStep("tutorial_home_single_next", AppResources.StringIds.tutorial_home_single_next);
				chainStart = new TutorialStep("tutorial_home_single", AppResources.StringIds.tutorial_home_single_title, AppResources.StringIds.tutorial_home_single, next);
				// *** Home Multi
				if (!TarotPreferences.isTutorialShown(activity, chainStart))
					{
					chainStart = new TutorialStep("tutorial_home_spread", AppResources.StringIds.tutorial_home_spread);
				} }
			else if (viewActivity == ThinkActivity.class)
				{
				// No dialogRef gives the draw chain, "cut" gives the cut step, and any other tag
				// gives nothing.
				if (dialogRef == null)
					{
					// *** ThinkActivity First View
					TutorialStep next = new TutorialStep("tutorial_draw_next", AppResources.StringIds.tutorial_draw_next_title, AppResources.StringIds.tutorial_draw_next);
					chainStart = new TutorialStep("tutorial_draw_a_card", AppResources.StringIds.tutorial_draw_a_card_title, AppResources.StringIds.tutorial_draw_a_card, next);
				}
				else if ("cut".equals(dialogRef))
					{
					// *** ThinkActivity Second View
					chainStart = new TutorialStep("tutorial_cut", AppResources.StringIds.tutorial_cut_title, AppResources.StringIds.tutorial_cut);
				} }
			else if (viewActivity == ChooseCardActivity.class)
				{
				// A one-slot spread is tested before spread id 3, so it always gets the draw step.
				// The branches that read spread need callers to pass a non-null spread.
				if (spread.getSlotCount() == 1)
					{
					// *** Draw First View
					chainStart = new TutorialStep("tutorial_draw", AppResources.StringIds.tutorial_draw_title, AppResources.StringIds.tutorial_draw);
				}
				else if (spread.id == 3)
					{
					chainStart = new TutorialStep("tutorial_select_cards", AppResources.StringIds.tutorial_select_cards_title, AppResources.StringIds.tutorial_select_cards);
				} }
			else if (viewActivity == SingleCardActivity.class)
				{
				// The day card (spread id 2) has a tip only on its first view, and tags show
				// nothing. Its second step runs showNotificationPrompt instead of showing a page.
				if (spread.id == 2) // Day Card
					{
					if (dialogRef == null)
						{
						// *** Day Card First View
						TutorialStep next = new TutorialStep("tutorial_daycard_notification", new Runnable() { public void run() { TarotAppController.showNotificationPrompt(activity, true); } });
						chainStart = new TutorialStep("tutorial_daycard", AppResources.StringIds.tutorial_daycard_title, AppResources.StringIds.tutorial_daycard, next);
				} }
				else if (dialogRef == null)
					{
					// *** Regular Card First View
					TutorialStep next = new TutorialStep("tutorial_card_next", AppResources.StringIds.tutorial_card_next);
					chainStart = new TutorialStep("tutorial_card", AppResources.StringIds.tutorial_card, next);
				}
				else if ("cardback".equals(dialogRef))
					{
					// *** Card Front/Back Tapped
					chainStart = new TutorialStep("tutorial_cardback", AppResources.StringIds.tutorial_cardback);
				}
				else if ("keywords".equals(dialogRef))
					{
					// *** Card Keywords Tapped
					TutorialStep next = new TutorialStep("tutorial_keywords_next", AppResources.StringIds.tutorial_keywords_next);
					chainStart = new TutorialStep("tutorial_keywords", AppResources.StringIds.tutorial_keywords_title, AppResources.StringIds.tutorial_keywords, next);
				}
				else if ("associations".equals(dialogRef))
					{
					// *** Card Associations Tapped
					TutorialStep next = new TutorialStep("tutorial_associations_next", AppResources.StringIds.tutorial_associations_next);
					chainStart = new TutorialStep("tutorial_associations", AppResources.StringIds.tutorial_associations_title, AppResources.StringIds.tutorial_associations, next);
				} }
			else if (viewActivity == SectionSpreadListActivity.class)
				{
				// *** New Reading
				chainStart = new TutorialStep("tutorial_new_reading", AppResources.StringIds.tutorial_new_reading_title, AppResources.StringIds.tutorial_new_reading);
			}
			else if (viewActivity == SpreadDescriptionActivity.class)
				{
				if (spread.id == 3)
					{
					chainStart = new TutorialStep("tutorial_ask_question", AppResources.StringIds.tutorial_ask_question_title, AppResources.StringIds.tutorial_ask_question);
				} }
			else if (viewActivity == CardViewPagerActivity.class)
				{
				if (dialogRef == null)
					{
					chainStart = new TutorialStep("tutorial_card_pager", AppResources.StringIds.tutorial_card_pager);
				} }
			else if (viewActivity == BetaSpreadActivity.class)
				{
				if (spread.id == 3)
					{
					if ("flip".equals(dialogRef))
						{
						TutorialStep next = new TutorialStep("tutorial_card_flip_next", AppResources.StringIds.tutorial_card_flip_next);
						chainStart = new TutorialStep("tutorial_card_flip", AppResources.StringIds.tutorial_card_flip_title, AppResources.StringIds.tutorial_card_flip, next);
					}
					else if ("reading".equals(dialogRef))
						{
						TutorialStep next = new TutorialStep("tutorial_your_reading_next", AppResources.StringIds.tutorial_your_reading_next);
						chainStart = new TutorialStep("tutorial_your_reading", AppResources.StringIds.tutorial_your_reading_title, AppResources.StringIds.tutorial_your_reading, next);
					}
					else if ("analysis".equals(dialogRef))
						{
						TutorialStep next2 = new TutorialStep("tutorial_analysis_next2", AppResources.StringIds.tutorial_analysis_next2);
						TutorialStep next = new TutorialStep("tutorial_analysis_next", AppResources.StringIds.tutorial_analysis_next, next2);
						chainStart = new TutorialStep("tutorial_analysis", AppResources.StringIds.tutorial_analysis_title, AppResources.StringIds.tutorial_analysis, next);
					}
					else
						chainStart = new TutorialStep("tutorial_spread", AppResources.StringIds.tutorial_spread);
				}
				else if (spread.popupText != null) // Any other spread: show its popup text as the tutorial
					{
					// The key carries the spread id, so each spread's popup is tracked as its own
					// tutorial; spread 7 uses "tutorial_spreadpopup_7".
					chainStart = new TutorialStep("tutorial_spreadpopup_" + spread.id, spread.popupText);
				} }
			else if (viewActivity == BrowseCardsActivity.class)
				{
				chainStart = new TutorialStep("tutorial_encyclopedia", AppResources.StringIds.tutorial_encyclopedia_title, AppResources.StringIds.tutorial_encyclopedia);
				// The 1.5 second delay is stored on the step and read back through
				// getDelaySeconds.
				chainStart.setDelaySeconds(1.5);
			}
			
			if (chainStart != null)
				{
				try
					{
					if (TarotPreferences.isTutorialShown(activity, chainStart)) // Then we do have something to show
						{
						result = true;
						// An earlier dialog still on screen is closed first, so only one is kept.
						if ((dialog != null) && dialog.isShowing())
							{
							dialog.dismiss();
							dialog = null;
							}
						
						// Only the chain's first step is checked for an action.
						Runnable action = chainStart.getAction();
						if (action == null) // Not a method exec
							{
							dialog = new TutorialDialog(activity);
							dialog.setStep(chainStart);
							
							// The dismiss listener is attached only when a dialog opens; when an
							// action runs instead, it is never called.
							if (listener != null)
								dialog.setOnDismissListener(listener);
							
							dialog.show();
							TarotAppController.crashReporting = false;
						}
						else // Method to execute
							action.run();
						}
					}
				catch (Exception e)
					{ ViewUtils.logError(this, "showTutorial", e); }
			} }

		// Returns false when tutorials are off, no chain matches, or the first step fails
		// isTutorialShown.
		return result;
	} }
