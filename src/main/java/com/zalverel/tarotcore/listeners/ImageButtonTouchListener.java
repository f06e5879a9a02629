/*
 * Works the same way as the Button variant, but for an ImageButton. Down plays the press-down
 * animation and marks the button pressed. Cancel and up animate it back and clear the pressed
 * state when the animation ends. Up also reports the click from that end callback, so the click
 * arrives only after the button has visually returned to rest.
 */
package com.zalverel.tarotcore.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.ViewAnimations;

/**
 * The ImageButtonTouchListener is designed to mimic the touch animation of a basic button.
 */
public class ImageButtonTouchListener implements View.OnTouchListener {

    View.OnClickListener clickListener;
    /**
     * Overwritten on each handled event and read later by the animation-end callbacks, so it
     * refers to the most recently touched image button.
     */
    ImageButton pressedButton;

    public ImageButtonTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Each handled action casts the view to ImageButton, so the listener must only be set on
     * ImageButtons. Actions other than down, cancel and up return false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();

        if (action== MotionEvent.ACTION_DOWN) {
            ViewAnimations.pressDown(v);
            pressedButton = (ImageButton) v;
            pressedButton.setPressed(true);
            pressedButton.invalidate();
            handled = true;
        } else if (action==MotionEvent.ACTION_CANCEL) {
            pressedButton = (ImageButton) v;
            ViewAnimations.pressUp(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    pressedButton.setPressed(false);
                    pressedButton.invalidate();
                }
            });
            handled = true;
        } else if (action==MotionEvent.ACTION_UP) {
            pressedButton = (ImageButton) v;
            ViewAnimations.pressUp(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    pressedButton.setPressed(false);
                    pressedButton.invalidate();
                    if (clickListener!=null) {
                        clickListener.onClick(pressedButton);
                    }
                }
            });
            handled = true;
        }
        return handled;
    }
}
