/*
 * Asks the user to rate the app, with a large rate button and two text buttons for email feedback
 * and for declining. Opening it logs a rate-dialog event. Each button runs its controller action
 * at once and then posts cancelRunnable, which cancels the dialog 500 ms later for rate and email
 * and 200 ms later for no. In portrait only, a 10 dp top margin goes on the rate button or on the
 * no button, depending on the ratingFirst setting.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;

public class RateAppDialog extends Dialog {

    /**
     * Kept as an Activity because the controller calls below take the activity, not just a
     * Context.
     */
    Activity activity;

    // Runnables
    Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            // cancel rather than dismiss, so any cancel listener a caller has set also fires.
            RateAppDialog.this.cancel();
        }
    };

    public RateAppDialog ( Activity activity ) {
        super ( activity, AppResources.StyleIds.CustomDialog );

        this.activity = activity;

        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( AppResources.LayoutIds.dialog_rate_app );

        TarotRegistry.eventTracker.trackEvent( activity, "dialog - rate" );

        TarotAppController.settingsManager.setupDialog ( this, activity );

        Resources res = getContext().getResources();

        View dialogLayout = findViewById ( AppResources.IdRes.dialog_layout );
        // Background and buttons are styled through TextStyles rather than the settingsManager
        // methods the other dialogs use.
        TextStyles.styleDialogBackground ( dialogLayout );

        Button rateButton = ( Button ) findViewById ( AppResources.IdRes.rate_button );
        rateButton.setCompoundDrawablesWithIntrinsicBounds ( AppResources.DrawableIds.star,  0, 0, 0 );
        TextStyles.styleLargeButton ( rateButton );

        TextView emailButton = ( TextView ) findViewById ( AppResources.IdRes.email_button );
        TextStyles.styleLabelText ( emailButton );

        TextView noButton = ( TextView ) findViewById ( AppResources.IdRes.no_button );
        TextStyles.styleLabelText( noButton );

        if ( !TarotAppController.settingsManager.landscape ) {

            int margin = ViewUtils.dpToPx( res, 10 );

            if ( TarotAppController.settingsManager.ratingFirst ) {
                // Edits the button's existing params in place; the cast holds only while the
                // button's parent is a LinearLayout.
                LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) rateButton.getLayoutParams();
                params.topMargin = margin;
            } else {

                LinearLayout.LayoutParams params = ( LinearLayout.LayoutParams ) noButton.getLayoutParams();
                params.topMargin = margin;
            }
        }

        rateButton.setOnTouchListener ( new ButtonPressListener ( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The controller action runs right away; only closing the dialog is delayed.
                TarotAppController.resetInitDate( RateAppDialog.this.activity );
                view.postDelayed ( cancelRunnable, 500 );
            }
        }));


        emailButton.setOnTouchListener ( new TextColorTouchListener ( new View.OnClickListener() {
            @Override
            public void onClick ( View view ) {
                TarotAppController.sendFeedbackEmail( RateAppDialog.this.activity );
                view.postDelayed ( cancelRunnable, 500 );
            }
        } ));

        noButton.setOnTouchListener( new TextColorTouchListener ( new View.OnClickListener() {
            public void onClick(View view) {
                TarotAppController.resetRatingCounters( RateAppDialog.this.activity );
                view.postDelayed ( cancelRunnable, 200 );
            }
        }));

    }
}
