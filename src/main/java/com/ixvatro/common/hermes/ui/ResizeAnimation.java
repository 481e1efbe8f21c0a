/*
 * Animates a view's layout size by rewriting the width and height of its layout params on every
 * frame and then asking for a new layout.
 */
package com.ixvatro.common.hermes.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the size of a view from one width and height to another.
 */
public class ResizeAnimation extends Animation {

	private final View view;
	private final int fromWidth;
	private final int fromHeight;
	private final int toWidth;
	private final int toHeight;

	public ResizeAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
		this.view = view;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear interpolation, truncated by the cast: from 100 to 300 at interpolatedTime 0.25
		// gives 100 + 200 * 0.25 = 150.
		view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		// Changed layout params take effect only after a layout pass.
		view.requestLayout();
	}

	/**
	 * Reports that the animation changes the view's bounds.
	 */
	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
