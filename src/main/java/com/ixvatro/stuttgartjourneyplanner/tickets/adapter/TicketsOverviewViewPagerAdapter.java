/*
 * Feeds a ViewPager a fixed count of two fragment pages, mapping position 0 to
 * ValidTicketsFragment and every other position to ExpiredTicketsFragment, with tab titles read
 * through the stored context.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.ExpiredTicketsFragment;
import com.ixvatro.stuttgartjourneyplanner.tickets.fragments.ValidTicketsFragment;

/**
 * Two pages of the ticket overview: the valid tickets first, then the expired ones.
 */
public class TicketsOverviewViewPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public TicketsOverviewViewPagerAdapter(@NonNull FragmentManager fm, Context context) {
        // Only the page on screen is moved to the resumed state; the others stay started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Called only when the pager holds no fragment for that position yet, each time with a
        // fresh instance.
        return position == 0 ? ValidTicketsFragment.newInstance() : ExpiredTicketsFragment.newInstance();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(position == 0 ? R.string.tickets_valid : R.string.tickets_expired);
    }
}
