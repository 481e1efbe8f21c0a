/*
 * Shows a static screen from the fragment_user_messages_whystop layout and sets the action bar
 * title to the why-stop string; it holds no state and registers no listeners.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;

public class UserMessagesWhyStopFragment extends SJPFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_messages_whystop, container, false);
        ((StuttgartJourneyPlannerMainActivity)getActivity()).setActionBarTitle(R.string.user_messages_why_stop_title);

        return rootView;
    }

}
