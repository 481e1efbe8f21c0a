/*
 * Lets the user name and save a favourite, which is either a trip or a single place. onCreate
 * reads the origin, destination, optional via point, label, line filter map and arrival flag from
 * the arguments. initLayout uses them to prefill the name field and a description. The save menu
 * item stores a trip when a destination is present and a place otherwise, then goes back.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class FavouriteAddingFragment extends SJPFragment
{
    private Odv origin;
    private Odv destination;
    private ViaPoint via;
    private String label;
    private JourneyPlannerEditText favouriteEditText;
    private TextView favouriteDescription;
    /**
     * Replaced in onCreate by the "Lines" argument, which is null when absent; only place
     * favourites pass it on.
     */
    private HashMap<Line, Boolean> lines = new HashMap<Line, Boolean>();
    private boolean isArrival = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Serializable value = getArguments().getSerializable("Origin");
        origin = (Odv) value;

        value = getArguments().getSerializable("Destination");
        destination = (Odv) value;

        value = getArguments().getSerializable("Via");
        via = (ViaPoint) value;

        // getString gives null for a missing label, which makes initLayout fall back to the
        // generated name.
        value = getArguments().getString("Label");
        label = (String) value;

        value = getArguments().getSerializable("Lines");
        lines = HashMap.class.cast(value);

        value = getArguments().getBoolean("isArrival");
        isArrival = (Boolean) value;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_favourite_adding, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.favourites_adding_actionbar_title));
        initLayout();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the save item whose id onOptionsItemSelected checks.
        inflater.inflate(R.menu.favourite_adding, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // A non-null destination selects a trip favourite; the result of super is returned in
        // every case.
        if (itemId == R.id.favourite_save)
        {
            if(destination != null)
            {
                addTripToFavourites();
            }
            else
            {
                addOdvToFavourites();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void addOdvToFavourites()
    {
        // Only a null Editable stops the save; an empty name still passes.
        if (favouriteEditText.getText() != null)
        {
            SJPProfileManager.getInstance().updateFavoriteOdvWithAdditionalInformation(origin, favouriteEditText.getText().toString(), lines, isArrival);
            getActivity().onBackPressed();
        }
    }

    private void addTripToFavourites()
    {
        if (favouriteEditText.getText() != null)
        {
            // With no via point, null is passed instead of an empty list.
            ArrayList<ViaPoint> vias = null;
            if(via != null)
            {
                vias = new ArrayList<>();
                vias.add(via);
            }
            ProfileManager.getInstance().updateFavoriteTrip(origin, destination, vias, favouriteEditText.getText().toString());
            getActivity().onBackPressed();
        }
    }

    private void initLayout()
    {
        // textViewStart builds the multi-line description and textView the one-line name. Example:
        // origin A, via B and destination C give the name "A - B - C" and three description lines
        // with their prefixes.
        final StringBuilder textViewStart = new StringBuilder();
        final StringBuilder textView = new StringBuilder();
        favouriteEditText = (JourneyPlannerEditText) rootView.findViewById(R.id.favourite_adding_textview);
        favouriteEditText.setShowCurrentLocationIcon(false);

        if(origin != null)
        {
            // The origin prefix appears only for trips, so a place shows its name alone on the
            // first line.
            if(destination != null)
                textViewStart.append(getResources().getString(R.string.Origin) + " ");
            textViewStart.append(origin.getFullNameWithoutPlatform());
            textViewStart.append("\n");

            textView.append(origin.getFullNameWithoutPlatform());
        }

        if(via != null)
        {
            textViewStart.append("Via ");
            textViewStart.append(via.getPoint().getFullNameWithoutPlatform());
            textViewStart.append("\n");

            textView.append(" - ");
            textView.append(via.getPoint().getFullNameWithoutPlatform());
        }

        if(destination != null)
        {
            textViewStart.append(getResources().getString(R.string.Destination) + " ");
            textViewStart.append(destination.getFullNameWithoutPlatform());

            textView.append(" - ");
            textView.append(destination.getFullNameWithoutPlatform());
        }

        // use the given label, otherwise the generated name
        if(label != null)
        {
            favouriteEditText.setText(label);
        }
        else
        {
            favouriteEditText.setText(textView.toString());
        }
        favouriteDescription = (TextView) rootView.findViewById(R.id.favourite_adding_description_text);
        favouriteDescription.setText(textViewStart.toString());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Focus and a cursor at position 0 let the user start editing the prefilled name at once.
        favouriteEditText.requestFocus();
        favouriteEditText.updateDrawables();
        favouriteEditText.setSelection(0);
    }
}
