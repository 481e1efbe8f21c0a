/*
 * Builds and drives a horizontally scrolling stripe of columns for one trip. It starts with an
 * overview column, then adds either one column per hiking-path segment or one public transport
 * column for each leg, and follows every column with a 1-pixel separator. setTrip rebuilds the
 * whole stripe inside the single LinearLayout child created by init, and records each leg's
 * departure stamp in a list whose indexes match the "icon_view" tags. Between onResume and
 * onPause, a Handler re-runs scrollRunnable every 10 seconds to scroll to and highlight the column
 * for the current leg or the nearest turn instruction; column clicks are ignored during that time.
 * A touch pauses that loop, and when a manual scroll settles, the first visible column is clicked,
 * which highlights it and notifies the listener.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TurnInstruction;
import com.ixvatro.efa.util.TwoReturnValues;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TripStripeView extends HorizontalScrollView implements ITripStripeView {

	/**
	 * Set by setTrip and read by scrollRunnable, so the loop needs a trip to have been set before
	 * it runs.
	 */
	private Trip trip;
	/**
	 * Sole child of this scroll view, created in init. All columns and separators are added to it
	 * in order, so child indexes used by the scroll and click code count separators too.
	 */
	LinearLayout container = null;
    /**
     * Parsed once in init and used as this view's background; highlightView resets columns to
     * transparent, so this colour shows through them.
     */
    private int normalBackgroundColor;
    /**
     * True between onResume and onPause; while true, every column click listener does nothing, so
     * automatic highlighting is the only way a column gets selected.
     */
    private boolean navigatonModeRunning = false;
    private TripStripeViewClickListener tripStripeListener = null;
    /**
     * One departure stamp per leg, added in setTrip for every leg in order, including legs that
     * get no column, so index i matches trip.getPartialTrip(i) and the tag "icon_view" + i.
     */
    List<Long> partialTripsDepartureTimestamps = new ArrayList<Long>();
    private int columnRightPadding;
    /**
     * Keeps at most one fraction digit, e.g. 1.234 km formats as 1.2; the decimal separator
     * follows the default locale.
     */
    DecimalFormat kilometerFormat = new DecimalFormat("#.#");
    private int containerTopBottomPadding;
    /**
     * Scroll X recorded at the previous poll of scrollHasEndedTask; the same value on two polls in
     * a row means scrolling has stopped.
     */
    private int scrollingInitPosition;
    /**
     * Poll interval in milliseconds for detecting the end of a manual scroll.
     */
    private int scrollHasEndedCheckIn = 100;

    /**
     * Milliseconds between runs of scrollRunnable while navigation mode is on.
     */
    private static final int UPDATE_INTERVAL = 10000;
    /**
     * Milliseconds the automatic scrolling waits after the finger is lifted before it resumes.
     */
    private static final int UPDATE_DELAY_AFTER_USER_INTERACTION = 10000;

    /**
     * Polls every scrollHasEndedCheckIn ms after a touch ends. If scroll X has not changed since
     * the last poll, it clicks the first child in sight; otherwise it stores the new position and
     * polls again. The click only highlights and notifies when a listener is set and navigation
     * mode is off, and separators and the overview column have no click listener.
     */
    private Runnable scrollHasEndedTask = new Runnable() {
        @Override public void run() {
            int newPosition = getScrollX();
            if (scrollingInitPosition - newPosition == 0) {
                // -1 when no child is in sight, e.g. when the container is empty after clear.
                int indexOf = getIndexOfFirstChildInSight();
                if (indexOf >= 0)
                	container.getChildAt(indexOf).performClick();
            } else {
            	scrollingInitPosition = getScrollX();
            	postDelayed(scrollHasEndedTask, scrollHasEndedCheckIn);
            }
        }
    };
    
    /**
     * Receives the object behind a clicked column; clicks are only delivered while navigation mode
     * is off.
     */
    public interface TripStripeViewClickListener {
    	
    	public void onTripStripeTurnInstructionClicked(TurnInstruction turnInstruction);
    	public void onTripStripePartialTripClicked(PartialTrip partialTrip);
    	public void onTripOverviewClicked(Trip trip);
    }
    
    @Override
    public void clear() {
    	// Drops pending automatic scroll runs before emptying the views, so the loop does not keep
    	// searching an empty container for the old trip.
    	scroller.removeCallbacks(scrollRunnable);
    	partialTripsDepartureTimestamps.clear();
        container.removeAllViews();
        setVisibility(View.INVISIBLE);
    }
    
    /**
     * Builds a 33 dp wide icon view for a leg but does not add it; the caller adds it. The bitmap
     * is looked up by name as trip_stripe_mot plus the mot code, e.g. code 5 gives
     * trip_stripe_mot5. When getBitmap returns null the view is set to GONE, so the text column
     * takes the space.
     */
    private ImageView generateAndAddMotIconView(PartialTrip partialTrip){
    
    	int iconColumnWidth = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout.LayoutParams iconColumnParams = new LinearLayout.LayoutParams(iconColumnWidth, LayoutParams.MATCH_PARENT);
		iconColumnParams.weight = 1;

		// add icon column
		ImageView iconViewMot = new ImageView(getContext());
		iconViewMot.setLayoutParams(iconColumnParams);
		iconViewMot.setScaleType(ImageView.ScaleType.CENTER);

		// add means of transport icon
		Bitmap iconMot = ImageHelper.getBitmap(getContext(), "trip_stripe_mot" + partialTrip.getMot());

		if (iconMot != null) {
			
			BitmapDrawable bmpDrawableMot = new BitmapDrawable(getContext().getResources(), iconMot);
			bmpDrawableMot.setBounds(0, 0, iconMot.getWidth(), iconMot.getHeight());
			iconViewMot.setImageDrawable(bmpDrawableMot);
		} else {
			iconViewMot.setVisibility(View.GONE);
		}
		
		return iconViewMot;
    }
   
    /**
     * Same layout as the mot icon, but the bitmap name is direction_ plus the lower-cased action,
     * e.g. action TURN_LEFT looks up direction_turn_left.
     */
    private ImageView generateAndAddTurnInstructionIconView(TurnInstruction ti){
    	
    	int iconColumnWidth = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout.LayoutParams iconColumnParams = new LinearLayout.LayoutParams(iconColumnWidth, LayoutParams.MATCH_PARENT);
		iconColumnParams.weight = 1;

		// add icon column
		ImageView iconViewAction = new ImageView(getContext());
		iconViewAction.setLayoutParams(iconColumnParams);
		iconViewAction.setScaleType(ImageView.ScaleType.CENTER);

		// add direction icon
		Bitmap iconAction = ImageHelper.getBitmap(getContext(), "direction_" + ti.getAction().toLowerCase());

		if (iconAction != null) {
			
			BitmapDrawable bmpDrawableAction = new BitmapDrawable(getContext().getResources(), iconAction);
			bmpDrawableAction.setBounds(0, 0, iconAction.getWidth(), iconAction.getHeight());
			iconViewAction.setImageDrawable(bmpDrawableAction);
		} else {
			iconViewAction.setVisibility(View.GONE);
		}
		
		return iconViewAction;
    }

    /**
     * Adds one clickable column per segment returned by segmentHikingPath(true). Each segment's
     * first value indexes the leg's turn instructions, and its second value is multiplied by 0.001
     * to show kilometres. The columns reference the leg, while their clicks report the segment's
     * turn instruction.
     */
    private void generateCycleRouteView(final PartialTrip partialTrip, final LinearLayout.LayoutParams columnParams) {

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		
		List<TwoReturnValues<Integer, Float>> hikingSegments = partialTrip.segmentHikingPath(true);
    	final Iterator<TwoReturnValues<Integer, Float>> sitr = hikingSegments.iterator();
		
		while (sitr.hasNext()) {
			final TwoReturnValues<Integer, Float> segment = sitr.next();

			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			columnEntry.setReferencedObject(partialTrip);
			
			columnEntry.addView(generateAndAddMotIconView(partialTrip));
			
			LinearLayout partialTripCol = new LinearLayout(getContext());
			partialTripCol.setOrientation(LinearLayout.VERTICAL);
			partialTripCol.setLayoutParams(columnParams);
			partialTripCol.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

			// The segment's first value selects the turn instruction whose path name, location and
			// click target describe this segment.
			final TurnInstruction ti = partialTrip.getTurnInstructions().get(segment.firstValue);
			
			// activity
			String startPathName = getResources().getString(R.string.trip_stripe_cycle_path_unknown);
			
			if(ti.getAttributes() != null && ti.getAttributes().containsKey("HIKE_PATH_NAME")){
				startPathName = ti.getAttributes().get("HIKE_PATH_NAME");
				
				if(startPathName == null)
					startPathName = ti.getLocationName();	
			}
			
			// A leading asterisk is dropped before shortening to 18 characters, e.g. *Riverside
			// Trail becomes Riverside Trail.
			if(startPathName.startsWith("*"))
				startPathName = startPathName.substring(1,startPathName.length());
			startPathName = shortenText(startPathName, 18);
			
			TextView startPathNameView = new TextView(getContext());
			startPathNameView.setText(startPathName);
			startPathNameView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
			startPathNameView.setLayoutParams(rowParams);
			startPathNameView.setIncludeFontPadding(false);
			startPathNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
			partialTripCol.addView(startPathNameView);
			
			// distance
			float lengthKm = segment.secondValue.floatValue() * 0.001f;
			String lengthKmStr = kilometerFormat.format( lengthKm );
			String distStr = lengthKmStr + " km";
			
			String loc = ti.getLocationName();
			
			// The info text's second line reads "from" plus the location, cut to 25 characters, or
			// stays empty when there is no location name.
			if(loc != null)
				loc = getResources().getString(R.string.from) + " " +  ti.getLocationName();
			else
				loc = "";
			
			loc = shortenText(loc, 25);

			TextView startInfoView = new TextView(getContext());
			startInfoView.setText(distStr + "\n" + loc);
			startInfoView.setIncludeFontPadding(false);
			startInfoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
			startInfoView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			startInfoView.setLayoutParams(rowParams);
			partialTripCol.addView(startInfoView);
			
			columnEntry.addView(partialTripCol);
	        
			container.addView(columnEntry);
			// Every column is followed by a separator, whose SEPARATOR tag keeps highlightView
			// from clearing its colour.
			container.addView( generateSeparator() );
			
	        // BEGIN: set onClick listener
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tripStripeListener != null && !navigatonModeRunning){
						highlightView(columnEntry);
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);
					}
					
				}
			});
			// END: set onClick listener
		}
    }

    /**
     * Used for legs with mot code 100, 107 or 106. Adds one column per segment from
     * segmentHikingPath(true), showing the turn icon, the distance to the turn, the localised
     * action, the location and optional attribute icons. Each column references its turn
     * instruction, which the cycle branch of scrollRunnable matches. All columns of one leg share
     * that leg's "icon_view" tag.
     */
    private void generateTurnInstructionsView(final PartialTrip partialTrip, final LinearLayout.LayoutParams columnParams) {

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
    	
		List<TwoReturnValues<Integer, Float>> hikingSegments = partialTrip.segmentHikingPath(true);
    	final Iterator<TwoReturnValues<Integer, Float>> sitr = hikingSegments.iterator();
		
		while (sitr.hasNext()) {
			final TwoReturnValues<Integer, Float> segment = sitr.next();
			final TurnInstruction ti = partialTrip.getTurnInstructions().get(segment.firstValue);
			final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
			
			columnEntry.setOrientation(LinearLayout.HORIZONTAL);
			columnEntry.setReferencedObject(ti);
			// indexOf finds the leg's position in the trip, so the tag agrees with the index used
			// in partialTripsDepartureTimestamps.
			columnEntry.setTag("icon_view" + trip.getPartialTrips().indexOf(partialTrip));
			
			columnEntry.addView(generateAndAddTurnInstructionIconView(ti));
	        
			LinearLayout partialTripCol = new LinearLayout(getContext());
			partialTripCol.setOrientation(LinearLayout.VERTICAL);
			partialTripCol.setLayoutParams(columnParams);
			partialTripCol.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);

			// A zero distance leaves the first line empty and invisible; INVISIBLE still reserves
			// its height, so the action text stays on the second row.
			float afterDist = 0;
			
			if(ti.getDistanceTo() != 0)
				afterDist = ti.getDistanceTo();
			
			String afterDistStr = "" + (int)afterDist;			
			String afterText = "";

			// Distances over 1000 m are shown in kilometres, e.g. 1500 gives 1.5 km. Exactly 1000
			// gives 1000 m, and 350.7 is truncated by the int cast to 350 m.
			if(afterDist > 1000)
				afterText += kilometerFormat.format(afterDist * 0.001f) + " km";
			else if(afterDist > 0)
				afterText += afterDistStr + " m";
			
			// The distance text is inserted into the localised template at its -distance-
			// placeholder; for a zero distance the placeholder becomes empty.
			afterText = getContext().getString(R.string.turn_instruction_after).replace("-distance-", afterText);
			
			TextView afterTextView = new TextView(getContext());
			afterTextView.setText(afterText);
			afterTextView.setIncludeFontPadding(false);
			afterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
			afterTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			afterTextView.setLayoutParams(rowParams);			
			partialTripCol.addView(afterTextView);
			
			if(afterDist <= 0)
				afterTextView.setVisibility(View.INVISIBLE);
			
			// action
			String locationName = ti.getLocationName();
			String actionText = "";
			String actionTextToI18n = "TripAction." + ti.getAction();
			
			// When the catalogue has a WithLocation variant of the action and the instruction has
			// a location, the action is followed by the localised "on" word, so the location on
			// the next row completes the phrase.
			if(I18n.has(actionTextToI18n + ".WithLocation") && !ti.getLocationName().isEmpty())
				actionText = I18n.getTripAction(TripEvent.directionString2Action(ti.getAction())) + " " + getContext().getString(R.string.trip_event_action_on) + " ";
			else
				actionText = I18n.getTripAction(TripEvent.directionString2Action(ti.getAction()));

			TextView actionTextView = new TextView(getContext());
			actionTextView.setText(actionText);
			actionTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
			actionTextView.setLayoutParams(rowParams);
			actionTextView.setIncludeFontPadding(false);
			actionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);			
			partialTripCol.addView(actionTextView);
						
			if(locationName.isEmpty())
				locationName = "";
		
			locationName = shortenText(locationName, 25);

			TextView locationTextView = new TextView(getContext());
			locationTextView.setText(locationName);
			locationTextView.setIncludeFontPadding(false);
			locationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
			locationTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
			locationTextView.setLayoutParams(rowParams);
			partialTripCol.addView(locationTextView);
			
			columnEntry.addView(partialTripCol);
			
			// add icons for the configured turn instruction attributes
			if(AppConfig.getInstance().TripEvents_ShowIconsForProperties != null){
				
				if(ti.getAttributes() != null){
					
					LinearLayout iconsLayout = new LinearLayout(getContext());
					iconsLayout.setOrientation(LinearLayout.VERTICAL);
					iconsLayout.setLayoutParams(columnParams);
					iconsLayout.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);
					
					String [] property = AppConfig.getInstance().TripEvents_ShowIconsForProperties;
					int attrSize = property.length;
					
					for(int i=0;i<attrSize;i++){
						
						String attName = property[i];
						
						if(ti.getAttributes().containsKey(attName)){
							
							Bitmap icon = null;
							String iconFileName = (attName + "_" + ti.getAttributes().get(attName)).toLowerCase();
							icon = ImageHelper.getBitmap(getContext(), iconFileName);
							
							if(icon != null){
								
								LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
								iconParams.gravity = Gravity.RIGHT;
								ImageView iconView = new ImageView(getContext());
								iconView.setLayoutParams(iconParams);
								iconView.setPadding(2, 2, 2, 2);
								iconView.setImageBitmap(icon);
								iconsLayout.addView(iconView);
							}
						}
					}
					columnEntry.addView(iconsLayout);
				}
			}
			
			container.addView(columnEntry);
			container.addView( generateSeparator() );
			
	        // BEGIN: set onClick listener
			columnEntry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(tripStripeListener != null && !navigatonModeRunning){
						highlightView(columnEntry);
						tripStripeListener.onTripStripeTurnInstructionClicked(ti);
					}
				}
			});
			// END: set onClick listener
		}
	}

    /**
     * A 1 pixel wide, full-height line in the separator colour. It is not a TripStripeEntryView,
     * so scrollRunnable never matches it, and its tag protects it in highlightView.
     */
    private View generateSeparator() {

		LinearLayout separatorView = new LinearLayout(getContext());
		separatorView.setTag("SEPARATOR");
		separatorView.setLayoutParams( new FrameLayout.LayoutParams( 1, LayoutParams.MATCH_PARENT ) );
		separatorView.setBackgroundColor( getContext().getResources().getColor(R.color.tripstripeview_separatorcolor) );
		
		return separatorView;
	}

    /**
     * Adds the non-clickable first column: a heading, a total distance line and a duration line,
     * plus icons for individual and public transport parts. The distance source is picked in
     * order: elevation data length, then a non-zero Length attribute, then per-mot subroute
     * lengths checked for 107, 106, 100 and 99. The chosen mot also selects the icon and feeds the
     * duration estimate.
     */
    private void generateOverviewView(final Trip trip, final LinearLayout.LayoutParams columnParams) {

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout overviewColumnEntry = new LinearLayout(getContext());
		overviewColumnEntry.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout overviewCol = new LinearLayout(getContext());
		overviewCol.setOrientation(LinearLayout.VERTICAL);
		overviewCol.setLayoutParams(columnParams);
		overviewCol.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);		

		// add icon column
		int iconColumnWidth = (int) UIHelper.convertDpToPixel(33, getContext());
		LinearLayout iconColumnLayout = new LinearLayout(getContext());
		iconColumnLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams iconColumnParams = new LinearLayout.LayoutParams(iconColumnWidth, LayoutParams.MATCH_PARENT);
        iconColumnParams.weight = 1;
		iconColumnLayout.setLayoutParams(iconColumnParams);
		iconColumnLayout.setGravity(Gravity.CENTER_VERTICAL);
		overviewColumnEntry.addView(iconColumnLayout);

		// add overview icon
		ImageView iconViewAction = new ImageView(getContext());
		iconViewAction.setLayoutParams(iconColumnParams);
		iconViewAction.setScaleType(ImageView.ScaleType.CENTER);
        iconViewAction.setImageResource(R.drawable.trip_stripe_mot102);
		// The individual transport icon is only shown for trips with an individual part; its
		// drawable may still be swapped by the distance checks below.
		if (trip.isPartialIndividualTransport())
			iconColumnLayout.addView(iconViewAction);
		
		// add heading text view
		TextView headingTextView = new TextView(getContext());
		headingTextView.setText(R.string.trip_stripe_overview);
		headingTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
		headingTextView.setLayoutParams(rowParams);			
		headingTextView.setIncludeFontPadding(false);
		headingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
		overviewCol.addView(headingTextView);
		
		TextView overviewDistanceTextView = new TextView(getContext());
		overviewDistanceTextView.setLayoutParams(rowParams);			
		overviewDistanceTextView.setIncludeFontPadding(false);
		overviewDistanceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);		
		overviewDistanceTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
		overviewCol.addView(overviewDistanceTextView);
		
		// set distance
		
		double lengthMeters = 0.0;
		// Defaults to 107, so the duration estimate still has a mot when no source matches and the
		// length stays 0.
		Integer mot = Integer.valueOf(107);
		Map<Integer,Double> subrouteLengthsByMot = trip.calculateMotRouteLengths();

		// Elevation length is used when the trip does not have both public and individual parts,
		// and only when that length is non-zero.
		if ( trip.getElevationData() != null && (!trip.isPartialPublicTransport() || !trip.isPartialIndividualTransport()) && trip.getElevationData().getLength() != 0 ) {
			lengthMeters = trip.getElevationData().getLength();
			mot = Integer.valueOf(107);
		}
		else if ( trip.getGenericAttributes().containsKey("Length") && !(trip.isPartialPublicTransport() && trip.isPartialIndividualTransport())
				&& !(Double.parseDouble(trip.getGenericAttributes().get("Length")) == 0)) {
			lengthMeters = Double.parseDouble( trip.getGenericAttributes().get("Length") );
			mot = Integer.valueOf(107);
		}
		else if ( subrouteLengthsByMot.containsKey(107) ) {
			lengthMeters = subrouteLengthsByMot.get(107);
			mot = Integer.valueOf(107);
		}
		else if ( subrouteLengthsByMot.containsKey(106) ) {
			lengthMeters = subrouteLengthsByMot.get(106);
			mot = Integer.valueOf(106);
            iconViewAction.setImageResource(R.drawable.trip_stripe_mot106);
		}
		else if ( subrouteLengthsByMot.containsKey(100) ) {
			lengthMeters = subrouteLengthsByMot.get(100);
			mot = Integer.valueOf(100);
            iconViewAction.setImageResource(R.drawable.trip_stripe_mot100);
		}
		else if ( subrouteLengthsByMot.containsKey(99) ) {
			lengthMeters = subrouteLengthsByMot.get(99);
			mot = Integer.valueOf(99);
            iconViewAction.setImageResource(R.drawable.trip_stripe_mot100);
		}
		
		// At most two fraction digits, e.g. 12340 m gives 12.34 and 5000 m gives 5.
		DecimalFormat dfKmString = new DecimalFormat("##.##");
		String lengthKmString = dfKmString.format( lengthMeters / 1000 );
		
		// Trips with a public part only label the distance for mot 107 and 106; for 100 or 99 the
		// line stays empty.
		if ( trip.isPartialPublicTransport() ) {
			if ( mot == 107 )
				overviewDistanceTextView.setText(getContext().getString(R.string.trip_stripe_cycling) + ": " + lengthKmString + " km");
			else if ( mot == 106 )
				overviewDistanceTextView.setText(getContext().getString(R.string.trip_stripe_car) + ": " + lengthKmString + " km");
		}
		else {
			overviewDistanceTextView.setText(getContext().getString(R.string.trip_stripe_length) + ": " + lengthKmString + " km");
		}

		// public transport icon
		if (trip.isPartialPublicTransport()) {
			ImageView iconCarViewAction = new ImageView(getContext());
			iconCarViewAction.setScaleType(ImageView.ScaleType.CENTER);
			iconCarViewAction.setLayoutParams(iconColumnParams);
	        iconCarViewAction.setImageResource(R.drawable.trip_stripe_mot0);
			iconColumnLayout.addView(iconCarViewAction);
		}
		
		// set duration
		TextView overviewDurationTextView = new TextView(getContext());
		overviewDurationTextView.setIncludeFontPadding(false);
		overviewDurationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
		overviewDurationTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
		overviewDurationTextView.setLayoutParams(rowParams);			
		overviewCol.addView(overviewDurationTextView);

		String durationString;
		// Realtime stamps give the duration. When the difference is zero or negative, an
		// individual transport trip gets an estimate from its Length attribute, or from
		// estimateRouteLength if that attribute is absent. Other trips show 0.
		long durationMillis = trip.getRealtimeArrivalStamp() - trip.getRealtimeDepartureStamp();
		
		if(durationMillis > 0)
			durationString = DateTimeHelper.getDurationString(durationMillis, false);
		else{
			
			if(trip.isIndividualTransportTrip()){
				long durationSeconds = 0;
				double lengthMeters1;
				double appxTripLengthMeters = trip.estimateRouteLength();
				
				if(trip.getGenericAttributes().containsKey("Length"))
					lengthMeters1 = Double.parseDouble(trip.getGenericAttributes().get("Length"));
				else
					lengthMeters1 = appxTripLengthMeters;
				
				durationSeconds = Trip.estimateDuration(lengthMeters1, mot);				
				durationString = DateTimeHelper.getDurationString(durationSeconds, false);
			}
			else
				durationString = "0";
		}
		
		overviewDurationTextView.setText(getContext().getString(R.string.trip_stripe_duration) + ": " + durationString);
		
		overviewColumnEntry.addView(overviewCol);
		
		container.addView(overviewColumnEntry);
		container.addView( generateSeparator() );
    }

    
    /**
     * 
     * @param parTrip partialTrip object
     */
    private void generatePublicTransportView(final PartialTrip parTrip, final LinearLayout.LayoutParams columnParams) {
    	
    	// Legs with mot code 99 get no column, but setTrip still records their departure stamp, so
    	// indexes stay aligned.
    	if(parTrip.getMot() == 99) return;
    	
    	final TripStripeEntryView columnEntry = new TripStripeEntryView(getContext());
		columnEntry.setOrientation(LinearLayout.HORIZONTAL);
		columnEntry.setReferencedObject(parTrip);
		columnEntry.setTag("icon_view" + trip.getPartialTrips().indexOf(parTrip));

		columnEntry.addView(generateAndAddMotIconView(parTrip));
		
		// add content column
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LinearLayout partialTripCol = new LinearLayout(getContext());
		partialTripCol.setLayoutParams(columnParams);
		partialTripCol.setOrientation(LinearLayout.VERTICAL);
		partialTripCol.setPadding(0, containerTopBottomPadding, columnRightPadding, containerTopBottomPadding);		
		
		// add heading text view
		TextView partialTripHeadingTextView = new TextView(getContext());
		partialTripHeadingTextView.setLayoutParams(rowParams);
		partialTripHeadingTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_primary));
		partialTripHeadingTextView.setIncludeFontPadding(false);
		partialTripHeadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
		
		// format line name
		String lineText = parTrip.getLineName();
		
		// Mot 102 is titled with the localised cycling action; other legs use the localised mot
		// name when the line name is null or empty.
		if(parTrip.getMot() == 102)
			lineText = I18n.get("TripAction.CYCLING");
		else 
		if(lineText == null || lineText.length() == 0)
			lineText = I18n.getMot(parTrip.getMot());

		// Names are only cut to 25 characters when the trip has more than one leg.
		if(trip.getPartialTrips().size() > 1)
			lineText = shortenText(lineText, 25);
		
		String towardsText = parTrip.getTowardsText();
		
		// For mot 102 the destination's full name replaces the towards text, and the destination's
		// short name is used when the result is null or empty. A non-empty result becomes a second
		// line prefixed with an arrow.
		if(parTrip.getMot() == 102)
			towardsText = parTrip.getDestination().getFullName();
		
		if(towardsText == null || towardsText.length() == 0)
			towardsText = parTrip.getDestination().getName();
			
		if(trip.getPartialTrips().size() > 1)
			towardsText = shortenText(towardsText, 25);
		
		if(towardsText != null && towardsText.length() > 0)
			lineText += "\n" + "\u2192" + " " + towardsText;
		
		partialTripHeadingTextView.setText(lineText);				
		partialTripCol.addView(partialTripHeadingTextView);
		
		// add time and departure name text view		
		TextView partialTripDepTimeTextView = new TextView(getContext());
		partialTripDepTimeTextView.setLayoutParams(rowParams);
		partialTripDepTimeTextView.setTextColor(getContext().getResources().getColor(R.color.tripstripeview_textcolor_secondary));
		partialTripDepTimeTextView.setIncludeFontPadding(false);
		partialTripDepTimeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10F);
		
		// format time
		String depTimeText = DateTimeHelper.getTimeString(parTrip.getDepartureStamp(), getContext().getString(R.string.timeformat));
		String departureName = parTrip.getOrigin().getFullName();
		
		if(trip.getPartialTrips().size() > 1)
			departureName = shortenText(departureName, 25);
		
		depTimeText += " " + departureName;
		partialTripDepTimeTextView.setText(depTimeText);
		partialTripCol.addView(partialTripDepTimeTextView);
		
		// BEGIN: set distance
		float distanceMeters = 0;
		
		// For mot 102 the turn instruction distances are summed and, when positive, replace the
		// time line, e.g. 700 and 600 give 1.3 km.
		if(parTrip.getMot() == 102) {

			for (TurnInstruction ti : parTrip.getTurnInstructions())
				distanceMeters += ti.getDistance();
		}
		
		if(distanceMeters > 0)
			partialTripDepTimeTextView.setText( kilometerFormat.format( distanceMeters*0.001 ) + " km");
		// END: set distance
		
		columnEntry.addView(partialTripCol);
        
		container.addView(columnEntry);
		container.addView( generateSeparator() );
		
        // BEGIN: set onClick listener
		columnEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tripStripeListener != null && !navigatonModeRunning){
					highlightView(columnEntry);
					tripStripeListener.onTripStripePartialTripClicked(parTrip);
				}
			}
		});
		// END: set onClick listener
    }

    /**
     * Returns the container index, separators included, of the first child that overlaps the
     * visible area and whose centre lies right of the visible left edge. A child mostly scrolled
     * out to the left is therefore skipped, and -1 means none. getDrawingRect is offset by the
     * current scroll, so it can be compared with the children's hit rectangles.
     */
    private int getIndexOfFirstChildInSight() {
    	Rect scrollBounds = new Rect();
    	getDrawingRect( scrollBounds );
    	
    	Rect childBounds = new Rect();
    	
    	for ( int i = 0; i < container.getChildCount(); i++ ) {
    		View child = container.getChildAt(i);
    		child.getHitRect( childBounds );
    		
			if(Rect.intersects(scrollBounds, childBounds) && (childBounds.centerX() > scrollBounds.left))
				return i;
    	}
    	
    	return -1;
    }
    
    public TripStripeViewClickListener getTripStripeListener() {
		return tripStripeListener;
	}
    
    /**
     * Hides the whole stripe and logs the error. setTrip calls it separately for each section, so
     * a failure in the overview hides the stripe even when the legs build.
     */
    protected void handleException(Exception ex){
        setVisibility(View.INVISIBLE);
		MDVLogger.e("View", ex.getMessage(), ex);
	}

	/**
	 * Clears the background of every non-separator column, then gives the chosen view the
	 * highlight drawable, so at most one column is highlighted at a time.
	 */
	protected void highlightView(View view) {
		
		for(int i=0;i<container.getChildCount();i++){
			
			if(!"SEPARATOR".equals(container.getChildAt(i).getTag()))
				container.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
		
		view.setBackgroundResource(R.drawable.trip_stripe_highlighted_background);
	}
	
	/**
	 * Called by every constructor, so container exists before setTrip or clear run. A
	 * HorizontalScrollView holds a single child, which is why all columns go into container.
	 */
	protected void init(){
		
		final LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		container = new LinearLayout(getContext());
		container.setOrientation(LinearLayout.HORIZONTAL);
		addView(container);
		
		// The colour resource is read as a string and parsed, so it must hold a value
		// Color.parseColor accepts.
		this.normalBackgroundColor = Color.parseColor(getContext().getResources().getString(R.color.tripstripeview_background_normal));
		setBackgroundColor(normalBackgroundColor);
		setLayoutParams(containerParams);
		
		// Vertical padding of 9 dp and right padding of 4.5 dp are shared by every content column.
		containerTopBottomPadding = (int) UIHelper.convertDpToPixel(9, getContext());
		columnRightPadding = (int) UIHelper.convertDpToPixel(4.5f, getContext());
	}
		
	/**
	 * Bound to the looper of the thread that constructs the view, so scrollRunnable touches views
	 * on that thread.
	 */
	Handler scroller = new Handler();

	/**
	 * Automatic scrolling. It re-posts itself after UPDATE_INTERVAL at the end of every run until
	 * onPause, clear or a touch-down removes it.
	 */
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			
			// Non-cycle trips: searches from the last leg backwards for the latest one that has
			// departed and scrolls its tagged column to the left edge. The loop stops at index 1,
			// so this branch never scrolls to the first leg. A departed leg without a tagged
			// column, such as mot 99, ends the search without scrolling. E.g. with stamps t0, t1,
			// t2 and the time between t1 and t2, it scrolls to icon_view1.
			if(!trip.isCycleTrip()){
				
				for(int i = partialTripsDepartureTimestamps.size()-1;i>0;i--){
					
					if(partialTripsDepartureTimestamps.get(i) < System.currentTimeMillis()){
						
						int leftRulerPixels = 0;
						View v = container.findViewWithTag("icon_view" + i);
						
						if(v != null){
							leftRulerPixels = v.getLeft();
							TripStripeView.this.smoothScrollTo(leftRulerPixels, 0);
						}
						break;
					}
				}				
			}else{
				
				// get the current position
				Odv currentOdv = GlobalDataManager.getInstance().getCurrentOdv();
				
				if(currentOdv != null){
					
					// minDistance only shrinks and the comparisons are strict, so when two events
					// are equally close the earlier one wins.
					int distancePartialTrip = Integer.MAX_VALUE;
					int distanceTurnInstruction = Integer.MAX_VALUE;
					int minDistance = Integer.MAX_VALUE;
					int indexOfNearestPartialTrip = 0;
					Object nextTripEvent = null;
					Object nearestTripEvent = null;

					// go through all partial trips
					for(PartialTrip pt :trip.getPartialTrips()){
						
						// calculate distance between current odv and partial trip
						distancePartialTrip = currentOdv.distanceTo(pt.getOrigin());
						
						// check if this partial trip is the nearest trip event so far
						if(distancePartialTrip < minDistance){
							nearestTripEvent = pt;
							minDistance = distancePartialTrip;
							indexOfNearestPartialTrip = trip.getPartialTrips().indexOf(pt);
							
							// check if partial trip has turn instruction
							if(pt.getTurnInstructions().size() > 0){
								// get the first turn instruction in the list to set it as next trip event
								TurnInstruction ti = pt.getTurnInstructions().get(0);
								nextTripEvent = ti;
								distanceTurnInstruction = currentOdv.distanceTo(ti.getX(), ti.getY());
							}
							else{
								// check if this particular trip is not the last one
								if(indexOfNearestPartialTrip < trip.getPartialTrips().size() - 1 && indexOfNearestPartialTrip != trip.getPartialTrips().size()){
									
									// if not the last one, then get the next particular trip
									PartialTrip pta = trip.getPartialTrips().get(trip.getPartialTrips().indexOf(pt) + 1);
									nextTripEvent = pta;
									distanceTurnInstruction = currentOdv.distanceTo(pta.getOrigin());
								}
								else{
									nextTripEvent = null;
									distanceTurnInstruction = Integer.MAX_VALUE;
								}
							}
						}
						
						// check turn instructions of the current partial trip
						if(pt.getTurnInstructions().size() > 0){
							
							// Turn instructions are checked against the same minimum, so one
							// closer than its leg's origin replaces it. Its next event is the
							// following instruction, else the next leg, else none.
							for(TurnInstruction ti :pt.getTurnInstructions()){
								
								// calculate distance between current odv and turn instruction
								distancePartialTrip = currentOdv.distanceTo(ti.getX(), ti.getY());
								
								// check if this turn instruction is the nearest trip event so far
								if(distancePartialTrip < minDistance){
									int indexOfTurnIns = pt.getTurnInstructions().indexOf(ti);
									
									nearestTripEvent = ti;
									minDistance = distancePartialTrip;
									
									// check if this particular turn instruction is not the last one
									if(indexOfTurnIns < pt.getTurnInstructions().size() - 1 && indexOfTurnIns != pt.getTurnInstructions().size()){
										
										// if not the last one, then get the next one in the list
										TurnInstruction tia = pt.getTurnInstructions().get(pt.getTurnInstructions().indexOf(ti) + 1);										
										nextTripEvent = tia;
										distanceTurnInstruction = currentOdv.distanceTo(tia.getX(), tia.getY());
									}
									else{
										// else, check if this particular trip is not the last one 
										if(trip.getPartialTrips().indexOf(pt) < trip.getPartialTrips().size() - 1){
											
											// if not the last one, then get the next particular trip
											PartialTrip pta = trip.getPartialTrips().get(trip.getPartialTrips().indexOf(pt) + 1);
											nextTripEvent = pta;
											distanceTurnInstruction = currentOdv.distanceTo(pta.getOrigin());
										}
										else{
											nextTripEvent = null;
											distanceTurnInstruction = Integer.MAX_VALUE;	
										}
									}
								}
							}
						}
					}
					
					// Nothing scrolls when no event was found, e.g. for a trip without legs.
					if(nearestTripEvent != null){
						
						if(nextTripEvent != null){
							
							// calculate the distance between nearest trip event and next trip event
							int distanceNearestTripEvToNextTripEv = 0;
							
							if(nearestTripEvent instanceof TurnInstruction){
								
								//convert it into turn instruction object
								TurnInstruction turnIns = (TurnInstruction) nearestTripEvent;
								
								if(nextTripEvent instanceof TurnInstruction){
									
									// convert next trip event into turn instruction object
									TurnInstruction nextTurnIns = (TurnInstruction) nextTripEvent;
									
									// create an odv at the coordinates of the next turn instruction
									Odv nextTiOdv = new Odv(nextTurnIns.getX(), nextTurnIns.getY());

									// calculate the distance between nearest trip event and next trip event
									distanceNearestTripEvToNextTripEv = nextTiOdv.distanceTo(turnIns.getX(), turnIns.getY());
								}
								else if(nextTripEvent instanceof PartialTrip){
									
									// convert next trip event into partial trip object
									PartialTrip pt = (PartialTrip) nextTripEvent;
									
									// calculate the distance between nearest trip event and next trip event
									distanceNearestTripEvToNextTripEv =  pt.getOrigin().distanceTo(turnIns.getX(), turnIns.getY());
								}
							}
							else if(nearestTripEvent instanceof PartialTrip){

								// type cast to partial trip object
								PartialTrip nearestPt = (PartialTrip) nearestTripEvent;
								
								if(nextTripEvent instanceof TurnInstruction){

									// convert it into TurnInstruction
									TurnInstruction nextTi = (TurnInstruction) nextTripEvent;
									
									// calculate the distance between nearest trip event and next trip event
									distanceNearestTripEvToNextTripEv =  nearestPt.getOrigin().distanceTo(nextTi.getX(), nextTi.getY());
								}
								else if(nextTripEvent instanceof PartialTrip){
									
									// convert nextTripEvent into PartialTrip object
									PartialTrip nextPt = (PartialTrip) nextTripEvent;
									
									// calculate the distance between nearest trip event and next trip event
									distanceNearestTripEvToNextTripEv = nearestPt.getOrigin().distanceTo(nextPt.getOrigin());
								}
							}
							
							// switch to the next trip event once the current position is more than 10 m closer to it than the nearest trip event
							int differenceDistance = distanceNearestTripEvToNextTripEv - distanceTurnInstruction;
							
							// Example: the nearest event is 80 m from the next event and the
							// position is 60 m from that next event, which gives 20. That is above
							// 10, so the stripe moves on to the next event.
							if(differenceDistance > 10)
								nearestTripEvent = nextTripEvent;
						}
						
						int leftRulerPixels = 0;
						View v = null;
						
						// Columns built by generateTurnInstructionsView reference their turn
						// instruction, and public transport columns reference their leg; the
						// overview column and separators are never matched.
						for(int i=0;i<container.getChildCount();i++){
							
							if(container.getChildAt(i) instanceof TripStripeEntryView){
								
								TripStripeEntryView iv = (TripStripeEntryView) container.getChildAt(i);
								
								if(iv.compareReferencedObject(nearestTripEvent)){
									v = iv;
									break;
								}
							}
						}
						
						// smoothly scroll to the view
						if(v != null){
							// Scrolls the matched column to the left edge and highlights it
							// without notifying the listener.
							leftRulerPixels = v.getLeft();
							TripStripeView.this.smoothScrollTo(leftRulerPixels, 0);
							highlightView(v);
						}
					}
				}
			}
			
			scroller.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	@Override
    public void onPause() {

		// Stops automatic scrolling and enables column clicks again.
		scroller.removeCallbacks(scrollRunnable);
		navigatonModeRunning = false;
	}

	@Override
	public void onResume() {

		// Starts automatic scrolling at once and disables column clicks until onPause.
		scroller.post(scrollRunnable);
		navigatonModeRunning = true;
	}

	@Override 
    public boolean onTouchEvent(MotionEvent ev) {
        
		// A finger down cancels the pending automatic scroll. Lifting the finger schedules the
		// next run after UPDATE_DELAY_AFTER_USER_INTERACTION and starts polling for the end of the
		// scroll. The event is always passed on, so scrolling itself works normally.
		if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            
        	scroller.removeCallbacks(scrollRunnable);
        }
		else 
		if ( ev.getAction() == MotionEvent.ACTION_UP) {
            
			scroller.postDelayed(scrollRunnable, UPDATE_DELAY_AFTER_USER_INTERACTION);
        	
            startListenForScrollEndTask();
        }

        return super.onTouchEvent(ev);
	}

    public void startListenForScrollEndTask() {
        // Stores the current scroll X so the first poll compares against the position at the
        // moment the finger was lifted.
        scrollingInitPosition = getScrollX();
        postDelayed(scrollHasEndedTask, scrollHasEndedCheckIn);
    }

	/**
	 * Replaces all columns with those for the given trip and shows the stripe. columnParams is
	 * shared by every content column: weight 1, a 2 px right margin and centred gravity.
	 */
	@Override
	public void setTrip(final Trip trip) {
		
		// store trip
		this.trip = trip;
		
		// show this stripe view
		setVisibility(View.VISIBLE);

		container.removeAllViews();
		partialTripsDepartureTimestamps.clear();
        final LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        columnParams.weight = 1;
        columnParams.setMargins(0, 0, 2,0);
        columnParams.gravity = Gravity.CENTER;
        
        // Resets the scroll, so a new trip starts at its overview column.
        try{
        	//move scroll position to start position 
            scrollTo(0, 0);
        }catch(Exception e){
        	e.printStackTrace();
        }
        
		// add overview	
		try{
			generateOverviewView(trip, columnParams);
		}catch(Exception e){
			handleException(e);
		}

		try{
			
			// add all partial trips
	        for (int i = 0; i < trip.getPartialTripCount(); i++) {
	
	            final PartialTrip partialTrip = trip.getPartialTrip(i);
	            
	            // Mot codes 100, 107 and 106 get turn instruction columns; every other code gets a
	            // public transport column.
	            if((partialTrip.getMot() == 100) || (partialTrip.getMot() == 107) || (partialTrip.getMot() == 106)){
	            	
	            	// set the turn instructions for walking
	            	generateTurnInstructionsView(partialTrip, columnParams);
	            }
	            else{
	            	
	            	// set the public transport view
	            	generatePublicTransportView(partialTrip, columnParams);
	            }
	            
	            // add the current particular trip departure timestamp
				partialTripsDepartureTimestamps.add(partialTrip.getDepartureStamp());
	        }
		}catch(Exception e){
			handleException(e);
		}
	}

	@Override
	public void setTripStripeListener(TripStripeViewClickListener tripStripeListener) {
		this.tripStripeListener = tripStripeListener;
	}
	
	/**
	 * Returns an empty string for null. Text of at least length characters is cut to length
	 * characters plus an ellipsis, e.g. an 18-character name with length 18 becomes 19 characters;
	 * shorter text is returned as is.
	 */
	protected String shortenText(String text, int length){
		
		if(text == null)
			return "";
		
		return (text.length() >= length) ? (text.substring(0,length) + "\u2026") : (text);
	}
	
	public TripStripeView(Context context) {
		super(context);
		init();
	}
	
	public TripStripeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public TripStripeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
}
