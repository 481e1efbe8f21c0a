/*
 * Shows the details of one stop, passed in through the fragment arguments: its name, map and
 * stop-information buttons, and either the current trip leg with a departures button or the lines
 * serving the stop with a set-as-origin button. onCreate reads the arguments and scans the stop's
 * links to decide which map buttons to show. onCreateView inflates the layout and calls
 * initLayout, which wires the buttons and fills one of the two info sections. onClick sends each
 * button to a new fragment, the live map web view or the global origin value. The hasRunOnce flag
 * lets only one click through until onResume clears it.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.content.DepartureHelper;
import com.ixvatro.efa.util.coords.transformation.Coordinate;
import com.ixvatro.efa.util.coords.transformation.CoordinateTransformer;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.WhiteBackgroundButton;

import java.util.ArrayList;
import java.util.LinkedList;

public class StopDetailFragment extends SJPFragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView; every view lookup in initLayout and its helpers goes through it,
     * so they can only run after inflation.
     */
    private LinearLayout rootView;
	private LinearLayout motsMainLayout;
	private FlowLayout motsLayout;
	private Trip selectedTrip;
	/**
	 * Created anew on each departures click, built with the departures list fragment being opened.
	 */
	private DepartureHelper departureHelper;
	private Odv departure;
	private PartialTrip partialTrip;

	/**
	 * Set in onCreate from the stop's "SM" links; initLayout reads this flag and
	 * showLimitedMobilityStopMapButton to decide which stop map buttons to make visible.
	 */
	private boolean showStopMapButton;
	private boolean showLimitedMobilityStopMapButton;
	/**
	 * Once set by a click, later clicks are ignored until onResume resets it, or until the
	 * stop-information branch finds no coordinates.
	 */
	boolean hasRunOnce=false;

	/**
	 * Scales by the physical horizontal dpi rather than the logical density, e.g. 10 dp at an xdpi
	 * of 320 gives round(10 * 320 / 160) = 20 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

	private void initLayout() {
		
		TextView title = ((TextView)rootView.findViewById(R.id.stop_detail_header_text));
		// departure is read here without a null check, so the layout step needs it set.
		title.setText(departure.getFullNameWithoutPlatform());
		ImageView headerIcon =  (ImageView)rootView.findViewById(R.id.stop_detail_header_icon);
		
		// The local map button is always wired, unlike the other buttons, which are shown only
		// under a condition.
		WhiteBackgroundButton localMapButton = (WhiteBackgroundButton)rootView.findViewById(R.id.stop_detail_local_map_button);
		localMapButton.setTitle(getResources().getString(R.string.local_map));
		localMapButton.setOnClickListener(this);


		if (showStopMapButton) {
			WhiteBackgroundButton stopMapButton = (WhiteBackgroundButton) rootView.findViewById(R.id.stop_detail_stops_map_button);
			stopMapButton.setTitle(getResources().getString(R.string.stops_map));
			stopMapButton.setOnClickListener(this);
			stopMapButton.setVisibility(View.VISIBLE);
		}

		if (showLimitedMobilityStopMapButton) {
			WhiteBackgroundButton limitedMapButton = (WhiteBackgroundButton) rootView.findViewById(R.id.stop_detail_stops_map_limited_button);
			limitedMapButton.setTitle(getResources().getString(R.string.stops_map_limited_mobility));
			limitedMapButton.setOnClickListener(this);
			limitedMapButton.setVisibility(View.VISIBLE);
		}

		if (departure != null) {
			WhiteBackgroundButton disabilityButton = (WhiteBackgroundButton) rootView.findViewById(R.id.disbility_settings);
			disabilityButton.setTitle(getResources().getString(R.string.stop_information));
			disabilityButton.setOnClickListener(this);
			disabilityButton.setVisibility(View.VISIBLE);
		}

		motsLayout = (FlowLayout)rootView.findViewById(R.id.stop_detail_possible_mots_layout);
		motsMainLayout = (LinearLayout) rootView.findViewById(R.id.stop_detail_main_possible_mots_layout);

		// A partial trip switches the screen to the transfer view; without one the stop is offered
		// as a new origin instead.
		if (partialTrip!=null) {
			//transfer info; display mot type of partialTrip
			WhiteBackgroundButton trainButton = (WhiteBackgroundButton)rootView.findViewById(R.id.stop_detail_stops_departures);
			trainButton.setTitle(getResources().getString(R.string.departures));
			trainButton.setOnClickListener(this);
			trainButton.setVisibility(View.VISIBLE);

			initMotInfo();
		}else {

			WhiteBackgroundButton originButton = (WhiteBackgroundButton)rootView.findViewById(R.id.stop_detail_stops_set_origin_button);
			originButton.setTitle(getResources().getString(R.string.set_as_origin));
			originButton.setOnClickListener(this);
			originButton.setVisibility(View.VISIBLE);

			initPossibleMots();
		}

	}
	
	private void initMotInfo() {
		RelativeLayout motInfoLayout = (RelativeLayout)rootView.findViewById(R.id.stop_detail_current_trip_info_layout);
		TextView motText = (TextView)rootView.findViewById(R.id.stop_detail_current_trip_mot);
		motText.setText(partialTrip.getLineName());
		// The icon is looked up by "mot" plus the leg's mot value; when no bitmap is found, any
		// drawables on the text are cleared.
		Bitmap bitmap = ImageHelper.getBitmap(getActivity(), "mot"+partialTrip.getMot());
		if (bitmap!=null) {
			Drawable drawable = new BitmapDrawable(getResources(), bitmap);
			motText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}else {
			motText.setCompoundDrawables(null, null, null, null);
		}
		
		TextView towardsText = (TextView)rootView.findViewById(R.id.stop_detail_current_trip_mot_towards);
		towardsText.setText(partialTrip.getTowardsText());

		TextView platformText = (TextView)rootView.findViewById(R.id.stop_detail_current_trip_mot_platform_text);
		// "".equalsIgnoreCase(null) is false, so a null platform also falls through to the else
		// branch and hides the text.
		if(!"".equalsIgnoreCase(departure.getPlatformString())&& departure.getPlatformString()!= null) {

			platformText.setText(departure.getPlatformString());
			// Only an attribute value of exactly "changed" recolors the platform text; other
			// values keep the default color.
			if(departure.getAttributes().containsKey("platformChange")){
				if( departure.getAttributes().get("platformChange").equals("changed")){
					platformText.setTextColor(0xfffc6621);
				}
			}
		}
		else{
			platformText.setVisibility(View.GONE);
		}

		motInfoLayout.setVisibility(View.VISIBLE);

	}
	
	private void initPossibleMots() {

		// Holds the line numbers already shown, so each number appears once.
		ArrayList<String> possibleLines = new ArrayList<String>();
		ArrayList<Line> servingLines = departure.getServingLines();
		LinkedList<Line> railFirstLines = new LinkedList<Line>();
		int railCount = 0;
		// Rail lines (mot type 2) are inserted at index railCount, keeping their order at the
		// front, and all others are appended, e.g. bus A, rail B, bus C, rail D becomes B, D, A,
		// C.
		for(Line line: servingLines){
			if(line.getMotType() == 2){//rail
				railFirstLines.add(railCount,line);
				railCount++;
			}else{
				railFirstLines.addLast(line);
			}
		}

		int oldType = -1;
		TextView lastLine = null;
		for (Line l : railFirstLines) {
			// Lines sharing a number are skipped after the first; a null number is also recorded
			// once, since ArrayList.contains accepts null.
			if (possibleLines.contains(l.getNumber())) continue;
			possibleLines.add(l.getNumber());

			String lineNumber = "";
			if (l.getNumber()!=null)
				lineNumber = l.getNumber();

			// A mot icon starts each run of equal mot types; the previous label loses its comma
			// first, so each group ends without one, e.g. rail B, rail D, bus A gives rail icon,
			// "B,", "D", bus icon, "A".
			if (oldType==-1 || oldType!=l.getMotType()) {
				if (lastLine!=null)
					lastLine.setText(lastLine.getText().toString().replace(",", ""));
				ImageView imageView = new ImageView(getActivity());
				Bitmap bmp = ImageHelper.getLineIcon(getActivity(), null, null, l.getMotType(), l.getSubMot());
				imageView.setImageBitmap(bmp);
				motsLayout.addView(imageView);
				oldType = l.getMotType();
			}

			lastLine = new TextView(getActivity());
			lastLine.setTypeface(lastLine.getTypeface(), Typeface.BOLD);
			lastLine.setText(lineNumber+",");
			motsLayout.addView(lastLine);

		}

		// The final label still carries its trailing comma from the loop, so it is removed here.
		if (lastLine!=null)
			lastLine.setText(lastLine.getText().toString().replace(",", ""));

		// The section stays hidden when the stop has no serving lines.
		if (possibleLines.size()> 0) {
			motsMainLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((StuttgartJourneyPlannerMainActivity) activity).onSectionAttached(0);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The up arrow shown here is handled in onOptionsItemSelected as a back press.
		mainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    // getArguments() is dereferenced directly, so the fragment must be created with an
	    // arguments bundle; the three keys may each be absent and yield null.
	    departure = (Odv) this.getArguments().getSerializable("DepartureStop");
		partialTrip = (PartialTrip) this.getArguments().getSerializable("PartialTrip");
		selectedTrip = (Trip) this.getArguments().getSerializable("Trip");

		// "SM" links whose URL contains "me_plaene" enable the limited-mobility map button and any
		// other "SM" link enables the normal one; a stop can enable both.
		if (departure != null && departure.getLinks() != null) {
			for (Link link : departure.getLinks()) {
				if ( "SM".equals(link.getType()) && link.getUrl().contains("me_plaene")) {
					showLimitedMobilityStopMapButton = true;
				} else if ( "SM".equals(link.getType()) && !link.getUrl().contains("me_plaene")) {
					showStopMapButton = true;
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // Inflated without attaching, since the returned view is added to the container by the
        // fragment framework.
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_stop_detail, container, false);

        ((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(R.string.stop_info);
        
        initLayout();
        
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The home button triggers a back press; the result still comes from the superclass.
            case android.R.id.home:
            {
                this.getActivity().onBackPressed();
            }
        }

        return super.onOptionsItemSelected(item);
    }
    
    public void onClick(View v) {
    	if(hasRunOnce == false){
			hasRunOnce = true;
			if (R.id.stop_detail_local_map_button == v.getId()) {
				MapFragment mapFragment = new MapFragment();
				Bundle args = new Bundle();
				args.putSerializable("Odv", departure);
				// With a selected trip the map also receives the trip; without one the live map is
				// disabled.
				if (selectedTrip!=null) {
					args.putSerializable("Trip", selectedTrip);
					args.putSerializable("ActionBarTitle", getResources().getString(R.string.local_map));
				}else {
					args.putSerializable("ActionBarTitle", getResources().getString(R.string.local_map));
					args.putBoolean("DisableLiveMap", true);
				}
				mapFragment.setArguments(args);
				mainActivity.addFragment(mapFragment);

			} else if (R.id.stop_detail_stops_map_button == v.getId()) {
				PdfViewerFragment pdfFragment = new PdfViewerFragment();
				Bundle args = new Bundle();
				args.putSerializable("Stop", departure);
				args.putString("MapType", "STOP_MAP");
				pdfFragment.setArguments(args);
				mainActivity.addFragment(pdfFragment);
			} else if (R.id.stop_detail_stops_map_limited_button == v.getId()) {
				PdfViewerFragment pdfFragment = new PdfViewerFragment();
				Bundle args = new Bundle();
				args.putSerializable("Stop", departure);
				args.putString("MapType", "STOP_MAP_LIMITED_MOBILITY");
				pdfFragment.setArguments(args);
				mainActivity.addFragment(pdfFragment);
			} else if (R.id.stop_detail_stops_set_origin_button == v.getId()) {

				// The origin is saved from departure.copy() with its platform cleared; stored
				// Departure and Via values are removed and the view switches to stack 0.
				Odv newDeparture = departure.copy();
				newDeparture.setPlatformString(null);
				GlobalDataManager.getInstance().removeGlobalValue("Departure");
				GlobalDataManager.getInstance().removeGlobalValue("Via");
				GlobalDataManager.getInstance().saveGlobalValue("Origin", newDeparture);
				mainActivity.changeForegroundStack(0);
			} else if (R.id.stop_detail_stops_departures == v.getId()) {

				DeparturesListFragment departuresListFragment = new DeparturesListFragment();
				Bundle args = new Bundle();
				args.putSerializable("DepartureStop", departure);
				args.putBoolean("isArrival", false);
				args.putBoolean("didUpdateDate", false);
				departuresListFragment.setArguments(args);
				// The helper is built with the new list fragment, and the request is issued before
				// that fragment is added.
				departureHelper = new DepartureHelper(getActivity(), departuresListFragment);
				departureHelper.requestDeparturesWithoutProxFootwalk(departure, -1L, false, 20);
				mainActivity.addFragment(departuresListFragment);

			}else if(R.id.disbility_settings == v.getId()) {

				if(this.departure != null){
					// A coordinate of -1 marks a missing position; the guard is then reset so the
					// button can be tapped again.
					if (this.departure.getCoordX() != -1 && this.departure.getCoordY() != -1) {

						// Converts the stop's "NBWT" coordinates to WGS84 decimal degrees; the web
						// view receives the Y value before the X value.
						CoordinateTransformer transformer = new CoordinateTransformer("NBWT", "WGS84[DD.ddddd]");
						Coordinate coord = transformer.transformCoordinate(new Coordinate(this.departure.getCoordX(), this.departure.getCoordY()));

						this.mainActivity.openLiveMapWebView(this.departure.getAdditionalStopInformation().globalId,coord.getY(),coord.getX());
					} else {
						hasRunOnce = false;
					}

				}

			}
		}



    }

	@Override
	public void onResume(){
		super.onResume();
		// Returning to this fragment re-enables the buttons after a click that opened another
		// screen.
		hasRunOnce = false;
	}
    
}
