/*
 * Non-cancellable dialog showing one line of status text, styled through the shared settings
 * manager. Callers change the text with setMessage and have to dismiss it themselves, because back
 * press cannot close it.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;

/**
 * Uses the same dialog_progress layout as WaitDialog but styles it through settingsManager instead
 * of fixed colors.
 */
public class ProgressDialog extends Dialog {

    TextView messageView;

	public ProgressDialog ( Context context ) {
		super ( context, AppResources.StyleIds.CustomDialog );

        requestWindowFeature ( Window.FEATURE_NO_TITLE );
        setContentView ( AppResources.LayoutIds.dialog_progress );
        setCancelable ( false );


        TarotAppController.settingsManager.setupDialog ( this, context, true );

        View dialogLayout = findViewById ( AppResources.IdRes.dialog_layout );
        TarotAppController.settingsManager.styleDialogLayout ( dialogLayout );

        messageView = ( TextView ) findViewById ( AppResources.IdRes.message );
        TarotAppController.settingsManager.styleBodyText( messageView, true );
	}

	public void setMessage ( String s ) {
		messageView.setText ( s );
	}

}
