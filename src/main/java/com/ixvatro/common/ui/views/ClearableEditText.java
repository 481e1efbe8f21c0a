/*
 * An EditText that shows a clear icon at its right edge while it is focused and non-empty, and
 * empties its text on a touch-down near that edge.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class ClearableEditText extends EditText {
	private final Bitmap clearImage;

	public ClearableEditText(Context context) {
		super(context);
		clearImage = ImageHelper.getBitmap(context, "textbox_clear");
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearImage = ImageHelper.getBitmap(context, "textbox_clear");
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearImage = ImageHelper.getBitmap(context, "textbox_clear");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The compound drawable is chosen again on every draw, so the icon appears and disappears
		// as focus and content change.
		if (this.hasFocus() && this.getText().length() > 0) {
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.textbox_clear, 0);
		}
		else {
			this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The hit zone starts at the bitmap width plus 20 px from the right edge: with width
			// 400 and a 48 px image, touches with x > 332 clear the text. The event still goes to
			// super, so focus and cursor handling continue.
			if (event.getX() > this.getWidth() - clearImage.getWidth() - 20) {
				this.setText("");
			}
		}

		return super.onTouchEvent(event);
	}

}
