package com.zalverel.tarotcore.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * A 3D turn about the vertical axis, run on the parent of two views. The first view turns away;
 * at half way the second one is shown and turns in. reverse() swaps the two views and the turning
 * direction.
 */
public class FlipAnimation extends Animation {

    private final Camera camera = new Camera();
    private View fromView;
    private View toView;
    private boolean forward = true;
    private float centerX;
    private float centerY;

    public FlipAnimation(View fromView, View toView, int duration) {
        this.fromView = fromView;
        this.toView = toView;
        setDuration(duration);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void reverse() {
        forward = !forward;
        View swap = toView;
        toView = fromView;
        fromView = swap;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = 180f * interpolatedTime;

        // From half way the second view is shown, turned back from edge-on to flat.
        if (interpolatedTime >= 0.5f) {
            degrees -= 180f;
            showToView();
        }

        if (forward)
            degrees = -degrees;

        Matrix matrix = t.getMatrix();
        camera.save();
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    /**
     * A ViewAnimator parent is told which child it shows, so its own showNext and showPrevious
     * stay in step with the flip.
     */
    private void showToView() {
        ViewParent parent = toView.getParent();
        if (parent instanceof ViewAnimator) {
            ViewAnimator animator = (ViewAnimator) parent;
            int index = animator.indexOfChild(toView);
            if (animator.getDisplayedChild() != index)
                animator.setDisplayedChild(index);
        } else {
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
        }
    }

}
