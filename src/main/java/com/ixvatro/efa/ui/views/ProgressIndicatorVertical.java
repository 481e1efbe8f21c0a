/*
 * Draws one node of a vertical progress track: a light gray lead-in line from the top to the node,
 * a lead-out line from the node to the bottom and a circle at the node. When a fill percentage is
 * set, the same shapes are drawn again in the passed color, with the lead-out overlay only as long
 * as that percentage of the remaining height. A position bitmap, turned upside down, is drawn on
 * the node when isNearUser is set. The flag setters only store values; setPercentageFilled alone
 * schedules a redraw.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ImageHelper;

public class ProgressIndicatorVertical extends View {


    /**
     * Any negative value means no passed-color overlay; 0 to 100 is the share of the lead-out line
     * drawn in the passed color.
     */
    private int percentageFilled = -1;
    private boolean isMajorEvent = true;
    private boolean isNearUser = false;
    private boolean drawLeadIn = false;
    private boolean drawLeadOut = false;

    private Paint indicatorBackPaint;
    private Paint indicatorPaint;

    public ProgressIndicatorVertical(Context context) {
        super(context);
        init();
    }

    public ProgressIndicatorVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void draw(Canvas canvas) {

        // The node centre sits at a fixed 13 px right of the left padding and 32 px below the top
        // padding; the lead lines run through this point.
        int x = this.getPaddingLeft() + 13;
        int y = this.getPaddingTop() + 32;
        int h = this.getHeight();

        // Reset each frame so the background shapes are always light gray.
        this.indicatorBackPaint.setColor(Color.LTGRAY);

        if (drawLeadIn) {
            canvas.drawLine(x, 0, x, y, indicatorBackPaint);
        }

        if (drawLeadOut) {
            canvas.drawLine(x, y, x, h, indicatorBackPaint);
        }

        // Major events get a radius 13 circle, others radius 9.
        if (isMajorEvent) {
            canvas.drawCircle(x, y, 13, indicatorBackPaint);
        }
        else {
            canvas.drawCircle(x, y, 9, indicatorBackPaint);
        }

        if (percentageFilled >= 0) {

            int currentLineColor = this.getResources().getColor(R.color.progress_indicator_passed_color);

            indicatorPaint.setColor(currentLineColor);

            if (drawLeadIn) {
                canvas.drawLine(x, 0, x, y, indicatorPaint);
            }

            if (drawLeadOut) {
                // Dividing by 100D keeps the fraction: with h = 132, y = 32 and 50 percent, (100 /
                // 100.0) * 50 = 50, so the line runs from 32 to 82; with h - y = 50 it would be 25
                // px.
                int height = (int) (((h - y) / 100D) * percentageFilled);
                canvas.drawLine(x, y, x, y+height, indicatorPaint);
            }

            if (isMajorEvent) {
                canvas.drawCircle(x, y, 13, indicatorPaint);
            }
            else {
                canvas.drawCircle(x, y, 9, indicatorPaint);
            }

        }

        if (isNearUser) {

            // The bitmap is fetched on every draw pass.
            Bitmap bmp = ImageHelper.getBitmap(this.getContext(), "current_position");
            Matrix mtx = new Matrix();
            // Rotates 180 degrees about the bitmap's own centre, then the translation moves that
            // centre onto the node point.
            mtx.setRotate(180, bmp.getWidth()/2, bmp.getHeight()/2);
            mtx.postTranslate(x-bmp.getWidth()/2, y-bmp.getHeight()/2);
            canvas.drawBitmap(bmp, mtx, null);

        }

    }

    public int getPercentageFilled() {
        return percentageFilled;
    }

    protected void init() {

        indicatorBackPaint = new Paint();
        indicatorBackPaint.setAntiAlias(true);
        indicatorBackPaint.setColor(Color.LTGRAY);
        // Sets the 10 px thickness of the lead lines.
        indicatorBackPaint.setStrokeWidth(10);

        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setColor(this.getResources().getColor(R.color.progress_indicator_passed_color));
        indicatorPaint.setStrokeWidth(10);

    }

    public boolean isDrawLeadIn() {
        return drawLeadIn;
    }

    public boolean isDrawLeadOut() {
        return drawLeadOut;
    }

    public boolean isMajorEvent() {
        return isMajorEvent;
    }

    public boolean isNearUser() {
        return isNearUser;
    }

    public void setDrawLeadIn(boolean drawLeadIn) {
        this.drawLeadIn = drawLeadIn;
    }

    public void setDrawLeadOut(boolean drawLeadOut) {
        this.drawLeadOut = drawLeadOut;
    }

    public void setMajorEvent(boolean isMajorEvent) {
        this.isMajorEvent = isMajorEvent;
    }

    public void setNearUser(boolean isNearUser) {
        this.isNearUser = isNearUser;
    }

    public void setPercentageFilled(int percentageFilled) {
        this.percentageFilled = percentageFilled;
        // postInvalidate lets this be called from a thread other than the UI thread.
        this.postInvalidate();
    }

}
