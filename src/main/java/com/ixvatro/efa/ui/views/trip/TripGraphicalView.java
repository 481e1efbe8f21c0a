/*
 * Draws a trip as a strip laid out along a time axis, horizontal or vertical. refreshView rebuilds
 * the strip from scratch. It adds an optional leading filler that offsets the trip by its start
 * time relative to refTime and shows the departure time. Each partial trip follows as an inflated
 * frame whose length is its duration in minutes times pixelsPerMinute, coloured by mode, and a
 * grey wait frame sits between consecutive legs. A fixed trailing frame shows the arrival time.
 * The setters only store values, so callers set trip, scale, reference time and orientation, then
 * call refreshView to see the result.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;

public class TripGraphicalView extends FrameLayout
{
	private LinearLayout 	partialTripRoot;
	private Trip 			trip;
	/**
	 * Size across the time axis, taken as 0.4 of the screen density; at 480 dpi this is 192 px.
	 */
	private int				breadth;
	protected float 		pixelsPerMinute;
	/**
	 * Epoch milliseconds the strip is aligned to; a value of 0 or less turns off the leading
	 * offset.
	 */
	protected long			refTime;
	/**
	 * Both orientation fields hold LinearLayout.HORIZONTAL (0) or VERTICAL (1), so they can be
	 * passed straight to setOrientation.
	 */
	protected int			timeAxisOrientation; // 0 = horizontal, 1 = vertical
	protected int			tripListAxisOrientation; // opposite of timeAxisOrientation

	public TripGraphicalView(Context context) {
		super(context);
		trip = null;
        pixelsPerMinute = 100.0f;
		refTime = 0;
		timeAxisOrientation = 1;
		tripListAxisOrientation = 0;
		// init reads timeAxisOrientation, so every constructor sets the defaults before calling
		// it.
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		trip = null;
        pixelsPerMinute = 100.0f;
		refTime = 0;
		timeAxisOrientation = 1;
		tripListAxisOrientation = 0;
		init();
	}

	public TripGraphicalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		trip = null;
        pixelsPerMinute = 100.0f;
		refTime = 0;
		timeAxisOrientation = 1;
		tripListAxisOrientation = 0;
		init();
	}

	/**
	 * Looks up a colour resource named "mot" plus the mode number, so mode 5 reads "mot5". A
	 * missing resource makes getIdentifier return 0, and the result is then a semi-transparent
	 * red.
	 */
	protected int getColor(int mot) {
		int resID = this.getContext().getResources().getIdentifier("mot" + mot, "color", this.getContext().getPackageName());
		if (resID != 0)
		{
			return this.getContext().getResources().getColor(resID);
		}
		else
		{
			return 0xaaff0000;
		}
	}

	public float getPixelsPerMinute() {
		return pixelsPerMinute;
	}

	public int getTimeAxisOrientation() {
		return timeAxisOrientation;
	}

	public Trip getTrip() {
		return trip;
	}

	private void init()
	{
		breadth = (int)(getResources().getDisplayMetrics().densityDpi * 0.4);
		
		// Clears any children so that partialTripRoot is the only child of this frame.
		this.removeAllViews();
		partialTripRoot = new LinearLayout(getContext());
		partialTripRoot.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Set here from the constructor default of vertical; setTimeAxisOrientation re-orients
		// this root.
		partialTripRoot.setOrientation(timeAxisOrientation);

		this.addView(partialTripRoot);
	}

	public void refreshView()
	{
		partialTripRoot.removeAllViews();

		// The 20 px padding goes on the two sides across the time axis, never along it.
		if (timeAxisOrientation == 1) {
			partialTripRoot.setPadding(20, 0, 20, 0);
		} else {
			partialTripRoot.setPadding(0, 20, 0, 20);			
		}

		// With no trip the root is left empty but padded.
		if (trip == null) return;

		int breadth = this.breadth;

		int distanceFromStart = 0;
		if(refTime > 0)
		{
			// Integer division truncates to whole minutes. An origin 90 s after refTime gives 1
			// minute, which is 100 px at the default scale. An origin before refTime gives a
			// negative value, and then no filler is added.
			int minutesFromStart = (int)((trip.getOrigin().getRealTime()-refTime) / (60*1000));
			distanceFromStart = (int)(minutesFromStart * pixelsPerMinute);
		}

		if (distanceFromStart > 0)
		{
			TextView departureFiller = new TextView(this.getContext());
			departureFiller.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			departureFiller.setVisibility(View.VISIBLE);
			// Params are built as (length, breadth) for a horizontal axis and swapped below for a
			// vertical one.
			FrameLayout.LayoutParams departureFillerParams = new FrameLayout.LayoutParams(distanceFromStart, breadth);

			if (timeAxisOrientation == 1) {
				departureFillerParams.width = breadth;
				departureFillerParams.height = distanceFromStart;
			}
			departureFiller.setLayoutParams(departureFillerParams);
			String departureTimeText = "";
			// Compares against the global "DateTime" value when one is set, else the current time.
			// A same-day departure shows only the time in black; any other day shows the date and
			// time in red.
			if (DateTimeHelper.isSameDay(GlobalDataManager.getInstance().hasGlobalValue("DateTime") ? (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime") : DateTimeHelper.now(), this.trip.getRealtimeDepartureStamp()))					
			{
				departureFiller.setTextColor(Color.BLACK);
				departureTimeText = DateTimeHelper.getTimeString(this.trip.getRealtimeDepartureStamp(),null);					
			}
			else
			{
				departureFiller.setTextColor(Color.RED);
				departureTimeText = DateTimeHelper.getDateString(this.trip.getRealtimeDepartureStamp(),"dd.MM.yy") + " " + DateTimeHelper.getTimeString(this.trip.getRealtimeDepartureStamp(),null);
			}
			departureFiller.setText(departureTimeText);
			partialTripRoot.addView(departureFiller);
		}



		for (int i=0; i < trip.getPartialTripCount(); i++)
		{
			PartialTrip pt = trip.getPartialTrip(i);
			PartialTrip nextPt = null;
			if (i < trip.getPartialTripCount() - 1) 
			{
				nextPt = trip.getPartialTrip(i+1);
			}

			// Uses the scheduled stamps and truncates, so a 4 min 30 s leg counts as 4 minutes,
			// which is 400 px at 100 pixels per minute.
			int minutes = (int)((pt.getArrivalStamp() - pt.getDepartureStamp()) / (60*1000));

			int mot = pt.getMot();
			int resizedThickness = (int)(minutes * pixelsPerMinute);
			int col = this.getColor(mot);

			LinearLayout container = createFrame(resizedThickness, breadth, col);

			// icon
			ImageView iconView = (ImageView)container.findViewById(R.id.mot_icon);
			iconView.setImageBitmap(ImageHelper.getLineIcon(this.getContext(), pt));

			// line name
			String lineNameShort = TripView.getLineNameAbbreviated(pt);
			TextView lineName = (TextView)container.findViewById(R.id.line_name);
			lineName.setText(lineNameShort);
			// The line name view is hidden when the abbreviation is null or empty.
			if (lineNameShort == null || lineNameShort.length() == 0)
			{
				lineName.setVisibility(View.GONE);
			}
			else
			{
				lineName.setVisibility(View.VISIBLE);					
			}

			// walk info
			int walkInfoTextViewID = this.getContext().getResources().getIdentifier("walk_info_distance", "id", this.getContext().getPackageName());
			TextView walkInfoDistanceView = null;
			TextView walkInfoTimeView = null;
			// The walk branch runs for mode 100 only when the distance view exists, and for mode
			// 99 in every case.
			if ((walkInfoTextViewID > 0 && pt.getMot() == 100) || (pt.getMot() == 99))
			{
				StringBuilder infotext = new StringBuilder();

				walkInfoDistanceView = (TextView)container.findViewById(walkInfoTextViewID);

				if (walkInfoDistanceView != null)
				{
					// Distance is shown as "ca. <metres>m" only when it is positive, and the same
					// test also decides whether the duration view below is visible.
					if (pt.getITDistance() > 0)
					{
						walkInfoDistanceView.setText(infotext.append("ca. ").append((int)pt.getITDistance()).append("m").toString());
						walkInfoDistanceView.setVisibility(View.VISIBLE);
					}
					else
					{
						walkInfoDistanceView.setVisibility(View.GONE);						
					}
				}

				// From here walkInfoTextViewID holds the duration view's id on walk legs, and the
				// size check below reads this value.
				walkInfoTextViewID = this.getContext().getResources().getIdentifier("walk_info_duration", "id", this.getContext().getPackageName());
				walkInfoTimeView = (TextView)container.findViewById(walkInfoTextViewID);
				if (walkInfoTimeView != null)
				{
					if (pt.getITDistance() > 0)
					{
						walkInfoTimeView.setText("" + DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(), false));
						walkInfoTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						walkInfoTimeView.setVisibility(View.GONE);						
					}
				}
			}

			// lineTowards stays null when the layout lacks line_towards, which is why the hiding
			// code below checks it first.
			int destinationTextViewID = this.getContext().getResources().getIdentifier("line_towards", "id", this.getContext().getPackageName());
			TextView lineTowards = null;
			if (destinationTextViewID > 0)
			{
				lineTowards = (TextView)container.findViewById(destinationTextViewID);						
				lineTowards.setText(pt.getTowardsText());
			}

			// alert
			ImageView alertIcon = (ImageView)container.findViewById(R.id.alert_icon);
			// The alert depends on the whole trip, not this leg, so every leg frame shows the same
			// icon. The icon is hidden when the bitmap is longer than the frame along the time
			// axis.
			if (this.trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || this.trip.hasReports())
			{
				alertIcon.setVisibility(View.VISIBLE);
				Bitmap iconForNote = TripView.getIconForNote(this.getContext(), this.trip.getMostImportantNote());
				alertIcon.setImageBitmap(iconForNote);

				if ((timeAxisOrientation == 0 && iconForNote.getWidth() > resizedThickness) || (timeAxisOrientation == 1 && iconForNote.getHeight() > resizedThickness))
				{
					alertIcon.setVisibility(View.GONE);
				}
			}
			else
			{
				alertIcon.setVisibility(View.GONE);
			}

			// correct size
			if ((walkInfoTextViewID > 0 && pt.getMot() == 100) || (pt.getMot() == 99))
			{
				if (resizedThickness < 100)
				{
					iconView.setVisibility(View.GONE);
					if (walkInfoDistanceView != null)
						walkInfoDistanceView.setVisibility(View.GONE);
					if (walkInfoTimeView != null)
						walkInfoTimeView.setVisibility(View.GONE);
					alertIcon.setVisibility(View.GONE);
				}
				else if (resizedThickness < 150)
				{
					iconView.setVisibility(View.GONE);
					if (walkInfoDistanceView != null)
						walkInfoDistanceView.setVisibility(View.GONE);
					alertIcon.setVisibility(View.GONE);
				}
				else if (resizedThickness < 250)
				{
					iconView.setVisibility(View.GONE);
					alertIcon.setVisibility(View.GONE);
				}					
			}				
			else
			{
				// For other legs, any frame under 150 px loses its icon, destination and alert;
				// both branches below hide the same views.
				if (resizedThickness < 70)
				{
					iconView.setVisibility(View.GONE);
					if (lineTowards != null)
					{
						lineTowards.setVisibility(View.GONE);
					}	
					alertIcon.setVisibility(View.GONE);
				}
				else if (resizedThickness < 150)
				{
					iconView.setVisibility(View.GONE);
					if (lineTowards != null)
					{
						lineTowards.setVisibility(View.GONE);
					}	
					alertIcon.setVisibility(View.GONE);
				}
			}

			container.requestLayout();
			partialTripRoot.addView(container);

			// wait
			if (nextPt != null)
			{
				// The wait is the gap from this leg's arrival to the next leg's departure, scaled
				// the same way and drawn in translucent grey.
				minutes = (int)((nextPt.getDepartureStamp() - pt.getArrivalStamp()) / (60*1000));
				resizedThickness = (int)(minutes * pixelsPerMinute);
				container = createFrame(resizedThickness, breadth, 0x44888888);
				container.setGravity(Gravity.CENTER);

				iconView = (ImageView)container.findViewById(R.id.mot_icon);
				Bitmap waitBitmap = ImageHelper.getBitmap(this.getContext(), "wait");
				iconView.setImageBitmap(waitBitmap);
				if (timeAxisOrientation == 0)
				{
					// createFrame pads 15 px on each side, so a 1-minute wait at 100 pixels per
					// minute leaves 70 px for the wait icon.
					int remainingSpaceInTheContainer = resizedThickness - container.getPaddingLeft() - container.getPaddingRight();
					if (waitBitmap.getWidth() > remainingSpaceInTheContainer)
					{
						iconView.setVisibility(View.GONE);						
					}
				}
				else if (timeAxisOrientation == 1)
				{
					int remainingSpaceInTheContainer = resizedThickness - container.getPaddingTop() - container.getPaddingBottom();
					if (waitBitmap.getHeight() > remainingSpaceInTheContainer)
					{
						iconView.setVisibility(View.GONE);						
					}
				}
				lineName = (TextView)container.findViewById(R.id.line_name);
				lineName.setVisibility(View.GONE);
				alertIcon = (ImageView)container.findViewById(R.id.alert_icon);
				alertIcon.setVisibility(View.GONE);

				container.requestLayout();
				partialTripRoot.addView(container); 					
			}
		}

		// The arrival frame has a fixed length of 100 px and a transparent background with no
		// padding. It reuses the line_name view to show the arrival time under the same same-day
		// rule as the departure.
		LinearLayout arrivalFiller = createFrame(100, breadth, 0x0);
		arrivalFiller.setGravity(Gravity.TOP);
		arrivalFiller.setPadding(0, 0, 0, 0);
		arrivalFiller.setBackgroundColor(Color.TRANSPARENT);
		TextView arrivalTextView = (TextView)arrivalFiller.findViewById(R.id.line_name);
		arrivalTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		String arrivalTimeText = "";
		if (DateTimeHelper.isSameDay(GlobalDataManager.getInstance().hasGlobalValue("DateTime") ? (Long)GlobalDataManager.getInstance().getGlobalValue("DateTime") : DateTimeHelper.now(), this.trip.getRealtimeArrivalStamp()))					
		{
			arrivalTextView.setTextColor(Color.BLACK);
			arrivalTimeText = DateTimeHelper.getTimeString(this.trip.getRealtimeArrivalStamp(),null);					
		}
		else
		{
			arrivalTextView.setTextColor(Color.RED);
			arrivalTimeText = DateTimeHelper.getDateString(this.trip.getRealtimeArrivalStamp(),"dd.MM.yy") + " " + DateTimeHelper.getTimeString(this.trip.getRealtimeArrivalStamp(),null);
		}
		arrivalTextView.setText(arrivalTimeText);		
		partialTripRoot.addView(arrivalFiller);

		// postInvalidate requests a redraw after the new children are added.
		this.postInvalidate();
	}

	/**
	 * Inflates one frame whose thickness runs along the time axis and breadth across it. In
	 * vertical mode the frame is also made vertical and the sizes are swapped; in horizontal mode
	 * it keeps the orientation from the layout. Every frame gets 15 px padding.
	 */
	private LinearLayout createFrame(int thickness, int breadth, int color) {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.partial_trip_frame, null);
		LayoutParams containerParams = new LayoutParams (thickness, breadth);

		// correct width and height if display is in vertical mode
		if (timeAxisOrientation == 1) {
			container.setOrientation(LinearLayout.VERTICAL);
			containerParams.width = breadth;
			containerParams.height = thickness;
		}

		container.setLayoutParams(containerParams);
		setBackgroundColor(container, color);
		container.setPadding(15, 15, 15, 15);
		return container;
	}

	private String getWalkInfoText(PartialTrip pt)
	{
		return "ca. " + (int)pt.getITDistance() + "m\n" + DateTimeHelper.getDurationString(pt.getDepartureStamp(), pt.getArrivalStamp(),false);

	}
	
	/**
	 * mutate() gives this view its own drawable before the first layer's colour is changed. The
	 * cast requires that layer 0 of the background resource is a GradientDrawable inside a
	 * LayerDrawable.
	 */
	protected void setBackgroundColor(LinearLayout alert, int color)
	{
		alert.setBackgroundResource(R.drawable.trip_view_graphical_background);
		((GradientDrawable)((LayerDrawable) alert.getBackground().mutate()).getDrawable(0)).setColor(color);
	}

	/**
	 * Takes effect at the next refreshView; the strip is not redrawn here.
	 */
	public void setPixelsPerMinute(float pixelsPerMinute) {	
		this.pixelsPerMinute = pixelsPerMinute;
	}

	public void setReferenceTime(long refTime) {
		this.refTime = refTime;
	}

	/**
	 * Values other than HORIZONTAL or VERTICAL leave both fields unchanged. Frames already built
	 * keep their sizes until refreshView rebuilds them.
	 */
	public void setTimeAxisOrientation(int orientation) {
		if (orientation == LinearLayout.HORIZONTAL) {
			this.timeAxisOrientation = LinearLayout.HORIZONTAL;
			this.tripListAxisOrientation = LinearLayout.VERTICAL;
		} else if (orientation == LinearLayout.VERTICAL) {
			this.timeAxisOrientation = LinearLayout.VERTICAL;
			this.tripListAxisOrientation = LinearLayout.HORIZONTAL;
		}
		partialTripRoot.setOrientation(this.timeAxisOrientation);
	}

	/**
	 * Stores the trip without drawing; call refreshView afterwards.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
	}
}
