/*
 * Tracks each ticket page the pager selects. It is registered as the pager's page-change listener.
 * Only selection is handled; scroll callbacks do nothing.
 */
package de.rendavia.mticket.ticket.pager;

import android.app.Activity;

import androidx.viewpager.widget.ViewPager;

import de.rendavia.mticket.tracking.Tracking;
import de.rentero.mobile.android.R;

/**
 * Tracks each page of a ticket as it is shown, e.g. "view_ticket_2_of_3".
 */
public class TicketViewPageTracker implements ViewPager.OnPageChangeListener {

    private final Activity mActivity;
    private final int mPageCount;

    public TicketViewPageTracker(Activity activity, int pageCount) {
        mActivity = activity;
        mPageCount = pageCount;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * The position is zero-based and the label is one-based. For example, the second of three
     * pages (position 1) passes 2 and 3 into the tracking string.
     */
    @Override
    public void onPageSelected(int position) {
        Tracking.getTracker().trackPageEvent(mActivity,
                mActivity.getString(R.string.eos_ms_rentero_tracking_view_ticket, position + 1, mPageCount));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
