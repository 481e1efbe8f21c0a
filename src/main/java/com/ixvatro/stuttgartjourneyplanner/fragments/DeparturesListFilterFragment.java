/*
 * Builds a checklist for choosing which lines appear in a departure list. The lines are grouped by
 * mode-of-transport type, with one header checkbox per type and an all-lines checkbox on top.
 * onCreate reads the line-to-Boolean filter map and the stop from the arguments, groups and sorts
 * the lines per type, and derives the starting state of the header and all-lines boxes.
 * onCreateView builds the rows, tagging header boxes with their Integer type and line boxes with
 * their Line so that listeners find related boxes with findViewWithTag. Line box changes write
 * straight into the filter map, which onPause stores globally under "Filters".
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeparturesListFilterFragment extends SJPFragment
{
    /**
     * Line to shown flag; the checkboxes edit this same map object, and onPause saves it.
     */
    private HashMap<Line, Boolean> filters;
    /**
     * Starting checked state of each type's header: true for each type the stop offers, set to
     * false once any of its lines is filtered out.
     */
    private TreeMap<Integer, Boolean> motTypes;
    private LinearLayout container;
    private LayoutInflater inflater;
    /**
     * Stays true while rows are built, so header clicks change line boxes only after
     * initFilterRows has finished.
     */
    protected boolean initialize = true;
    /**
     * All lines from the filter map, in ascending type number and sorted within each type;
     * listeners iterate it to reach the line boxes.
     */
    private ArrayList<Line> lines;
    private CheckBox allLinesCheckbox;
    /**
     * Cleared in onCreate when any line starts unchecked, which leaves the all-lines box
     * unchecked.
     */
    private boolean isAllSelected = true;
    private Odv departure;
    /**
     * Type number to its sorted lines; the TreeMap keeps the types in ascending order.
     */
    private TreeMap<Integer, ArrayList<Line>> motTypesWithOrderedList;
    private ArrayList<Odv> possibleStops;
    private ScrollView rootView;

    @Override
    public int dpToPx(int dp)
    {
        // At an xdpi of 320 the factor is 320 / 160 = 2, so 10 dp becomes 20 px.
        float px = (dp * (getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return Math.round(px);
    }

    public Drawable getDrawable(String name)
    {
        Context context = getActivity();
        // Looks up a drawable by resource name in the app package, e.g. "mot2" for type 2.
        final int resourceId = context.getResources().getIdentifier(name, "drawable", getActivity().getPackageName());
        return context.getResources().getDrawable(resourceId);
    }

    /**
     * For each type adds a spacer, a header row between separators, then one row per line, with
     * types in the order given by motTypeOrder.
     */
    private void initFilterRows()
    {
        LinkedList<Integer> unsortedMotTypes = new LinkedList<Integer>(motTypesWithOrderedList.keySet());
        Map<Integer, Integer> motTypeMap = new TreeMap<>();
        // Display order of mot types. Each type's key is its index here, so the TreeMap yields 2,
        // 6, 1, 3, 9, 11, 8. Types not listed get distinct negative keys and come first.
        List<Integer> motTypeOrder = Arrays.asList(2, 6, 1, 3, 9, 11, 8);
        // Unlisted types get keys counting up from -n, n being the number of types, so they cannot
        // collide with indexes 0 to 6. Example: types 1, 2, 5, 7 get keys 2, 0, -4, -3 and are
        // shown as 5, 7, 2, 1.
        int unlistedKey = -unsortedMotTypes.size();

        for (Integer singleUnsortedMotType : unsortedMotTypes)
        {
            int orderIndex = motTypeOrder.indexOf(singleUnsortedMotType);
            motTypeMap.put(orderIndex >= 0 ? orderIndex : unlistedKey++, singleUnsortedMotType);
        }

        // Type of the last header added; -1 forces a header before the first line, and each later
        // change of type adds the next one.
        int motTypeArrayListPosition = -1;

        for(Integer singleOrderedMotType : motTypeMap.values())
        {
            for(Line singleLine : motTypesWithOrderedList.get(singleOrderedMotType))
            {
                if(motTypeArrayListPosition != singleLine.getMotType())
                {
                    container.addView(UIHelper.generateTransparentView(getActivity(), 24));
                    //add line header
                    View header = inflater.inflate(R.layout.departure_filter_row, container, false);
                    TextView headerText = (TextView) header.findViewById(R.id.departure_filter_title);
                    ImageView icon = (ImageView) header.findViewById(R.id.departure_filter_icon);
                    CheckBox box = (CheckBox) header.findViewById(R.id.departure_filter_checkbox);
                    // The Integer tag lets the all-lines listener and the line listeners find this
                    // header by its type.
                    box.setTag(singleLine.getMotType());
                    box.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // Sets each line box of the clicked type to the header's new state;
                            // each change reaches the line listener, which updates filters.
                            for (Line l : lines)
                            {
                                if (l.getMotType() == (Integer) v.getTag())
                                {
                                    if (initialize == false)
                                    {
                                        CheckBox box = (CheckBox) container.findViewWithTag(l);
                                        box.setChecked(((CheckBox) v).isChecked());
                                    }
                                }
                            }
                        }
                    });

                    // A type with no entry in motTypes makes the unboxing throw; the catch prints
                    // the exception and the header stays unchecked.
                    try
                    {
                        if (motTypes.get(singleLine.getMotType()))
                            box.setChecked(true);
                    }
                    catch(Exception e)
                    {
                        System.out.println(e.toString());
                    }

                    // The header text comes from the first line of the group.
                    headerText.setText(singleLine.getName());
                    icon.setImageDrawable(getDrawable("mot" + singleLine.getMotType()));
                    icon.setVisibility(View.VISIBLE);

                    container.addView(UIHelper.generateSeparatorView(getActivity()));
                    container.addView(header);
                    container.addView(UIHelper.generateSeparatorView(getActivity()));

                    motTypeArrayListPosition = singleLine.getMotType();
                }

                View row = inflater.inflate(R.layout.departure_filter_row, rootView, false);
                TextView text = (TextView) row.findViewById(R.id.departure_filter_title);
                CheckBox box = (CheckBox) row.findViewById(R.id.departure_filter_checkbox);

                //show line filter changes
                if (filters.get(singleLine))
                    box.setChecked(true);

                // The tag and listener are attached after the saved state is restored, so
                // restoring does not fire onCheckedChanged.
                box.setTag(singleLine);
                // Fires for user taps and also for setChecked calls made by the header and
                // all-lines listeners.
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Line selectedLine = (Line) buttonView.getTag();

                        if (isChecked)
                            filters.put(selectedLine, true);
                        else {
                            // Unchecking one line also unchecks its type header and the all-lines
                            // box; checking a line does not check them again.
                            CheckBox allCheckbox = (CheckBox) container.findViewWithTag(selectedLine.getMotType());
                            allCheckbox.setChecked(false);

                            allLinesCheckbox.setChecked(false);
                            filters.put(selectedLine, false);
                        }

                    }
                });

                container.addView(UIHelper.generateSeparatorView(getActivity()));
                // The row text is the line number and destination joined by a space.
                text.setText(singleLine.getNumber() + " " + singleLine.getDestination());
                container.addView(row);
                container.addView(UIHelper.generateSeparatorView(getActivity()));
            }
        }
    }

    private void initLayout()
    {
        // The all-lines box starts checked only if no line was filtered out in onCreate.
        RelativeLayout all = (RelativeLayout) rootView.findViewById(R.id.departure_filter_all_lines);
        allLinesCheckbox = (CheckBox) all.findViewById(R.id.departure_filter_checkbox);
        if(isAllSelected)
            allLinesCheckbox.setChecked(true);

        //action all lines
        allLinesCheckbox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //set all line checkboxes
                for (Line l : lines)
                {
                    // Setting each line box triggers its line listener, which records the new
                    // state in filters.
                    CheckBox box = (CheckBox) container.findViewWithTag(l);
                    box.setChecked(((CheckBox) v).isChecked());
                    CheckBox boxToCheck = (CheckBox) container.findViewWithTag(l);
                    boxToCheck.setChecked(((CheckBox) v).isChecked());
                }
                //set all header checkboxes
                for(Integer singleMotType :  motTypesWithOrderedList.keySet())
                {
                    // Header boxes are set here too, because checking line boxes never checks
                    // their header again.
                    CheckBox boxToCheck = (CheckBox) container.findViewWithTag(singleMotType);
                    boxToCheck.setChecked(((CheckBox) v).isChecked());
                }
            }
        });

        // container must be found before initFilterRows adds rows to it, and initialize is cleared
        // only after the rows exist.
        container = (LinearLayout)rootView.findViewById(R.id.departure_filter_container);
        initFilterRows();
        initialize = false;
    }

    //############################################################
    //BASE
    //############################################################
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Serializable value = getArguments().getSerializable("Filters");
        filters = HashMap.class.cast(value);

        Serializable value2 = getArguments().getSerializable("DepartureStop");
        departure = (Odv) value2;


        motTypes = new TreeMap<Integer, Boolean>();
        motTypesWithOrderedList = new TreeMap<>();


        //all available mot types start selected
        for(Integer singleMotType : departure.getAvailableMots())
        {
            motTypes.put(singleMotType, true);
        }

        // Groups lines by type; taking the list out and putting it back simply appends the line to
        // its group.
        for(Line singleLine : filters.keySet())
        {
            ArrayList<Line> motArray = null;

            // If mot exists, edit, if not then create new array
            if(motTypesWithOrderedList.containsKey(singleLine.getMotType()))
            {
                motArray = motTypesWithOrderedList.remove(singleLine.getMotType());
            }
            else
            {
                motArray = new ArrayList<>();
            }

            motArray.add(singleLine);
            motTypesWithOrderedList.put(singleLine.getMotType(), motArray);
        }


        //sort the lines of each mot type and collect them in one list
        lines = new ArrayList<Line>();

        for(Integer singleMotType : motTypesWithOrderedList.keySet())
        {
            // Sorting happens once here, so initFilterRows can walk each group in display order.
            Collections.sort(motTypesWithOrderedList.get(singleMotType), new NaturalOrderComparatorForLines());
            lines.addAll(motTypesWithOrderedList.get(singleMotType));
        }

        // A line set to false marks its type header unchecked and clears isAllSelected; one
        // filtered line of type 3 leaves header 3 and the all-lines box unchecked.
        for (Line l : lines)
        {
            if (filters.get(l) == false)
            {
                motTypes.put(l.getMotType(), false);
                isAllSelected = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ScrollView) inflater.inflate(R.layout.fragment_departure_list_filter, container, false);
        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.linienauswahl));
        initLayout();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Publishes the edited map under "Filters" each time the screen is paused, whether it is
        // left or covered.
        GlobalDataManager.getInstance().saveGlobalValue("Filters", filters);
    }

}
