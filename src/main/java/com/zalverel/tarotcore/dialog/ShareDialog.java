/*
 * Offers share targets (Facebook, Instagram, Twitter, email) and an optional keywords checkbox,
 * and sends the tapped target to a listener the caller supplies. Each button posts a runnable 200
 * ms after the tap; that runnable logs a Share event and calls the matching listener with a null
 * view. The Facebook and Instagram buttons are hidden, with no handler attached, when
 * TarotAppController reports that app missing. Callers set the listeners before show and can read
 * isKeywordsChecked from inside their listener, since the dialog never dismisses itself.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.tarot2.TarotRegistry;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.listeners.ButtonPressListener;
import com.zalverel.tarotcore.view.LabelView;

public class ShareDialog extends Dialog {

    // Listeners
    View.OnClickListener facebookListener;
    /**
     * Each listener is called with a null View, so an implementation must not read its argument. A
     * listener left unset is null when its runnable fires.
     */
    View.OnClickListener instagramListener;
    View.OnClickListener twitterListener;
    View.OnClickListener emailListener;
    Runnable facebookRunnable = new Runnable() {
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Share", "Facebook", null );
            facebookListener.onClick( null );
        }
    };
    Runnable instagramRunnable = new Runnable() {
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Share", "Instagram", null );
            instagramListener.onClick( null );
        }
    };
    Runnable twitterRunnable = new Runnable() {
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Share", "Twitter", null );
            twitterListener.onClick( null );
        }
    };
    Runnable emailRunnable = new Runnable() {
        public void run() {
            TarotRegistry.eventTracker.trackEvent( "Share", "Email", null );
            emailListener.onClick( null );
        }
    };
    /**
     * Kept as a field so isKeywordsChecked can read it after construction.
     */
    CheckBox keywordsCheck;
    TextView messageView;

    public ShareDialog ( Context context, String title, boolean showKeywords, String keywordsMessage ) {
        super(context, AppResources.StyleIds.CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.dialog_share);
        setCancelable(true);

        TarotAppController.settingsManager.setupDialog(this, context, true);

        View dialogContent = findViewById( AppResources.IdRes.dialog_layout );
        TarotAppController.settingsManager.styleDialogLayout( dialogContent, true, false );

        View innerLayout = findViewById ( AppResources.IdRes.dialog_inner );

        LabelView titleView = ( LabelView ) findViewById ( AppResources.IdRes.dialog_title );
        titleView.setText( title );
        TarotAppController.settingsManager.styleLabel( titleView );

        ImageView divider = ( ImageView ) findViewById ( AppResources.IdRes.divider );
        TarotAppController.settingsManager.styleDivider( divider, true );

        messageView = ( TextView ) findViewById ( AppResources.IdRes.message_text );
        TarotAppController.settingsManager.styleBodyText ( messageView, true );

        keywordsCheck = ( CheckBox ) findViewById ( AppResources.IdRes.show_keywords );
        if ( showKeywords ) {
            keywordsCheck.setText( keywordsMessage );
            Resources res = context.getResources();
            float scale = res.getDisplayMetrics().density;
            // Rounds 10 dp to whole pixels: at density 1.5 this is 10 * 1.5 + 0.5 = 15.5, cast to
            // 15; at density 2.75 it is 28.
            int px = (int)(10 * scale + 0.5f );
            // Only the left padding grows; the other three sides keep their current values.
            keywordsCheck.setPadding( keywordsCheck.getPaddingLeft() + px, keywordsCheck.getPaddingTop(), keywordsCheck.getPaddingRight(), keywordsCheck.getPaddingBottom() );
        } else {
            // GONE removes the box from the layout, but isKeywordsChecked still reads it and
            // returns whatever state the layout gave it.
            keywordsCheck.setVisibility( View.GONE );
        }
        // Styled in both branches, including when hidden.
        TarotAppController.settingsManager.styleBodyText ( keywordsCheck, true );

        Button facebookButton = ( Button ) findViewById ( AppResources.IdRes.facebook_button );
        TarotAppController.settingsManager.styleButton ( facebookButton, true );

        Button twitterButton = ( Button ) findViewById ( AppResources.IdRes.twitter_button );
        TarotAppController.settingsManager.styleButton ( twitterButton, true );

        Button instagramButton = ( Button ) findViewById ( AppResources.IdRes.instagram_button );
        TarotAppController.settingsManager.styleButton ( instagramButton, true );

        Button emailButton = ( Button ) findViewById ( AppResources.IdRes.email_button );
        TarotAppController.settingsManager.styleButton ( emailButton, true );



        // Twitter and Instagram use a plain click listener, while Facebook and email wrap theirs
        // in ButtonPressListener on touch. Twitter is never hidden.
        twitterButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                v.postDelayed( twitterRunnable, 200 );
            }
        });

        // The installed-app checks run once, at construction, so the buttons shown do not change
        // while the dialog is open.
        if ( TarotAppController.isInstagramInstalled( context )) {
            instagramButton.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    v.postDelayed( instagramRunnable, 200 );
                }
            });
        } else {
            instagramButton.setVisibility( View.GONE );
        }

        if ( TarotAppController.isFacebookInstalled( context )) {
            facebookButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
                public void onClick(View v) {
                    v.postDelayed( facebookRunnable, 200 );
                }
            } ));
        } else {
            facebookButton.setVisibility( View.GONE );
        }

        emailButton.setOnTouchListener( new ButtonPressListener ( new View.OnClickListener() {
            public void onClick( View view ) {
                view.postDelayed( emailRunnable, 200 );
            }
        } ));

    }

    public void setFacebookListener( View.OnClickListener listener ) {
        facebookListener = listener;
    }
    public boolean isKeywordsChecked() { return keywordsCheck.isChecked(); }
    public void setTwitterListener( View.OnClickListener listener ) {
        twitterListener = listener;
    }
    public void setInstagramListener( View.OnClickListener listener ) {
        instagramListener = listener;
    }
    public void setEmailListener( View.OnClickListener listener ) {
        emailListener = listener;
    }

}
