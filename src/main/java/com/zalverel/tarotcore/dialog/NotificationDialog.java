/*
 * Prompt that lets the user turn notifications on or off. Each button posts a runnable 200 ms
 * after the press. That runnable logs a Notification event, stores the choice through
 * TarotPreferences.setNotification and dismisses. Only these runnables write the preference, so
 * cancelling the dialog leaves it unchanged.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotPreferences;
import com.zalverel.tarotcore.listeners.ButtonPressListener;

public class NotificationDialog extends Dialog {

    // Runnables
    Runnable enableRunnable = new Runnable() {
        @Override
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Notification", "Enable", "Dialog" );
            // The preference is written before dismiss, using the dialog's own context.
            TarotPreferences.setNotification( getContext(), true );
            dismiss();
        }
    };
    Runnable disableRunnable = new Runnable() {
        @Override
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Notification", "Disable", "Dialog" );
            TarotPreferences.setNotification( getContext(), false );
            dismiss();
        }
    };

	public NotificationDialog(Context context) {
        super(context, AppResources.StyleIds.CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.dialog_notification);
        setCancelable(true);

        TarotAppController.settingsManager.setupDialog(this, context, false);

        View contentView = findViewById(AppResources.IdRes.dialog_layout);
        TarotAppController.settingsManager.styleDialogLayout(contentView);

        // The notification text comes from the layout; the code only styles it.
        TextView notificationText = ( TextView ) findViewById( AppResources.IdRes.notification_text );
        TarotAppController.settingsManager.styleBodyText ( notificationText, true );

        Button enableButton = ( Button ) findViewById( AppResources.IdRes.enable_button );
        TarotAppController.settingsManager.styleButton ( enableButton, true );
        
        Button disableButton = ( Button ) findViewById( AppResources.IdRes.disable_button );
        TarotAppController.settingsManager.styleButton ( disableButton, true );

        // The runnables are shared fields, so a second press within 200 ms posts the same one
        // again and it writes the preference twice.
        enableButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                view.postDelayed(enableRunnable, 200);
            }
        }));


        disableButton.setOnTouchListener(new ButtonPressListener(new View.OnClickListener() {
            public void onClick(View view) {
                view.postDelayed(disableRunnable, 200);
            }
        }));

	}
}
