/*
 * Draws one circle per page of the attached pager, centred in a horizontal row. The current page's
 * circle is filled and the others are outlined. The view registers itself as the pager's
 * page-change listener, so it can also pass every page event on to a single listener set by the
 * caller. Until a pager with an adapter is attached, the page count is zero and nothing is drawn.
 */
package de.rendavia.mticket.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One circle per page of a {@link ViewPager}; the circle of the current page is filled.
 */
public class RenteroCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public RenteroCirclePageIndicator(Context context) {
        this(context, null);
    }

    public RenteroCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 4 dp, converted to pixels with the screen density.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // The outline is 1 dp wide.
        mStrokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mStrokePaint.setColor(Color.GRAY);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(Color.DKGRAY);
    }

    /**
     * Both paints take the same colour, so the current page stands out only by being filled rather
     * than outlined.
     */
    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        mStrokePaint.setColor(color);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Unregisters from the previous pager so its page changes no longer move this
            // indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // Takes the pager's current page so the first draw shows the right circle before any page
        // change.
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    /**
     * Page changes of the pager are passed on to the given listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    private int getCount() {
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getCount();
        // Nothing is drawn for fewer than two pages.
        if (count < 2) {
            return;
        }
        // Centres are three radii apart, leaving a gap of one radius between circles. For example,
        // with density 2 the radius is 8 and spacing is 24. Three pages then span 48 from first to
        // last centre, so a 200-wide view starts at 76 and draws centres at 76, 100 and 124.
        final float spacing = mRadius * 3;
        final float totalWidth = (count - 1) * spacing;
        final float startX = (getWidth() - totalWidth) / 2f;
        final float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            final float cx = startX + i * spacing;
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mFillPaint : mStrokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The new page is stored before invalidating, so the redraw fills the new circle.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
