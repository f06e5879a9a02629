/*
 * Shows first-run hints for an activity. A hint is either a toast remembered in that activity's
 * own preferences or a TutorialDialog step. The global showTutorial setting gates everything, then
 * the exact runtime class of the activity picks the hint, with key and spread choosing among
 * variants. One dialog at a time is tracked in tutorialDialog: a new one replaces the old, and
 * onDialogClosed dismisses it.
 */
package com.zalverel.tarotcore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Toast;

import com.zalverel.data.store.Spread;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.activity.BaseActivity;
import com.zalverel.tarotcore.activity.BetaSpreadActivity;
import com.zalverel.tarotcore.activity.BrowseCardsActivity;
import com.zalverel.tarotcore.activity.CardViewPagerActivity;
import com.zalverel.tarotcore.activity.ChooseCardActivity;
import com.zalverel.tarotcore.activity.SingleCardActivity;
import com.zalverel.tarotcore.activity.SpreadDescriptionActivity;
import com.zalverel.tarotcore.activity.ThinkActivity;
import com.zalverel.tarotcore.dialog.TutorialDialog;

public class TutorialManager implements DialogHandler {

    TutorialDialog tutorialDialog = null;

    @Override
    public void onDialogClosed() {
        // Dismisses and clears only while the dialog is still showing. A dialog already closed
        // stays referenced until the next one replaces it.
        if (tutorialDialog != null && tutorialDialog.isShowing()) {
            tutorialDialog.dismiss();
            tutorialDialog = null;
        }
    }

    @Override
    public boolean showTip(BaseActivity fromActivity, String key, Spread spread) {
        // Behaves as onDialogActionDismiss with no dismiss listener.
        return onDialogActionDismiss(fromActivity, key, spread, null);
    }

    @Override
    public boolean onDialogActionDismiss(BaseActivity fromActivity, String key, Spread spread, DialogInterface.OnDismissListener dismissListener) {
        // The result is true when a toast was shown, or when a dialog step passed its flag check,
        // even if showing it then threw. It is false when tutorials are off or no hint applies.
        boolean showedToast = false;
        if (TarotPreferences.isShowTutorial(fromActivity)) {
            TutorialStep step = null;
            Class activityClass = fromActivity.getClass();
            // Classes are compared with ==, so a subclass of a listed activity matches none of the
            // branches.
            if (activityClass != TarotAppController.defaultActivityClass) { //No tutorial for the default activity

                if (activityClass == ThinkActivity.class) {
                    if (key == null) {
                        showedToast = showToastOnce(fromActivity, "shuffleToast", "Touch or Shake Deck to Shuffle", 120);
                    } else if ("cut".equals(key)) {
                        showedToast = showToastOnce(fromActivity, "cutCardsToast", "Stack the deck by selecting a pile and touch again to place.", 120);
                    }
                } else if (activityClass == ChooseCardActivity.class) {
                    showedToast = showToastOnce(fromActivity, "chooseCardsToast", "Choose your card by running your finger along the deck.", 120);

                } else if (activityClass == SingleCardActivity.class) {
                    // spread must be non-null here and in the SpreadDescriptionActivity branch.
                    // For spread id 2 with no key, the notification prompt is shown instead of a
                    // toast, and the result stays false.
                    if (spread.id == 2L) {
                        if (key == null) {
                            //Prompt about the daily notification feature
                            TarotAppController.showNotificationPrompt(fromActivity, false);
                        }
                    } else {
                        if (key == null) {
                            showedToast = showToastOnce(fromActivity, "cardToast", "Touch the card for the interpretation.", 100);

                        } else if ("keywords".equals(key)) {
                            showedToast = showToastOnce(fromActivity, "keywordsToast", "Access more information using the buttons at the bottom of the screen.", 100);
                        }
                    }
                } else if (activityClass == CardViewPagerActivity.class) {

                    if (key == null) {
                        // cardToast and keywordsToast also appear in the SingleCardActivity
                        // branch. showToastOnce keeps flags per activity, so each activity shows
                        // its own copy once.
                        showedToast = showToastOnce(fromActivity, "cardToast", "Touch the card for the interpretation. Swipe for next and previous card.", 100);
                    } else if ("keywords".equals(key)) {
                        showedToast = showToastOnce(fromActivity, "keywordsToast", "Access more information using the buttons at the bottom of the screen.", 100);
                    }
                } else if (activityClass == SpreadDescriptionActivity.class) {

                    //Only for multiple card spreads
                    if (spread.getSlotCount() > 1) {
                        showedToast = showToastOnce(fromActivity, "positionClickToast", "Click cards to learn more about each card's position.", 140);
                    }
                } else if (activityClass == BetaSpreadActivity.class) {
                    // Only this branch and the BrowseCardsActivity branch build a dialog step;
                    // every other branch shows a toast or the prompt.
                    step = new TutorialStep("tutorial_generic_reading", R.string.tutorial_generic_reading_title, R.string.tutorial_generic_reading);
                    step.setDelaySeconds(1.5d);
                } else if (activityClass == BrowseCardsActivity.class) {
                    step = new TutorialStep("tutorial_encyclopedia", R.string.tutorial_encyclopedia_title, R.string.tutorial_encyclopedia);
                    step.setDelaySeconds(1.5d);
                }
            }

            //Show tutorial if step found
            if (step != null) {
                try {
                    //Check if this tutorial is 'Shown' in prefs
                    if (!TarotPreferences.isTutorialShown(fromActivity, step)) {
                        return showedToast;
                    }
                } catch (Exception e) {
                    // Any failure while reading the flag is logged, and nothing is shown.
                    ViewUtils.logError(this, "showTutorial", e);
                    return showedToast;
                }
                try {
                    //Hide any previous dialog
                    if (tutorialDialog != null && tutorialDialog.isShowing()) {
                        tutorialDialog.dismiss();
                        tutorialDialog = null;
                    }

                    tutorialDialog = new TutorialDialog(fromActivity);
                    tutorialDialog.setStep(step);
                    tutorialDialog.setSkipVisible(true);
                    // The caller's listener, which is null when called from showTip, runs when
                    // this dialog is dismissed.
                    tutorialDialog.setOnDismissListener(dismissListener);
                    tutorialDialog.show();
                } catch (Exception e) {
                    ViewUtils.logError(this, "showTutorial", e);
                }
                return true;
            }
        }
        return showedToast;
    }

    public boolean showToastOnce(BaseActivity activity, String prefKey, String message, int offsetDp) {
        // getPreferences returns a file private to this activity, separate from the default
        // preferences and from other activities, so the same prefKey is tracked per activity.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        // A missing key means the toast has not been shown yet. After the toast, the key is set to
        // false, so later calls return false without showing anything.
        boolean showToast = prefs.getBoolean(prefKey, true);
        if (showToast) {
            // offsetDp is converted to pixels and used as the bottom offset of a long toast.
            activity.showToastAt(message, Toast.LENGTH_LONG, Gravity.BOTTOM, ViewUtils.dpToPx(activity.getResources(), offsetDp), false);
            //Don't show this message again
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(prefKey, false);
            edit.commit();
        }
        return showToast;
    }

}
