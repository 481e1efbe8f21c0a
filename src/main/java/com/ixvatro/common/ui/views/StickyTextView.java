package com.ixvatro.common.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * subclass which implements sticky text handling.
 * Calling setText(text,true) keeps the text for stickyDuration; texts set
 * in the meantime are remembered and the last one is shown when the
 * sticky period ends.
 */
public class StickyTextView extends TextView {

	/**
	 * The default sticky period is 50000 ms, which is 50 seconds.
	 */
	long stickyDuration = 50000;
	boolean inStickyMode = false;
	private CharSequence lastText;
	Handler handler = new Handler();

	/**
	 * Runs when the sticky period ends. It shows the last remembered text through the plain
	 * setText, which bypasses sticky handling.
	 */
	Runnable stickyRunnable = new Runnable() {
		public void run() {
			setText(lastText);
			inStickyMode = false;
		}
	};

	public StickyTextView(Context context) {
		super(context);
	}

	public StickyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public long getStickyDuration() {
		return stickyDuration;
	}

	public void setStickyDuration(long stickyDuration) {
		this.stickyDuration = stickyDuration;
	}

	/*
	 * set the text, if markAsSticky is true the text is sticky and won't be
	 * overwritten for stickyDuration
	 */
	public void setText(CharSequence text, boolean markAsSticky) {
		// While sticky, new texts are only remembered, and the most recent one wins.
		if (inStickyMode) {
			lastText = text;
		} else {
			lastText = text;
			setText(text);
		}
		// Each sticky call restarts the full timer. A sticky text set during an active period is
		// only remembered, so it appears after a whole new period.
		if (markAsSticky) {
			inStickyMode = true;
			handler.removeCallbacks(stickyRunnable);
			handler.postDelayed(stickyRunnable, stickyDuration);
		}
	}

	/*
	 * set the text, if markAsSticky is true the text is sticky and won't be
	 * overwritten for stickyDuration
	 */
	public void setText(int resid, boolean markAsSticky) {
		setText(getContext().getString(resid), markAsSticky);
	}

}
