/*
 * Static helpers that build and start view animations. There are bounce-ins that fade in, scale
 * down from 110% and slide into place with an overshoot; fades that also set the view's visibility
 * at the end; a 95% press scale; height animations that open or close a view; and a move and zoom
 * of a view toward a screen position. SelectorStripView uses createBounceInFromRight as the layout
 * animation for its buttons. The fade helpers attach their animation with setAnimation, so it
 * starts on the view's next drawn frame rather than at once.
 */
package com.zalverel.tarotcore.view;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.zalverel.tarotcore.TarotAppController;

public class ViewAnimations {
    /**
     * The view starts 15% of its own width to the right and 15% of its height above its place, at
     * 110% size and transparent. Over 400 ms it settles into place, and the shared overshoot
     * interpolator (tension 3) carries it a little past its place before it comes back.
     */
    public static Animation createBounceInFromRight() {
        AnimationSet movingSize = new AnimationSet(true);

        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(400);
        movingSize.addAnimation(fadeInAnimation);

        Animation scale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(400);
        movingSize.addAnimation(scale);

        Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, .15f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -.15f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(400);
        movingSize.addAnimation(translate);

        OvershootInterpolator interpolator = new OvershootInterpolator(3.0f);
        movingSize.setInterpolator(interpolator);
        return movingSize;
    }

    /**
     * The mirror of createBounceInFromRight: the view starts to the left and below. The fade lasts
     * 500 ms while the scale and slide last 400 ms.
     */
    public static Animation createBounceInFromLeft() {
        AnimationSet movingSize = new AnimationSet(true);

        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(500);
        movingSize.addAnimation(fadeInAnimation);

        Animation scale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(400);
        movingSize.addAnimation(scale);

        Animation translate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -.15f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, .15f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(400);
        movingSize.addAnimation(translate);

        OvershootInterpolator interpolator = new OvershootInterpolator(3.0f);
        movingSize.setInterpolator(interpolator);
        return movingSize;
    }

    public static void fadeIn(final View v, int duration) {
        v.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(duration);
        // setAnimation does not start the animation; it runs from the first frame drawn after this
        // call.
        v.setAnimation(fadeInAnimation);
        fadeInAnimation.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The alpha and visibility are set after the animation is attached, so the view is opaque and
     * visible once the fade ends.
     */
    public static void fadeInAccelerated(final View v, int duration) {
        Animation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(duration);
        fadeInAnimation.setInterpolator(new AccelerateInterpolator());
        v.setAnimation(fadeInAnimation);
        v.setAlpha(1.0f);
        v.setVisibility(View.VISIBLE);
    }

    public static void fadeOut(final View v, int duration, final boolean gone) {
        // The view is made visible first so the fade is drawn. With no fill-after, a view left
        // visible returns to full opacity when the fade ends unless gone is true, in which case it
        // is made INVISIBLE.
        v.setVisibility(View.VISIBLE);
        Animation fadeInAnimation = new AlphaAnimation(1, 0);
        fadeInAnimation.setDuration(duration);
        v.setAnimation(fadeInAnimation);
        fadeInAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (gone)
                    v.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The view stays fully visible for delay ms, fades over duration ms and is then INVISIBLE. For
     * example, a delay of 2000 and a duration of 300 hide it about 2.3 s after its next frame.
     */
    public static void fadeOutAfterDelay(final View v, int duration, int delay) {
        v.setVisibility(View.VISIBLE);
        Animation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(duration);
        fadeOutAnimation.setStartOffset(delay);
        v.setAnimation(fadeOutAnimation);
        fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void fadeOutAndHide(final View v, int duration) {
        v.setVisibility(View.VISIBLE);
        Animation hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(duration);
        v.setAnimation(hideAnimation);
        hideAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void pressDown(final View v) {
        ViewAnimations.pressDown(v, null);
    }

    /**
     * Shrinks the view to 95% around its center over 50 ms. Fill-after keeps it shrunk until
     * pressUp or another animation replaces this one.
     */
    public static void pressDown(final View v, AnimationListener listener) {
        Animation pressDownAnimation = new ScaleAnimation(1.0f, .95f, 1.0f, .95f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        pressDownAnimation.setInterpolator(new AccelerateInterpolator());
        pressDownAnimation.setDuration(50);
        pressDownAnimation.setFillAfter(true);

        if (listener != null)
            pressDownAnimation.setAnimationListener(listener);

        v.startAnimation(pressDownAnimation);
    }

    public static void pressUp(final View v) {
        pressUp(v, null);
    }

    /**
     * The reverse of pressDown, from 95% back to full size, meant to follow it.
     */
    public static void pressUp(final View v, AnimationListener listener) {
        Animation pressUpAnimation = new ScaleAnimation(.95f, 1.0f, .95f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        pressUpAnimation.setInterpolator(new AccelerateInterpolator());
        pressUpAnimation.setDuration(50);
        pressUpAnimation.setFillAfter(true);

        if (listener != null)
            pressUpAnimation.setAnimationListener(listener);

        v.startAnimation(pressUpAnimation);
    }

    /**
     * The given duration, set on the whole set, replaces the children's own 400 and 500 ms
     * durations.
     */
    public static void playBounceIn(final View v, int duration) {
        Animation enterAnimation = ViewAnimations.createBounceInFromLeft();
        enterAnimation.setDuration(duration);
        v.startAnimation(enterAnimation);
    }

    /**
     * The height is read from a measure pass. The height param is then set to 0 before the view is
     * made visible, so it doesn't flash at full size, and it grows each frame to the measured
     * height.
     */
    public static void expand(final View v, AnimationListener listener) {
        v.measure(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT rather than the fixed number,
                // so later changes to the content still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setAnimationListener(listener);

        // 1.5 ms per dp of height
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density * 1.5));
        a.setInterpolator(new AccelerateInterpolator());
        v.startAnimation(a);
    }

    /**
     * Shrinks from the last measured height to nothing, then hides the view with GONE. The height
     * param is left at its last in-between value, and expand resets it to 0 anyway.
     */
    public static void collapse(final View v, AnimationListener listener) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view is set to GONE rather than given a height of 0.
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setAnimationListener(listener);

        // 1.5 ms per dp of height
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density * 1.5));
        a.setInterpolator(new DecelerateInterpolator());
        v.startAnimation(a);
    }

    public static void flyToCenter(Activity activity, View view, View footerView)
    {
        // Animate card to center of screen
        AnimationSet set = new AnimationSet(true);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int footerHeight = footerView.getMeasuredHeight();
        // The footer's measured height is taken off the screen height. For example, a 1920 px
        // screen with a 200 px footer gives 1720.
        int height = displaymetrics.heightPixels - footerHeight;
        int width = displaymetrics.widthPixels;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // On a 1080 px wide screen a 200 px wide view gets toX = 540 - 100 = 440. For a 300 px
        // tall view, with the numbers above, toY = 960 - 150 - 1720 = -910.
        int toXLocation = (width / 2) - view.getMeasuredWidth() / 2;
        int toYLocation = (displaymetrics.heightPixels / 2) - view.getMeasuredHeight() / 2 - height;

        // The offsets are the targets minus the view's current screen position, since the
        // translation is relative to where the view is drawn. A view at x 100 therefore moves 340
        // px right.
        Animation animation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, toXLocation - location[0],
                TranslateAnimation.ABSOLUTE, 0.0f,
                TranslateAnimation.ABSOLUTE, toYLocation - location[1]);
        animation.setDuration(800);
        animation.setFillAfter(true);
        set.addAnimation(animation);


        // Expand the view
        if (TarotAppController.settingsManager.isExtraLarge()) {
            animation = new ScaleAnimation(1.0f, 1.75f, 1.0f, 1.75f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            set.addAnimation(animation);

        } else {
            animation = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            set.addAnimation(animation);
        }

        view.startAnimation(set);
    }
}
