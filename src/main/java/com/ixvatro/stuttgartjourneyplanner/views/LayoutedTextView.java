/*
 * TextView that calls an optional OnLayoutListener at the end of every onLayout, after the text
 * has been laid out, so the listener reads the final values. Its three constructors pass straight
 * through to TextView, for creation from code or from layout XML.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that reports each layout pass, when its line count is known.
 */
public class LayoutedTextView extends TextView {

	public interface OnLayoutListener {
		void onLayouted(TextView textView);
	}

	private OnLayoutListener onLayoutListener;

	public LayoutedTextView(Context context) {
		super(context);
	}

	public LayoutedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayoutedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
		this.onLayoutListener = onLayoutListener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// One listener at most; setting another replaces it, and null turns the callback off.
		if (onLayoutListener != null) {
			onLayoutListener.onLayouted(this);
		}
	}
}
