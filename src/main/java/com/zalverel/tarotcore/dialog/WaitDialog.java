/*
 * Non-cancellable wait dialog built on the shared dialog_progress layout and styled with fixed
 * colors rather than theme settings. styleView picks padding and corner radius by screen class and
 * sets a RoundedBackground built from Color.BLACK and Color.WHITE. The message uses the title text
 * style and is changed with setMessage; callers have to dismiss the dialog themselves.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.TextStyles;
import com.zalverel.tarotcore.view.drawable.RoundedBackground;

public class WaitDialog extends Dialog {

    TextView messageView;

	public WaitDialog(Context context) {
		super(context, AppResources.StyleIds.CustomDialog );

		requestWindowFeature ( Window.FEATURE_NO_TITLE );
		setContentView ( AppResources.LayoutIds.dialog_progress );
		setCancelable ( false );

        TarotAppController.settingsManager.setupDialog ( this, context, true );

        View dialogLayout = findViewById ( AppResources.IdRes.dialog_layout );
        styleView(dialogLayout);

        messageView = ( TextView ) findViewById ( AppResources.IdRes.message );
        TextStyles.styleTitleText( messageView );

	}

    /**
     * Large screens get 30 dp padding and a 3 dp radius, medium screens 20 dp and 2 dp, and all
     * others 10 dp and 1 dp. Large is tested first, so a screen that matches both large and medium
     * takes the large values.
     */
    public void styleView ( View view ) {

        Resources res = view.getResources();
        // paddingDp stays in dp until it is converted after the branch, while radiusPx is
        // converted inside each branch.
        int paddingDp, radiusPx;

        if ( ViewUtils.isLargeScreen(getContext()) ) {
            paddingDp = 30;
            radiusPx = ViewUtils.dpToPx( res, 3 );
        } else if ( ViewUtils.isMediumScreen(getContext()) ) {
            paddingDp = 20;
            radiusPx = ViewUtils.dpToPx( res, 2 );
        } else {
            paddingDp = 10;
            radiusPx = ViewUtils.dpToPx( res, 1 );
        }


        int paddingPx = ViewUtils.dpToPx ( res, paddingDp );

        // The same pixel padding is applied to all four sides.
        view.setPadding( paddingPx, paddingPx, paddingPx, paddingPx );
        // Replaces any background the layout set.
        view.setBackgroundDrawable ( new RoundedBackground ( Color.BLACK, Color.WHITE, radiusPx ) );

        view.invalidate();
    }

	public void setMessage( String s ) {
		messageView.setText(s);
	}

}
