/*
 * Draws a vertical bar of ten rounded boxes that fill from the bottom up according to a progress
 * fraction between 0 and 1. setProgress clamps the value and requests a redraw, and onDraw derives
 * the number of filled boxes from it.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    private static final int PADDING = 1;
    private static final int NUMBER_OF_BOXES = 10;

    int filledBoxColor = 0xCC55FB55;
    int emptyBoxColor = 0xCC008DFF;

    private float progress;

    public ProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProgressView(final Context context) {
        super(context);
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float height = getHeight();
        final float width = getWidth();

        // The nine 1 px gaps are taken out before dividing, so a 109 px high view gives boxes of
        // 10 px.
        final float boxHeight = (height - PADDING * (NUMBER_OF_BOXES - 1)) / NUMBER_OF_BOXES;
        float nextBoxY = PADDING;
        // Truncates, so 0.35 gives 3 boxes and 0.99 gives 9; only 1.0 fills all ten.
        final int progressBoxes = (int) (progress * NUMBER_OF_BOXES);

        for (int index = 0; index < NUMBER_OF_BOXES; index++) {
            final Paint boxPaint = new Paint();

            // index counts from the top, so the bottom progressBoxes boxes are filled; with 3,
            // these are indices 7 to 9.
            if (NUMBER_OF_BOXES - index > progressBoxes) {
                boxPaint.setColor(emptyBoxColor);
            } else {
                boxPaint.setColor(filledBoxColor);
            }
            final RectF rectF = new RectF(PADDING, nextBoxY, width, nextBoxY + boxHeight);
            canvas.drawRoundRect(rectF, 4, 4, boxPaint);
            nextBoxY += boxHeight + PADDING;
        }
    }

    /**
     * Values below 0 become 0 and values above 1 become 1. postInvalidate allows calling this from
     * a non-UI thread.
     */
    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }
        this.progress = progress > 1.0f ? 1.0f : progress;
        postInvalidate();
    }
}
