/*
 * Lists the nearby stops passed in the arguments, each with its routed distance, and lets the user
 * pick one or search for another. Picking a stop stores it in GlobalDataManager under
 * "NewStopForUserMessage" and goes back, so the preceding fragment reads the choice from there.
 * The not-found button instead opens a PointAddingFragment with POINT_TYPE set to that same key.
 */
package com.ixvatro.stuttgartjourneyplanner.mobilecommunity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.fragments.PointAddingFragment;
import com.ixvatro.stuttgartjourneyplanner.fragments.SJPFragment;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;

public class UserMessagesNearbyStops extends SJPFragment
{
    private LinearLayout container;
    private WhiteBackgroundButton stopNotFoundButton;

    public static final String STOP_FOR_USER_MESSAGE_2 = "NewStopForUserMessage2";

    /**
     * Must be present in the arguments, since initLayout iterates it without a null check.
     */
    private ArrayList<Odv> stops;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        stops = (ArrayList<Odv>) getArguments().getSerializable("Stops");
        currentLocation = (Odv) getArguments().getSerializable("CurrentLocation");

        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get layout inflater
        inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initialize the root layout
        rootView = inflater.inflate(R.layout.fragment_user_messages_nearby_stops, container, false);

        initLayout();

        return rootView;
    }

    private void initLayout()
    {
        stopNotFoundButton = (WhiteBackgroundButton) rootView.findViewById(R.id.user_message_create_no_stop_button);
        stopNotFoundButton.setTitle(getResources().getString(R.string.user_messages_desired_stop_not_found));

        stopNotFoundButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PointAddingFragment p = new PointAddingFragment();
                Bundle args = new Bundle();
                p.setArguments(args);

                // Uses the same key the row click uses for GlobalDataManager.
                args.putString("POINT_TYPE", "NewStopForUserMessage");

                mainActivity.addFragment(p, 1);
            }
        });

        container = (LinearLayout) rootView.findViewById(R.id.container);

        for (final Odv stop : stops)
        {
            View favoriteView = inflater.inflate(R.layout.odv_view_favourite, container, false);
            // The stop is stored as the row's tag, so the click handler reads it from the clicked
            // view.
            favoriteView.setTag(stop);

            TextView stopName = (TextView) favoriteView.findViewById(R.id.odv_full_name);
            stopName.setText(stop.getFullNameWithoutPlatform());
            TextView distance = (TextView) favoriteView.findViewById(R.id.odv_distance_text);
            // The RoutedDistance attribute is shown as is, followed by a metre unit.
            distance.setText(stop.getAttributes().get("RoutedDistance") + " m");
            distance.setVisibility(View.VISIBLE);

            ImageView stopIcon = (ImageView) favoriteView.findViewById(R.id.odv_type_icon);
            stopIcon.setImageResource(R.drawable.stop_big);

            // Separators before and after each row, so adjacent rows get two between them.
            container.addView(UIHelper.generateSeparatorView(getActivity()));
            container.addView(favoriteView);
            container.addView(UIHelper.generateSeparatorView(getActivity()));

            favoriteView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // need to add the stop to the global data manager so that the preceding fragment can read it
                    Odv stop = (Odv) v.getTag();
                    GlobalDataManager.getInstance().saveGlobalValue("NewStopForUserMessage", stop);

                    // Returning to the preceding fragment lets it pick up the stored stop.
                    mainActivity.onBackPressed();
                }
            });
        }
    }

}
