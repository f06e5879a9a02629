/*
 * Plays the shared press-down and press-up animations on any view without changing its pressed
 * state or colors. A release posts the click to the view's message queue once the press-up
 * animation ends, so the click handler runs on a later pass of the UI thread rather than inside
 * the animation callback. Cancel only animates the view back up.
 */
package com.zalverel.tarotcore.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.ViewAnimations;

/**
 * The ViewTouchListener is designed to faithfully reproduce the pressed down animation of a normal button.
 * The pressed state and style is controlled externally.
 */
public class ViewTouchListener implements View.OnTouchListener {

    View.OnClickListener clickListener;
    /**
     * Set on cancel and up, and read later by the posted runnable, so the click reports the view
     * from the latest of those events.
     */
    View pressedView;

    public ViewTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Down, cancel and up return true; any other action returns false.
     */
    public boolean onTouch(final View v, MotionEvent event) {
        boolean handled = true;
        int action = event.getAction();

        if (action== MotionEvent.ACTION_DOWN) {
            ViewAnimations.pressDown(v);
        } else if (action==MotionEvent.ACTION_CANCEL) {
            pressedView = v;
            ViewAnimations.pressUp(v);
        } else if (action==MotionEvent.ACTION_UP) {
            pressedView = v;
            ViewAnimations.pressUp(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posting moves the click out of the animation-end callback and into a later
                    // message on the view's queue.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (clickListener!=null) {
                                clickListener.onClick(pressedView);
                            }
                        }
                    });
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }
}
