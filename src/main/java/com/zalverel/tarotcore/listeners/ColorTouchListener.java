/*
 * Shows a press by swapping a view's background between two fixed colors: the pressed color on
 * down, and the rest color on cancel or up. A click is forwarded only on release.
 */
package com.zalverel.tarotcore.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * The ColorTouchListener is designed to mimic the basic settings of a button without graphical assets.
 */
public class ColorTouchListener implements View.OnTouchListener {

    int restColor = 0;
    int pressedColor = 0;
    View.OnClickListener clickListener;

    public ColorTouchListener(int restColor, int pressedColor, View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.restColor = restColor;
        this.pressedColor = pressedColor;
    }

    /**
     * No animation is involved, so on up the click runs at once within the touch event, right
     * after the rest color is set. Down, cancel and up return true; other actions return false and
     * leave the background unchanged.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();

        if (action== MotionEvent.ACTION_DOWN) {
            v.setBackgroundColor(pressedColor);
            handled = true;
        } else if (action==MotionEvent.ACTION_CANCEL) {
            v.setBackgroundColor(restColor);
            handled = true;
        } else if (action==MotionEvent.ACTION_UP) {
            v.setBackgroundColor(restColor);
            if (clickListener!=null) {
                clickListener.onClick(v);
            }
            handled = true;
        }
        return handled;
    }
}
