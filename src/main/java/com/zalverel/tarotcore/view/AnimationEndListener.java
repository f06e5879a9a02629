package com.zalverel.tarotcore.view;

import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Animation listener whose callbacks do nothing until overridden. A TextView passed to the
 * constructor is kept in target.
 */
public class AnimationEndListener implements Animation.AnimationListener {

	protected TextView target;

	public AnimationEndListener() {
	}

	public AnimationEndListener(TextView target) {
		this.target = target;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
