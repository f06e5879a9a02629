/*
 * Animates a group of text and image views as if they were one button. Every view the listener is
 * registered on triggers the same sequence on all non-null members of the group. On down, each
 * member shrinks to 95% around its centre, and when that animation ends each text takes a darkened
 * copy of the color it had when pressed. On cancel or up, the members grow back and their saved
 * colors are restored, and up then reports a click. The constructors chain into one another, and
 * each registers the listener on the views it adds.
 */
package com.zalverel.tarotcore.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalverel.tarot.util.ViewUtils;
import com.zalverel.tarotcore.view.AnimationEndListener;

/**
 * Listener for text and text combined with icons.
 * Handles text color change and view 'click' animation.
 */
public class TextAnimTouchListener implements View.OnTouchListener {

    /**
     * Every handled action reads this view without a null check. A listener built with the
     * click-only constructor therefore needs it set before it receives touches.
     */
    TextView primaryText;
    TextView secondaryText;
    TextView tertiaryText;
    ImageView leadingImage;
    ImageView secondaryImageA;
    ImageView secondaryImageB;
    View.OnClickListener clickListener;
    /**
     * When false, onTouch ignores every event and returns false, so the touch is left to other
     * handlers. Animations already started still complete.
     */
    boolean enabled = true;

    /**
     * Text colors saved at press-down and restored on cancel or up; each is 0 until the first down
     * event.
     */
    int primaryColor = 0;
    int secondaryColor = 0;
    int tertiaryColor = 0;

    /**
     * Chains to the click-only constructor, then registers this listener on the primary text so
     * that touching it drives the whole group.
     */
    public TextAnimTouchListener(TextView primaryText,View.OnClickListener clickListener) {
        this(clickListener);
        this.primaryText = primaryText;
        if (this.primaryText!=null) {
            this.primaryText.setOnTouchListener(this);
        }
    }

    /**
     * Chains through the leading-image constructor and then the primary-text one. The image,
     * primary text and secondary text all end up registered on this single listener.
     */
    public TextAnimTouchListener(ImageView leadingImageView, TextView primaryText, TextView secondaryText, View.OnClickListener clickListener) {
        this(leadingImageView, primaryText, clickListener);
        this.secondaryText = secondaryText;
        if (this.secondaryText!=null) {
            this.secondaryText.setOnTouchListener(this);
        }
    }

    /**
     * Runs the primary-text setup first, then also makes the leading image a touch target for the
     * same group.
     */
    public TextAnimTouchListener(ImageView leadingImageView, TextView primaryText, View.OnClickListener clickListener) {
        this(primaryText, clickListener);
        this.leadingImage = leadingImageView;
        if (this.leadingImage!=null) {
            this.leadingImage.setOnTouchListener(this);
        }
    }

    /**
     * Registers on no view itself, so the caller must attach the listener and set the primary
     * text.
     */
    public TextAnimTouchListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        if (enabled) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                // Scales from 100% to 95% on both axes around the view's centre, with pivots at
                // 0.5 of the view's own size. fillAfter keeps the shrunken size after the 50 ms
                // run until a later animation replaces it.
                Animation textAnimation = new ScaleAnimation(1, 0.95f, 1, 0.95f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                textAnimation.setInterpolator(new AccelerateInterpolator());
                textAnimation.setDuration(50);
                textAnimation.setFillAfter(true);
                // The darkening waits until the shrink has finished. Each text's saved color is
                // passed to ViewUtils.darkenColor with a factor of 0.85.
                textAnimation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        int darkTextColor = ViewUtils.darkenColor(primaryColor, 0.85f);
                        primaryText.setTextColor(darkTextColor);
                        if (secondaryText != null) {
                            int darkSecondaryTextColor = ViewUtils.darkenColor(secondaryColor, 0.85f);
                            secondaryText.setTextColor(darkSecondaryTextColor);
                        }
                        if (tertiaryText != null) {
                            int darkTertiaryTextColor = ViewUtils.darkenColor(tertiaryColor, 0.85f);
                            tertiaryText.setTextColor(darkTertiaryTextColor);
                        }
                    }
                });
                // Each color is read before the animation starts. This way the saved value is the
                // unpressed color that cancel and up later restore, not an already darkened one.
                primaryColor = primaryText.getCurrentTextColor();
                primaryText.startAnimation(textAnimation);
                if (secondaryText != null) {
                    secondaryColor = secondaryText.getCurrentTextColor();
                    secondaryText.startAnimation(textAnimation);
                }
                if (tertiaryText != null) {
                    tertiaryColor = tertiaryText.getCurrentTextColor();
                    tertiaryText.startAnimation(textAnimation);
                }
                if (leadingImage != null) {
                    leadingImage.startAnimation(textAnimation);
                }
                if (secondaryImageA != null) {
                    secondaryImageA.startAnimation(textAnimation);
                }
                if (secondaryImageB != null) {
                    secondaryImageB.startAnimation(textAnimation);
                }
                handled = true;
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // Reverses the press from 95% back to 100%, using the same pivot, interpolator and
                // 50 ms duration.
                Animation textAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                textAnimation.setInterpolator(new AccelerateInterpolator());
                textAnimation.setDuration(50);
                textAnimation.setFillAfter(true);
                textAnimation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Puts back the colors saved at press-down without reporting a click.
                        primaryText.setTextColor(primaryColor);
                        if (secondaryText != null) {
                            secondaryText.setTextColor(secondaryColor);
                        }
                        if (tertiaryText != null) {
                            tertiaryText.setTextColor(tertiaryColor);
                        }
                    }
                });
                primaryText.startAnimation(textAnimation);
                if (secondaryText != null) {
                    secondaryText.startAnimation(textAnimation);
                }
                if (tertiaryText != null) {
                    tertiaryText.startAnimation(textAnimation);
                }
                if (leadingImage != null) {
                    leadingImage.startAnimation(textAnimation);
                }
                if (secondaryImageA != null) {
                    secondaryImageA.startAnimation(textAnimation);
                }
                if (secondaryImageB != null) {
                    secondaryImageB.startAnimation(textAnimation);
                }
                handled = true;
            } else if (action == MotionEvent.ACTION_UP) {
                // Same grow-back as cancel. In addition, its end callback invalidates each text
                // and then reports the click.
                Animation textAnimation = new ScaleAnimation(0.95f, 1f, 0.95f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                textAnimation.setInterpolator(new AccelerateInterpolator());
                textAnimation.setDuration(50);
                textAnimation.setFillAfter(true);
                textAnimation.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        primaryText.setTextColor(primaryColor);
                        primaryText.invalidate();
                        if (secondaryText != null) {
                            secondaryText.setTextColor(secondaryColor);
                            secondaryText.invalidate();
                        }
                        if (tertiaryText != null) {
                            tertiaryText.setTextColor(tertiaryColor);
                            tertiaryText.invalidate();
                        }
                        // The click arrives only after the grow-back ends, and it always names
                        // primaryText as the source view, whichever member was actually touched.
                        if (clickListener != null) {
                            clickListener.onClick(primaryText);
                        }
                    }
                });
                primaryText.startAnimation(textAnimation);
                if (secondaryText != null) {
                    secondaryText.startAnimation(textAnimation);
                }
                if (tertiaryText != null) {
                    tertiaryText.startAnimation(textAnimation);
                }
                if (leadingImage != null) {
                    leadingImage.startAnimation(textAnimation);
                }
                if (secondaryImageA != null) {
                    secondaryImageA.startAnimation(textAnimation);
                }
                if (secondaryImageB != null) {
                    secondaryImageB.startAnimation(textAnimation);
                }
                handled = true;
            }
        }
        return handled;
    }
}
