/*
 * Draws the current title centred in black and its neighbours grey at the edges, at a fixed 16sp;
 * unlike the library, there is no XML styling, footer or sliding while scrolling.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Stand-in for ViewPagerIndicator's title indicator (see {@link PageIndicator}): the title of the
 * current page, centred, with the titles of its neighbours at the sides.
 */
public class TitlePageIndicator extends BasePageIndicator {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    private String title(int page) {
        CharSequence title = viewPager.getAdapter().getPageTitle(page);
        return title != null ? title.toString() : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        if (count == 0)
            return;
        float y = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        paint.setColor(Color.BLACK);
        String current = title(currentPage);
        canvas.drawText(current, (getWidth() - paint.measureText(current)) / 2, y, paint);
        paint.setColor(Color.GRAY);
        if (currentPage > 0)
            canvas.drawText(title(currentPage - 1), 8, y, paint);
        if (currentPage < count - 1) {
            String next = title(currentPage + 1);
            canvas.drawText(next, getWidth() - paint.measureText(next) - 8, y, paint);
        }
    }
}
