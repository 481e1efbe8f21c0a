/*
 * Button that keeps its own checked flag, flips it on every click, and draws an on or off bitmap
 * at its left padding edge on top of the normal button drawing.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

public class ToggleButton extends Button {
	private Paint paint;
	private Bitmap indicatorOff;
	private Bitmap indicatorOn;
	private boolean isChecked = false;

	public ToggleButton(Context context) {
		super(context);
		initPaint();
	}

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	protected void initPaint() {
		paint = new Paint();
	}

	public boolean isChecked() {
		return isChecked;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bitmap is centred vertically, so a 20 pixel bitmap in a 48 pixel high button is
		// drawn at y 14; when the button is checked but no on bitmap is set, the off bitmap is
		// drawn if present.
		if (isChecked && indicatorOn != null) {
			canvas.drawBitmap(indicatorOn, getPaddingLeft(),
					((this.getHeight() - indicatorOn.getHeight()) / 2), paint);
		} else if (indicatorOff != null) {
			canvas.drawBitmap(indicatorOff, getPaddingLeft(),
					((this.getHeight() - indicatorOff.getHeight()) / 2), paint);
		}
	}

	@Override
	public boolean performClick() {
		// The flag flips before super.performClick, so click listeners already see the new state.
		this.isChecked = !this.isChecked;
		return super.performClick();
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setStateIndicator(Bitmap indicatorOn, Bitmap indicatorOff) {
		this.indicatorOn = indicatorOn;
		this.indicatorOff = indicatorOff;
	}
}
