/*
 * Holds a bottom button bar with left and right buttons and an optional footer divider, styled
 * through TarotAppController.settingsManager. The children are looked up in onFinishInflate, which
 * must run before setInvisible, since that method uses both buttons without null checks.
 * setInvisible and setOverlay switch the bar between hidden, normal and overlay styling.
 */
package com.zalverel.tarotcore.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalverel.tarotcore.AppResources.IdRes;
import com.zalverel.tarotcore.TarotAppController;
import com.zalverel.tarotcore.ThemeStyler;

public class ButtonBarView extends RelativeLayout {

    View leftButton;
    View rightButton;

    ImageView footerDivider;

    int tintColor = ThemeStyler.alphaMedium;
    boolean overlay = false;
    public boolean useLightDivider = false;

    CardViewController controller;

    public ButtonBarView(Context context) {
        this(context, null);
    }

    public ButtonBarView(Context context, AttributeSet attribute) {
        super(context, attribute);

        // overlay is false here, so the bar starts with the normal background.
        TarotAppController.settingsManager.styleBackground(this, overlay);
    }

    /**
     * useLightDivider is read only when the divider is styled, so changing it afterwards does not
     * restyle the divider at once.
     */
    @Override
    public void onFinishInflate(){
        leftButton = findViewById(IdRes.button_bar_left);
        rightButton = findViewById(IdRes.button_bar_right);
        footerDivider = (ImageView) findViewById(IdRes.footerDivider);

        if (footerDivider != null) {
            if (useLightDivider)
                TarotAppController.settingsManager.styleCheckedDivider(footerDivider);
            else
                TarotAppController.settingsManager.styleDivider(footerDivider);
        }
    }

    public void setController(CardViewController c) {
        controller = c;
    }

    /**
     * Hiding makes the children INVISIBLE, so they keep their space, and removes the background;
     * showing restyles the background for the current overlay mode.
     */
    public void setInvisible(boolean b) {

        if (b) {
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
            if (footerDivider != null)
                footerDivider.setVisibility(View.INVISIBLE);
            setBackgroundDrawable(null);
        } else {
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);
            if (footerDivider != null)
                footerDivider.setVisibility(View.VISIBLE);
            TarotAppController.settingsManager.styleBackground(this, overlay);
        }
    }

    /**
     * In overlay mode the divider is painted plain black; leaving overlay restores the checked or
     * normal divider style, chosen by useLightDivider.
     */
    public void setOverlay(boolean b) {

        if (overlay != b) {
            overlay = b;
            if (footerDivider != null) {
                if (overlay)
                    footerDivider.setBackgroundColor(Color.BLACK);
                else if (useLightDivider)
                    TarotAppController.settingsManager.styleCheckedDivider(footerDivider);
                else
                    TarotAppController.settingsManager.styleDivider(footerDivider);
            }
            TarotAppController.settingsManager.styleBackground(this, overlay);
        }
    }
}
