/*
 * Shows one TutorialStep at a time. setStep fills the title, the message text, which can hold
 * images, and a button area that is rebuilt on each call. A step with no highlight ids gets a
 * single right-aligned action that moves along the getNext chain: it calls setStep again or, when
 * the next step has an action, dismisses and runs it. A step with highlight ids gets a vertical
 * stack of text actions, one per id, each wired to the click listener at the same index. The skip
 * text calls the current skip listener, which by default turns the tutorial off in preferences and
 * dismisses.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.TutorialStep;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.view.TextViewWithImages;

public class TutorialDialog extends Dialog {

    TutorialStep tutorialStep;

    TextView skipView, titleView;
    TextViewWithImages textView;
    RelativeLayout buttonLayout;

    /*** Listeners ***/

    // Cancel listener
    View.OnClickListener skipListener;


    public TutorialDialog ( Context context ) {
        super ( context, AppResources.StyleIds.CustomDialog );


        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( AppResources.LayoutIds.dialog_tutorial );
        setCancelable ( true );

        TarotAppController.settingsManager.setupDialog ( this, context, false );
        View contentView = findViewById ( AppResources.IdRes.dialog_layout );
        TarotAppController.settingsManager.styleDialogLayout ( contentView );


        titleView = ( TextView ) findViewById( AppResources.IdRes.tutorial_title );


        textView = ( TextViewWithImages ) findViewById(AppResources.IdRes.tutorial_text );
        TarotAppController.settingsManager.styleWhiteText(textView);


        buttonLayout = ( RelativeLayout ) findViewById(AppResources.IdRes.button_layout);


        skipView = ( TextView )findViewById(AppResources.IdRes.skip_tutorial_text);

        TarotAppController.settingsManager.styleGreyCaption(skipView);
        skipView.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {

            public void onClick(View view) {
                if (skipListener != null) {
                    skipListener.onClick(view);
                }
            }
        }));



        // Default cancel listener
        setSkipListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                // The default skip writes false for show-tutorial before dismissing, so the flag
                // is saved even though the dialog closes.
                TarotPreferences.setShowTutorial ( getContext(), false );
                dismiss();
            }
        });
    }

    public void setSkipListener ( View.OnClickListener listener ) {
        skipListener = listener;
    }


    public void setStep ( TutorialStep step ) {

        tutorialStep = step;

        Context context = getContext();
        Resources res = context.getResources();

        // A null title hides the title view, and a non-null one makes it visible again, since one
        // dialog can show several steps in turn.
        String stepTitle = step.getTitle( context );
        if ( stepTitle == null ) {
            titleView.setVisibility ( View.GONE );
        } else {
            titleView.setVisibility ( View.VISIBLE );
            titleView.setText ( stepTitle );
        }
        TarotAppController.settingsManager.styleTitle ( titleView, true );

        // The delay value doubles as the image height multiple when it is positive: 2.5 gives 2.5,
        // while 0 or a negative value falls back to 1.
        double time = step.getDelaySeconds();
        if ( time > 0 ) {
            textView.setImageHeightMultiple(time);
        } else {
            textView.setImageHeightMultiple(1);
        }

        textView.setText ( tutorialStep.getMessage ( context ) );

        // Cleared on every call, since setStep runs again for each following step; without this
        // the previous step's buttons would stay.
        buttonLayout.removeAllViews();

        int[] messages = tutorialStep.getHighlightIds();
        if ( messages == null ) {

            TextView nextView = new TextView ( context );

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            params.topMargin = ViewUtils.dpToPx( res, 10 );
            params.rightMargin = ViewUtils.dpToPx( res, 20 );

            buttonLayout.addView( nextView, params );

            // ok shows when the chain ends here, next when a following step exists.
            int nextText = AppResources.StringIds.ok;
            if ( tutorialStep.getNext() != null ) {
                nextText = AppResources.StringIds.next;
            }
            nextView.setText( nextText );

            TarotAppController.settingsManager.styleActionText(nextView, true);
            nextView.setOnTouchListener( new TextColorTouchListener ( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setTutorialShown is written only for skippable steps, with false as its
                    // flag, before the chain moves on.
                    if ( tutorialStep.isSkippable() ) {
                        TarotPreferences.setTutorialShown( getContext(), tutorialStep, false );
                    }

                    TutorialStep nextStep = tutorialStep.getNext();
                    if ( nextStep == null ) {
                        dismiss();
                    } else {
                        // The action comes from the next step; the dialog closes before the action
                        // runs, and that next step is never displayed by this dialog.
                        Runnable action = nextStep.getAction();
                        if ( action == null ) {
                            setStep ( nextStep );
                        } else {
                            dismiss();
                            action.run();
                        }
                    }
                }
            } ) );



        } else {

            // previousId also counts the views added: ids start at 1, and each view after the
            // first is placed BELOW the previous id. With three ids, views 1, 2 and 3 stack, with
            // 2 below 1 and 3 below 2.
            int previousId = 0;
            // Indexed together with messages, so clickListeners must be non-null and at least as
            // long as the id array, or the loop throws.
            View.OnClickListener[] clickListeners = tutorialStep.getClickListeners();

            for ( int i = 0; i < messages.length; i++ ) {

                int message = messages[i];

                TextView messageView = new TextView( context );

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams ( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                params.topMargin = ViewUtils.dpToPx( res, 10 );
                if ( previousId > 0 ) {
                    params.addRule(RelativeLayout.BELOW, previousId);
                }

                TextColorTouchListener listener = new TextColorTouchListener( clickListeners[i] );
                messageView.setOnTouchListener( listener );
                messageView.setId( ++previousId );
                buttonLayout.addView( messageView, params );

                // setText with an int treats message as a string resource id.
                messageView.setText( message );
                TarotAppController.settingsManager.styleActionText(messageView, true);

            }
        }
    }

    /**
     * true hides the skip text with GONE; false shows it.
     */
    public void setSkipVisible(boolean hide) {
        if (hide) {
            skipView.setVisibility( View.GONE );
        } else {
            skipView.setVisibility( View.VISIBLE );
        }
    }
}
