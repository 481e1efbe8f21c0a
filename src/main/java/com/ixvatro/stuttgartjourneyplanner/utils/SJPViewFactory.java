/*
 * Builds the Android views for a line or trip screen: weighted zone cells, one stop row per stop
 * with a time text, a vehicle icon and transport-mode badges, and the icon for a moving vehicle.
 * createPassedStopView is the central path: it scans the supplied vehicle positions for one at the
 * stop, sends the time text to one of the two setPassedStopViewTimeText overloads, picks the stop
 * and vehicle drawables, and then works out which mode badges to add to a FlowLayout. All methods
 * are static and keep no state between calls. The stop row can add a "NotRealtimeMonitored" tag to
 * the stop, and the later time-text call reads that tag to decide whether to draw the realtime
 * icon.
 */
package com.ixvatro.stuttgartjourneyplanner.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Veloc;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.fragments.VehiclePositionOnLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SJPViewFactory {
	
	/**
	 * Inflates one zone cell for a horizontal LinearLayout. If the line number or the name
	 * contains a slash, as in "1/2", only the left half (when firstPart) or the right half is
	 * highlighted; otherwise the whole cell is highlighted only when firstPart is set and the
	 * number view exists.
	 */
	public static View createPassedStopZoneView(Activity context, String name, String lineNumber, boolean firstPart, float weight)
	{
		Resources res = context.getResources();
		LayoutInflater inflater = context.getLayoutInflater();
		// Width 0 with a weight lets the parent LinearLayout share its width among cells by
		// weight.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = weight;
		View mItem = inflater.inflate(R.layout.line_zone_item, null);
		mItem.setLayoutParams(params);
		mItem.setTag("ZoneLayout");
		
		//insert a zero-width space after each slash so the line number can wrap there
		String hyphenedLine = lineNumber.replace("/", "/\u200B");
		TextView numberView = (TextView)mItem.findViewById(R.id.line_zone_item_number);			
		if (numberView != null)
			numberView.setText(hyphenedLine);
		
		// The inserted zero-width space leaves each slash in place, so this test matches exactly
		// when lineNumber itself has a slash.
		if (hyphenedLine.contains("/") || name.contains("/"))
		{
			if(firstPart)
			{
				LinearLayout l = (LinearLayout) mItem.findViewById(R.id.line_zone_left_painting_area);
				if (l != null)
					l.setBackgroundColor(res.getColor(R.color.listview_selector_color));
			}
			else
			{
				LinearLayout l = (LinearLayout) mItem.findViewById(R.id.line_zone_right_painting_area);
				if (l != null)
					l.setBackgroundColor(res.getColor(R.color.listview_selector_color));
			}
				
		}
		else if (firstPart && numberView != null) {
				mItem.setBackgroundColor(res.getColor(R.color.listview_selector_color));
		}
		
		return mItem;
	}
	
	/**
	 * Fills a stop row with its title, time text, stop icon, optional vehicle icon and badges for
	 * the other transport modes at the stop. When trip is null, line must be non-null, because its
	 * mode is read unconditionally further down.
	 */
	public static View createPassedStopView(Activity ctx, Odv stop, PartialTrip trip, Line line, boolean passed, ArrayList<VehiclePositionOnLayout> vehicles, boolean startStopAndDestinationStop)
	{
		Resources res = ctx.getResources();
		LayoutInflater inflater = ctx.getLayoutInflater();
		View mContentView = inflater.inflate(R.layout.line_stop_item, null);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,res.getDimensionPixelSize(R.dimen.line_stop_item_height));
		p.weight = 9f;
		mContentView.setLayoutParams(p);
		TextView t = (TextView)mContentView.findViewById(R.id.line_stop_item_info_text);
		TextView time = (TextView) mContentView.findViewById(R.id.line_stop_item_time);
		ImageView icon = (ImageView)mContentView.findViewById(R.id.line_stop_item_icon);
		FlowLayout mots = (FlowLayout)mContentView.findViewById(R.id.line_stop_item_info_mots);

		Veloc currentVeloc = null;
		String stopTitle = stop.getNameWithoutPlatform();
		boolean velocPositionFound = false;
		boolean nextVelocPositionFound = false;
		int secondsUntilVelocArrive = 0;
		
		t.setText(stopTitle);
		
		// For a passed stop without the "TripResult" tag, any vehicle at all sets
		// nextVelocPositionFound, while velocPositionFound needs a vehicle at this very stop. For
		// an upcoming stop, only a vehicle at this stop counts, and its delay is kept. If several
		// vehicles match, the last one wins.
		for (VehiclePositionOnLayout vehicle : vehicles) {
			Veloc currentIterationVeloc = vehicle.vehicle;
			
			if(passed && !stop.hasTag("TripResult"))
			{
				if(stop.getID().equalsIgnoreCase(vehicle.vehicle.getCurrentStop().getID())) {
					velocPositionFound = true;
					currentVeloc = currentIterationVeloc;
				}
				nextVelocPositionFound = true;
			} else if (!passed && stop.getID().equalsIgnoreCase(vehicle.vehicle.getCurrentStop().getID())) {
				nextVelocPositionFound = true;
				currentVeloc = currentIterationVeloc;
				secondsUntilVelocArrive = vehicle.vehicle.getDelay();
			}
		}

		boolean cancelled = false;

		// Cancellation is read from the trip's first passed stop. A gap of -599,940,000 ms divides
		// to exactly -9999 minutes, and that value marks the trip cancelled. A "NO_CALL_AT_STOP"
		// description on this stop also marks it cancelled.
		if (trip != null && trip.getPassedStops().size() != 0) {
			Odv startStop = trip.getPassedStops().get(0);
			long delayInMinutes = (startStop.getRealTime() - startStop.getPlannedTime()) / (1000 * 60);

			cancelled = (delayInMinutes == -9999);

			if (stop.getRealTimeDescription() != null && stop.getRealTimeDescription().equals("NO_CALL_AT_STOP")) {
				cancelled = true;
			}
		}

		// The branch order matters: stops tagged "TripResult" always take one of the first three
		// branches, and only untagged stops fall through to the vehicle-based texts. If no branch
		// matches, the time text stays as inflated.
		if (cancelled && stop.hasTag("TripResult")) {
			time.setText(R.string.canceled);
			time.setTextColor(res.getColor(R.color.tripview_delay_color));
		} else if ((trip != null && trip.isRealtimeMonitored()) && stop.hasTag("TripResult")) {
			setPassedStopViewTimeText(currentVeloc, time, stop, res, stop.hasTag("TripResult"), nextVelocPositionFound);
		} else if (trip != null && stop.hasTag("TripResult")) {
			//the trip has no realtime information; tag the stop so no realtime icon is shown
			stop.addTag("NotRealtimeMonitored");
			setPassedStopViewTimeText(currentVeloc, time, stop, res, stop.hasTag("TripResult"), nextVelocPositionFound);
		}
		else if (passed && velocPositionFound && currentVeloc.isRealtimeAvailable()) {
			setPassedStopViewTimeText(currentVeloc, time, stop, res, true, nextVelocPositionFound);
		}
		else if (!passed && nextVelocPositionFound && currentVeloc.isRealtimeAvailable()) {
			setPassedStopViewTimeText(time, secondsUntilVelocArrive, res, nextVelocPositionFound);
		}

		// The vehicle icon is drawn only for vehicles whose current stop is this stop. The trip's
		// line takes precedence over the line argument, and the mode-to-drawable mapping matches
		// updateVelocIcon.
		if (!startStopAndDestinationStop) {
			ImageView additionalIcon = (ImageView) mContentView.findViewById(R.id.line_stop_item_additional_icon);
			
			Line currentLine;
			
			if (trip != null)
				currentLine = trip.getLine();
			else
				currentLine = line;
			
			if (currentLine != null)
			{
				for (VehiclePositionOnLayout vehicle : vehicles) {
					Veloc v = vehicle.vehicle;
					if (stop.getID().equalsIgnoreCase(v.getCurrentStop().getID()))
					{
						int mot = currentLine.getMotType();
						
						switch(mot) {
							case 1 :
								additionalIcon.setImageResource(R.drawable.u_veloc_down);
								break;
							case 2 :
								additionalIcon.setImageResource(R.drawable.s_veloc_down);
								break;
							case 3 :
								additionalIcon.setImageResource(R.drawable.bus_veloc_down);
								break;
							case 9 :
								additionalIcon.setImageResource(R.drawable.zacke_veloc_down);
								break;
							case 11 :
								additionalIcon.setImageResource(R.drawable.zacke_veloc_down);
								break;
							default :
								additionalIcon.setImageResource(R.drawable.r_veloc_down);
						}
						
					}
				}
			}
		}		
		

		// A passed stop without "TripResult" gets the passed drawable and lighter text; every
		// other case counts as upcoming.
		if (stop.hasTag("Start"))
		{
			if(passed && !stop.hasTag("TripResult"))
			{
				icon.setImageResource(R.drawable.station_passed_start);
				t.setTextColor(res.getColor(R.color.activity_light_text_color));
			}
			else
			{
				icon.setImageResource(R.drawable.station_upcoming_start);
			}
		}
		else if (stop.hasTag("Destination"))
		{
			if(passed && !stop.hasTag("TripResult"))
			{
				icon.setImageResource(R.drawable.station_passed_end);
				t.setTextColor(res.getColor(R.color.activity_light_text_color));
			}
			else
			{
				icon.setImageResource(R.drawable.station_upcoming_end);
			}
		}
		else
		{			
			// For a middle stop, only the passed stop without the "TripResult" tag is drawn as
			// passed.
			if(passed && stop.hasTag("TripResult"))
			{
				icon.setImageResource(R.drawable.station_upcoming_middle);
			}
			else if(!passed)
			{
				icon.setImageResource(R.drawable.station_upcoming_middle);
			}
			else
			{
				icon.setImageResource(R.drawable.station_passed_middle);
				t.setTextColor(res.getColor(R.color.activity_light_text_color));
			}			
		}

		mContentView.findViewById(R.id.line_stop_item_seperator).setVisibility(View.VISIBLE);
		
		ArrayList<Integer> motsToShow = new ArrayList<>();
		
		int mot;
		
		if (trip == null) {
			mot = line.getMotType();
		} else {
			mot = trip.getMot();
		}
		
		// Mode 0 and modes 6 and 13 to 16 are treated as one group, so all six are blocked
		// together. motsToShow never draws anything itself; it only keeps modes out of motsShown
		// in the later loops.
		if (mot != 0 && mot != 6 && mot != 13 && mot != 14 && mot != 15 && mot != 16)
		{
			motsToShow.add(mot);
		} else {
			motsToShow.add(0);
			motsToShow.add(6);
			motsToShow.add(13);
			motsToShow.add(14);
			motsToShow.add(15);
			motsToShow.add(16);
		}		
		
		HashMap<Integer, ArrayList<Line>> branchLineQuantity = new HashMap<>();
		ArrayList<Line> branchLines = new ArrayList<>();
		
		//read branch lines
		branchLineQuantity.put(3, new ArrayList<Line>());
			
		// Bus lines whose branch starts with "33" or "34" are collected as branch lines. Their
		// branch string must be at least two characters long, or substring throws.
		for (Line l : stop.getServingLines()) {
			//bus lines of branches 33 and 34 are collected separately
			if (l.getMotType() == 3 && (l.getBranch().substring(0,2).equals("33") || l.getBranch().substring(0,2).equals("34"))) {
				branchLineQuantity.get(3).add(l);
				branchLines.add(l);
			}
		}
		
			
		List<Integer> motsShown = new ArrayList<Integer>();
		
		if (stop.getServingLines() != null && stop.getServingLines().size() > 0) {
			// With serving lines present, a mode gets a badge from its first line that is not the
			// row's own line, not a branch line and not of mode 8. Once a mode is in motsShown,
			// its later lines are skipped.
			for (Line l : stop.getServingLines()) {
				if (motsShown.contains(l.getMotType()))
					continue;
				 
				if (trip == null)
				{
					if (!LineIgnoreDirectionEqualityComparer.linesEqual(l, line)
							&& !LineIgnoreDirectionEqualityComparer.checkListContainsLine(branchLines, l)
							&& l.getMotType() != 8) {
						motsShown.add(l.getMotType());
					}
				}
				else
				{
					if (!LineIgnoreDirectionEqualityComparer.linesEqual(l, trip.getLine())
							&& !LineIgnoreDirectionEqualityComparer.checkListContainsLine(branchLines, l)
							&& l.getMotType() != 8) {
						motsShown.add(l.getMotType());
					}					
				}
			}
		} else {
			// Without serving lines, the stop's available modes are used instead, except those
			// already blocked in motsToShow and mode 8.
			for (int m : stop.getAvailableMots()) {
				if (!motsShown.contains(m) && !motsToShow.contains(m) && m != 8) {
					motsShown.add(m);
					motsToShow.add(m);
				}
			}
		}
		
		// Modes of assigned stops are checked against the branch-line count. Only mode 3 has an
		// entry in branchLineQuantity, so branchLineCount can only be non-zero for buses. Example:
		// two bus lines that are both "33…" branches give lineCount 2 and branchLineCount 2, so
		// bus is blocked.
		for (int m : stop.getAvailableMotsOfAssignedStops()) {
			if (motsShown.contains(m))
				continue;
			
			int lineCount = 0;
			int branchLineCount = 0;
			
			for(Line l : stop.getServingLines()) {
				if (l.getMotType() == m)
				{
					lineCount++;
					
					if (!(branchLineQuantity.get(m) == null) && branchLineQuantity.get(m).contains(l))
					{
						branchLineCount++;
					}
				}
			}
			
			if (lineCount == branchLineCount && lineCount != 0)
			{
				motsToShow.add(m);
			}
			
			if(!motsToShow.contains(m) && m != 8) {
				motsShown.add(m);
				motsToShow.add(m);
			}
		}
		 
		// Badges are added in this fixed order and looked up as bitmaps named "mot" plus the id,
		// such as "mot3". Modes outside the array, such as 13 to 16, never get a badge even when
		// they are in motsShown.
		int[] order = new int[] {2, 6, 0, 4, 8, 9, 1, 11, 3, 5, 7, 10};
		
		for(int mot_id : order)
		{
			if (motsShown.contains(mot_id)) {
				ImageView icon2 = new ImageView(ctx);
				LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				icon2.setImageBitmap(ImageHelper.getBitmap(ctx, "mot" + mot_id));
				mots.addView(icon2, p2);
			}
		}

		return mContentView;
	}
	
	/**
	 * When the vehicle is at the stop, the trip's line replaces the line argument and picks the
	 * drawable by mode: 1, 2 and 3 each have their own drawable, 9 and 11 share one, and any other
	 * mode gets the default drawable. A null line leaves the image unchanged; otherwise the image
	 * is cleared.
	 */
	public static void updateVelocIcon(ImageView velocVehicle, PartialTrip trip, Line line, boolean onTheStop) {
    	if (onTheStop) {
    		if (trip != null)
    			line = trip.getLine();
    		
    		if (line != null) {
    			switch (line.getMotType()) {
    				case 1 :
    					velocVehicle.setImageResource(R.drawable.u_veloc_down);
    					break;
    				case 2 :
    					velocVehicle.setImageResource(R.drawable.s_veloc_down);
    					break;
    				case 3 :
    					velocVehicle.setImageResource(R.drawable.bus_veloc_down);
    					break;
    				case 9 :
    					velocVehicle.setImageResource(R.drawable.zacke_veloc_down);
    					break;
    				case 11 :
    					velocVehicle.setImageResource(R.drawable.zacke_veloc_down);
    					break;
    				default :
    					velocVehicle.setImageResource(R.drawable.r_veloc_down);
    					
    			}
    		}
    	}
    	else
    		velocVehicle.setImageDrawable(null);
    }

	/**
	 * The delay is shown in whole minutes by integer division: 150 seconds gives "+2 min". The
	 * delay color depends on the raw seconds, so 30 seconds shows "+0 min" in the delay color.
	 */
	public static void setPassedStopViewTimeText(TextView textView, int secondsUntilVelocArrive, Resources res, boolean vehicleFound) {
		if (!vehicleFound)
		{
			textView.setText("");
			textView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
		else
		{
			textView.setText("+" + (secondsUntilVelocArrive/60) + " min");
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_realtime, 0, 0, 0);
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_realtime, 0, 0, 0);
			// The padding value is in pixels and sets the gap between the realtime icon and the
			// text.
			textView.setCompoundDrawablePadding(10);
			if (secondsUntilVelocArrive != 0)
				textView.setTextColor(res.getColor(R.color.tripview_delay_color));
			else
				textView.setTextColor(res.getColor(R.color.activity_dark_text_color));	
		}
	}

	/**
	 * Chooses between a delay text, an arrival time and a departure time for a stop. A
	 * non-positive planned time clears the text only when displayDelay is false.
	 */
	public static void setPassedStopViewTimeText(Veloc currentVeloc, TextView textView, Odv odv, Resources res, boolean displayDelay, boolean velocFound) {
		
		long plannedTime = odv.getPlannedTime();
		long realTime = odv.getRealTime();
		
		if (plannedTime <= 0 && !displayDelay) {			
			textView.setText("");
			textView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
		else
		{
			int millisUntilVelocArrive = 0;
			
			// The delay is realTime minus plannedTime in milliseconds, cast to int. For example,
			// 180000 gives "+3 min" below.
			if (realTime > 0)
				millisUntilVelocArrive = (int)(realTime - plannedTime);
			
			// When both times are negative, the vehicle's delay in seconds is converted to
			// milliseconds and used instead.
			if (realTime < 0 && plannedTime < 0)
			{
				if (currentVeloc != null) {
					millisUntilVelocArrive = 1000 * currentVeloc.getDelay();
				}
			}					

			if (velocFound) {
				textView.setText("+" + (millisUntilVelocArrive/60000) + " min");
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_realtime, 0, 0, 0);

			} else if (odv.getTags().contains("LastPassedStop")){
				if (realTime < 0)
					textView.setText(res.getString(R.string.arrival_short) + " " + DateTimeHelper.getTimeString(plannedTime,res.getString(R.string.timeformat)));
				else
					textView.setText(res.getString(R.string.arrival_short) + " " + DateTimeHelper.getTimeString(realTime,res.getString(R.string.timeformat)));

			} else {
				// Other stops show their departure, using the additional departure realtime first,
				// then the realtime, then the planned time.
				if (odv.getAdditionalStopInformation().departureRealTime < 0)
				{
					if (realTime < 0)
						textView.setText(res.getString(R.string.departure_short) + " " + DateTimeHelper.getTimeString(plannedTime,res.getString(R.string.timeformat)));
					else
						textView.setText(res.getString(R.string.departure_short) + " " + DateTimeHelper.getTimeString(realTime,res.getString(R.string.timeformat)));
				}
				else
				{
					textView.setText(res.getString(R.string.departure_short) + " " + DateTimeHelper.getTimeString(odv.getAdditionalStopInformation().departureRealTime,res.getString(R.string.timeformat)));
				}
			}
			
			if (!odv.hasTag("NotRealtimeMonitored")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_realtime, 0, 0, 0);
				textView.setCompoundDrawablePadding(10);
			}
			
			// The text color follows the computed delay even when a clock time is shown, so any
			// non-zero difference turns the time the delay color.
			if (millisUntilVelocArrive != 0)
			{
				textView.setTextColor(res.getColor(R.color.tripview_delay_color));
			}
			else
			{
				textView.setTextColor(res.getColor(R.color.activity_dark_text_color));
			}					
		}
	}
}
