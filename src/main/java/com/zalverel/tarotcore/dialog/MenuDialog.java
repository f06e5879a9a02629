/*
 * Shows a titled list of labelled items and passes the picked item to the caller's listener 200 ms
 * after the tap. setItems stores the caller's listener and registers this dialog as the list's
 * click handler. onClick records the tapped view in clickedView and posts dispatchRunnable, which
 * later calls the listener with that view. setItems must run before any tap, or listener is still
 * null when the runnable fires.
 */
package com.zalverel.tarotcore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.AppResources;
import com.zalverel.tarotcore.view.LabelView;
import com.zalverel.tarotcore.view.LabelledItem;
import com.zalverel.tarotcore.view.MenuList;

import java.util.List;

public class MenuDialog extends Dialog implements View.OnClickListener {

    MenuList menuList;
    View.OnClickListener listener;
    View clickedView;

    LabelView titleView;

    /**
     * clickedView is read when the runnable runs, not when it is posted, so two taps within 200 ms
     * dispatch twice with the second view both times.
     */
    Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onClick( clickedView );
        }
    };

    public MenuDialog(Context context) {
        super(context, AppResources.StyleIds.CustomDialog);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(AppResources.LayoutIds.dialog_menu_list);
        setCancelable(true);

        TarotAppController.settingsManager.setupDialog(this, context, true);

        View contentView = findViewById(AppResources.IdRes.dialog_layout);
        TarotAppController.settingsManager.styleDialogLayout(contentView, true, false);

        titleView = ( LabelView ) findViewById ( AppResources.IdRes.title_view );

        ImageView divider = ( ImageView ) findViewById ( AppResources.IdRes.divider);
        TarotAppController.settingsManager.styleDivider(divider, true);


        menuList = ( MenuList ) findViewById( android.R.id.list );
        menuList.setStyle( (byte) 1 );
    }

    /**
     * A two-string form next to Dialog.setTitle; styleLabel is applied again after each text
     * change.
     */
    public void setTitle ( String title, String subtitle ) {
        titleView.setText( title );
        TarotAppController.settingsManager.styleLabel( titleView );
    }

    public void setItems( List<LabelledItem> items, View.OnClickListener listener ) {
        this.listener = listener;
        menuList.setItems( items, this );
    }

    /**
     * The list calls this for every item tap, because setItems passes this dialog to the list in
     * place of the caller's listener.
     */
    public void onClick ( View v ) {
        clickedView = v;
        v.postDelayed( dispatchRunnable, 200 );
    }
}
