/*
 * Draws a line badge: a colored background (plain rectangle, two-color diagonal split, or rounded
 * rectangle) with the line name centered over it. setIconInformation must run before the view
 * draws, because onDraw reads the information and the paints that method builds. That method also
 * derives the minimum width and the text width and then requests layout. onMeasure then sizes the
 * view from those values and the parent's constraints.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.util.ui.UIHelper;

public class CustomLineIconView extends View {

	/**
	 * Pixels added once to the measured text width, not per side.
	 */
	private final int padding = 23;
	private int minWidht = 100;
	private int calculatedWidth = 0;
	private CustomLineIconInformation iconInformation;
	private Paint firstBackgroundPaint;
	private Paint secondBackgroundPaint;
	private Paint textPaint;

	public CustomLineIconView(Context context) {
		super(context);
	}

	public CustomLineIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomLineIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setIconInformation(CustomLineIconInformation iconInformation) {
		// Without hardware acceleration the view is drawn into a hardware layer.
		if (!this.isHardwareAccelerated()) {
			this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		this.iconInformation = iconInformation;

		//setup background paint
		firstBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
		// one without a leading '#'.
		firstBackgroundPaint.setColor(Color.parseColor(this.iconInformation.firstBackgroundColorString));
		firstBackgroundPaint.setStyle(Paint.Style.FILL);

		// The second paint exists only when a second color is configured, and
		// drawRectangleBackground uses it only in that case.
		if (this.iconInformation.secondBackgroundColorString != null) {
			secondBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			secondBackgroundPaint.setColor(Color.parseColor(this.iconInformation.secondBackgroundColorString));
			secondBackgroundPaint.setStyle(Paint.Style.FILL);
		}

		//setup text paint
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.parseColor(this.iconInformation.textColorString));
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// textSize is in sp and is converted to pixels for the current display.
		textPaint.setTextSize(UIHelper.convertSpToPixel(this.iconInformation.textSize, getContext()));

		this.minWidht = UIHelper.convertDpToPixelAsInt(40, getContext());

		// A name measuring 30 px gives a calculated width of 53.
		calculatedWidth = (int) textPaint.measureText(this.iconInformation.lineName) + padding;

		this.requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Preferred width is the larger of text width and 40dp: 53 against 80 at density 2 gives
		// 80. AT_MOST 60 then caps it at 60, and EXACTLY takes the parent's size outright. Height
		// defaults to 25dp under the same rules.
		int w = Math.max(calculatedWidth, minWidht);
		int h = UIHelper.convertDpToPixelAsInt(25, getContext()); // default is 25
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			w = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
			w = Math.min(w, widthSize);
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			h = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
			h = Math.min(h, heightSize);
		}

		this.setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Any other shape draws no background, only the text.
		if (this.iconInformation.shape == CustomLineIconInformation.IconShape.RECTANGLE) {
			drawRectangleBackground(canvas);
		}
		else if (this.iconInformation.shape == CustomLineIconInformation.IconShape.ROUNDED_RECTANGLE) {
			drawRoundedRectangleBackground(canvas);
		}

		drawText(canvas);
	}

	private void drawText(Canvas canvas) {
		int x = canvas.getWidth() / 2;
		// Ascent is negative and descent positive, so subtracting half their sum centers the
		// glyphs vertically: height 50, ascent -20, descent 5 gives 25 + 7.5, truncated to 32.
		int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2));

		canvas.drawText(iconInformation.lineName, x, y, textPaint);
	}

	private void drawRoundedRectangleBackground(Canvas canvas) {
		RectF rect = new RectF(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
		// Both corner radii are 5dp.
		canvas.drawRoundRect(rect, UIHelper.convertDpToPixelAsInt(5, getContext()), UIHelper.convertDpToPixelAsInt(5, getContext()), firstBackgroundPaint);
	}

	private void drawRectangleBackground(Canvas canvas) {
		if (this.iconInformation.secondBackgroundColorString == null) {
			canvas.drawRect(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight(), firstBackgroundPaint);
		}
		else {
			// two triangles split along the diagonal, one per background color
			Path firstPath = new Path();
			firstPath.setFillType(Path.FillType.EVEN_ODD);
			// The first triangle covers top-left, top-right and bottom-left. The second covers
			// bottom-right, bottom-left and top-right, so they share the diagonal from top-right
			// to bottom-left.
			firstPath.moveTo(0, 0);
			firstPath.lineTo(this.getMeasuredWidth(), 0);
			firstPath.lineTo(0, this.getMeasuredHeight());
			firstPath.lineTo(0, 0);
			firstPath.close();
			canvas.drawPath(firstPath, firstBackgroundPaint);

			Path secondPath = new Path();
			secondPath.setFillType(Path.FillType.EVEN_ODD);
			secondPath.moveTo(this.getMeasuredWidth(), this.getMeasuredHeight());
			secondPath.lineTo(0, this.getMeasuredHeight());
			secondPath.lineTo(this.getMeasuredWidth(), 0);
			secondPath.lineTo(this.getMeasuredWidth(), this.getMeasuredHeight());
			secondPath.close();
			canvas.drawPath(secondPath, secondBackgroundPaint);
		}
	}
}
