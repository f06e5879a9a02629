/*
 * Combines the shared press animations with a text color change for a single TextView. On down it
 * saves the current text color and darkens it once the press-down animation ends. On cancel or up
 * it restores the saved color after the press-up animation. Only up forwards the click, from
 * inside that animation-end callback.
 */
package com.zalverel.tarotcore.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.view.AnimationEndListener;
import com.zalverel.tarotcore.view.ViewAnimations;

/**
 * The TextColorTouchListener is designed to highlight and handle click events on layouts that just contain text.
 */
public class TextColorTouchListener implements View.OnTouchListener {

    /**
     * The color read at the most recent down event; cancel and up restore this value.
     */
    int restColor;
    TextView pressedText;
    View.OnClickListener clickListener;

    public TextColorTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean onTouch(final View v, MotionEvent event) {
        // Starts as true and is cleared only for actions other than down, cancel and up, so those
        // three consume the event.
        boolean handled = true;

        int action = event.getAction();
        // The cast runs for every event, including ones that go unhandled. Any view that is not a
        // TextView therefore makes this throw ClassCastException.
        pressedText = (TextView)v;

        if (action== MotionEvent.ACTION_DOWN) {
            // Read before the animation starts so that the darkened color in the callback is
            // computed from the unpressed color.
            restColor = pressedText.getCurrentTextColor();
            ViewAnimations.pressDown(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The 0.85 factor matches the darkening used by the text-group listener.
                    int darkColor = ViewUtils.darkenColor(restColor, 0.85f);
                    pressedText.setTextColor(darkColor);
                    pressedText.invalidate();
                }
            });
        } else if (action==MotionEvent.ACTION_CANCEL) {
            ViewAnimations.pressUp(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    pressedText.setTextColor(restColor);
                    pressedText.invalidate();
                }
            });
        } else if (action==MotionEvent.ACTION_UP) {
            ViewAnimations.pressUp(v, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    pressedText.setTextColor(restColor);
                    pressedText.invalidate();
                    if (clickListener != null) {
                        clickListener.onClick(pressedText);
                    }
                }
            });
        } else {
            handled = false;
        }
        return handled;
    }
}
