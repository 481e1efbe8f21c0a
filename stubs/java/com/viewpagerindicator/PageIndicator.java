package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for ViewPagerIndicator's page indicator: the registry serves that library only as an
 * apklib for the old support ViewPager, while the app binds it to androidx's ViewPager. Only the
 * members the app calls.
 */
public interface PageIndicator {

    /** Shows the pages of the pager and follows its page changes. */
    void setViewPager(ViewPager viewPager);

    /** The listener that hears the page changes after the indicator. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
