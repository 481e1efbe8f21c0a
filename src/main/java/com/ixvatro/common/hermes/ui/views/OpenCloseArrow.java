/*
 * Draws a toggle that shows one of two arrow bitmaps over a filled circle. A click flips isOpen
 * and redraws the view. onDraw paints the circle shifted downward and centres the chosen bitmap
 * over it. The bitmaps are loaded by name when the view is created and can be replaced through the
 * setters, and the circle colour comes from setBackgroundColor.
 */
package com.ixvatro.common.hermes.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.util.ImageHelper;

public class OpenCloseArrow extends View {

    private int backgroundColor = Color.GRAY;
    private Paint backgroundPaint;
    private Path path;
    private float offset = -50.0f;
    private Bitmap openImageBitmap = ImageHelper.getBitmap(getContext(), "open_arrow");
    private Bitmap closeImageBitmap = ImageHelper.getBitmap(getContext(), "close_arrow");
    private boolean isOpen = false;

    public OpenCloseArrow(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public OpenCloseArrow(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OpenCloseArrow(final Context context) {
        super(context);
        init();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Overrides the View method but only recolours the circle's paint; it never sets the view's
     * own background.
     */
    @Override
    public void setBackgroundColor(final int backgroundColor) {
        this.backgroundColor = backgroundColor;
        backgroundPaint.setColor(backgroundColor);
    }

    public void setOpenImageBitmap(final Bitmap openImageBitmap) {
        this.openImageBitmap = openImageBitmap;
    }

    public void setCloseImageBitmap(final Bitmap closeImageBitmap) {
        this.closeImageBitmap = closeImageBitmap;
    }

    /**
     * Runs from every constructor after the field initialisers, so backgroundPaint exists before
     * setBackgroundColor can be called.
     */
    private void init() {
        path = new Path();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAntiAlias(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The state flips and a redraw is requested so the other icon is shown.
                isOpen = !isOpen;
                invalidate();
            }
        });
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Ignores the measure specs, so the view always asks for 120 by 130 px.
        int width = 120;
        int height = 130;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // At the fixed size of 120 by 130 px, radius is 60 by integer division and offset becomes
        // -40. centerY is then 65 + 40 = 105, so the circle reaches down to 165, below the view's
        // bottom edge.
        float radius = Math.min(getHeight(), getWidth()) / 2;
        offset = -(radius / 1.5f);
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        centerY -= offset;
        int iconTopMargin = 10;

        path.addCircle(centerX, centerY, radius, Path.Direction.CW);

        canvas.drawPath(path, backgroundPaint);

        // An open state shows the close bitmap, and a closed state shows the open bitmap.
        Bitmap imageBitmap = isOpen ? closeImageBitmap : openImageBitmap;

        // For a 30 px high bitmap, top is (130 - 30) / 2 - 10 + 40 = 80, so the icon moves down
        // with the shifted circle.
        int top = (int) ((getHeight() - imageBitmap.getHeight()) / 2 - iconTopMargin - offset);
        canvas.drawBitmap(imageBitmap, (getWidth() - imageBitmap.getWidth()) / 2, top, null);
    }
}
