/*
 * Dialog describing one spread slot. showCard puts the slot's title in the body text and its
 * position name in the heading, and remembers the flipper view that holds the card. Two text
 * buttons each post a runnable 200 ms after the tap: one only closes, the other turns the
 * remembered card over and then closes. showCard must run before flip is pressed, or flipper is
 * still null when flipRunnable fires.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalverel.data.store.SpreadSlot;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.listeners.TextColorTouchListener;
import com.zalverel.tarotcore.view.CardFlipperView;

public class CardPositionDialog extends Dialog {

	CardFlipperView flipper;
	SpreadSlot card;
	TextView titleView, textView;
	
	Runnable closeRunnable = new Runnable() {
		public void run() {
			dismiss();
		}
	};
	Runnable flipRunnable = new Runnable() {
		public void run() {
			// Passes the flipper's current isShowingFront value plus three fixed flags, then
			// dismisses in the same run, with no wait for the flip to finish.
			flipper.flipCard(flipper.isShowingFront(), true, true, false);
			dismiss();
		}
	};

	public CardPositionDialog ( Context context ) {
		// Unlike AnalyseDialog, this uses the CustomDialog style.
		super(context, AppResources.StyleIds.CustomDialog);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( AppResources.LayoutIds.dialog_position );
		setCancelable(true);

        TarotAppController.settingsManager.setupDialog(this, context, false);

        View contentView = findViewById(AppResources.IdRes.dialog_layout);
        TarotAppController.settingsManager.styleDialogLayout(contentView);

        titleView = ( TextView ) findViewById( AppResources.IdRes.popup_title );
        TarotAppController.settingsManager.styleTitle(titleView, true);

        textView = ( TextView ) findViewById( AppResources.IdRes.popup_text );
        TarotAppController.settingsManager.styleBodyText(textView, true);


        TextView closeButton = ( TextView ) findViewById( AppResources.IdRes.close_button );
        closeButton.setText("close");
        TarotAppController.settingsManager.styleActionText(closeButton, true);

        // TextColorTouchListener wraps the click handler; the close runs 200 ms later, posted on
        // the button's own message queue.
        closeButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
			public void onClick(View view) {
                view.postDelayed(closeRunnable, 200);
			}
		}));
		
		TextView flipButton= ( TextView ) findViewById( AppResources.IdRes.flip_button );
        flipButton.setText("flip");
        TarotAppController.settingsManager.styleActionText(flipButton, true);
        flipButton.setOnTouchListener(new TextColorTouchListener(new View.OnClickListener() {
			public void onClick(View view) {
                view.postDelayed(flipRunnable, 200);
			}
		}));
	}
	
	public void showCard ( SpreadSlot card, CardFlipperView flipper) {

		this.card = card;
		this.flipper = flipper;
		
        // The body text takes the slot's title and the heading takes positionName; both are
        // replaced on every call.
        textView.setText(card.getTitle());


        titleView.setText(card.positionName);
		
	}
}
