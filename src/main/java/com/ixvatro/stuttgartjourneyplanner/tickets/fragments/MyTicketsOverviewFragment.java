/*
 * Sets up, in onViewCreated, a ViewPager whose pages come from TicketsOverviewViewPagerAdapter,
 * links the tab bar to it so tabs and swipes stay in step, and wires the buy button.
 */
package com.ixvatro.stuttgartjourneyplanner.tickets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.tickets.adapter.TicketsOverviewViewPagerAdapter;

import de.rendavia.mticket.RenteroLibrary;

/**
 * Tabbed overview of the user's tickets, with a button that opens the Rentero product list.
 */
public class MyTicketsOverviewFragment extends Fragment {
    public static MyTicketsOverviewFragment newInstance() {
        return new MyTicketsOverviewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_tickets_overview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupViews(view);
    }

    private void setupViews(View view) {
        // Uses the child fragment manager so the page fragments belong to this fragment and follow
        // its lifecycle rather than the activity's.
        TicketsOverviewViewPagerAdapter pagerAdapter =
                new TicketsOverviewViewPagerAdapter(
                        getChildFragmentManager(),
                        getContext()
                );

        ViewPager viewPager = view.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        // Tabs are built from the pager adapter's page titles, so the adapter must be set on the
        // pager first.
        tabLayout.setupWithViewPager(viewPager);

        Button buyTicketButton = view.findViewById(R.id.buy_ticket);
        buyTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can arrive while the fragment is detached, when getActivity() returns
                // null; nothing is opened then.
                if (getActivity() != null) {
                    RenteroLibrary.showProductListScreen(getActivity(), true);
                }
            }
        });
    }
}
