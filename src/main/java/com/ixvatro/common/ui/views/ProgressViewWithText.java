/*
 * Shows a small indeterminate spinner followed by a message on one horizontal row, with the
 * message taking the width the spinner leaves. The text can be set directly or from a string
 * resource, and hide fades the whole row out before removing it from layout.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;

public class ProgressViewWithText extends LinearLayout {

	/**
	 * Created in init, which both constructors call, so the setText methods can rely on it being
	 * non-null.
	 */
	TextView progressText = null;

	public ProgressViewWithText(Context context) {
		super(context);
		init();
	}

	public ProgressViewWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Fades alpha from 1 to 0 over 300 ms and only then sets GONE, so the view keeps its space
	 * until the fade ends; nothing here makes it visible again.
	 */
	public void hide() {
		AlphaAnimation antiAlphaAnimation = new AlphaAnimation(1f, 0f);

		antiAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.GONE);
			}
		});
		antiAlphaAnimation.setDuration(300);
		this.startAnimation(antiAlphaAnimation);
	}

	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Padding and margin values here are raw pixels.
		setPadding(5, 5, 5, 5);

		final ProgressBar progress = new ProgressBar(getContext(), null,
				android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);

		LinearLayout.LayoutParams fixedParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fixedParams.setMargins(0, 0, 5, 0);
		progress.setLayoutParams(fixedParams);
		addView(progress);

		// Weight 1 gives the text all the space left after the spinner and its 5 pixel right
		// margin.
		LinearLayout.LayoutParams residualParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
		progressText = new TextView(getContext());
		progressText
				.setLayoutParams(residualParams);
		progressText
				.setTextColor(getContext().getResources().getColor(
						R.color.efa_view_primary_text_color));
		addView(progressText);

		// Debug colouring marks the spinner, text and container areas so their bounds can be
		// checked on screen.
		if (UIHelper.UI_DEBUGGING_ENABLED) {
			progress.setBackgroundColor(Color.YELLOW);
			progressText.setBackgroundColor(Color.RED);
			this.setBackgroundColor(Color.BLUE);
		}
	}

	public void setText(CharSequence text) {
		progressText.setText(text);
	}

	public void setText(int resid) {
		progressText.setText(resid);
	}

}
