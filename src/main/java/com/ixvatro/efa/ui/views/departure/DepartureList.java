/*
 * Shows a collapsible block of departures for one stop: a header row, a spacer, then one
 * DepartureView per entry, stacked vertically. The departures and departureViews lists run in
 * parallel. While the block is expanded, entry i of each sits at child index i + 2, behind the
 * header and spacer, and addDeparture, the next-stop methods and removeDeparture all rely on that
 * offset. Tapping the header's icon or label calls toggleMinimized, which rebuilds the children
 * through updateDeparturesInternally.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.CompassButton;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class DepartureList extends LinearLayout
{
	private DepartureListSpec spec = null;
	/**
	 * Same order as departureViews; it can also hold next-stop rows from
	 * showNextStopsForDeparture, each placed directly after its parent.
	 */
	private ArrayList<Departure> departures;
	private ArrayList<DepartureView> departureViews;
	private Animation growAnimation;
	private DepartureHeaderView header = null;
	/**
	 * When true, only the header is attached; addDeparture still records entries but attaches no
	 * view.
	 */
	private boolean isMinimized = false;
	/**
	 * A 20-pixel gap under the header, counted in the +2 child offset.
	 */
	private LinearLayout spacer;
	private Bitmap minimizedIcon, maximizedIcon;
	private Odv departurePoint;
	private OnClickListener listener;

	public DepartureList(Context context, DepartureListSpec spec, OnClickListener listener)
	{
		super(context);
		this.spec = spec;
		this.listener = listener;
		this.initDefault(context);
	}

	public DepartureList(Context context, AttributeSet attrs, DepartureListSpec spec, OnClickListener listener)
	{
		super(context, attrs);
		this.spec = spec;
		this.listener = listener;
		this.initDefault(context);
	}
	
	public DepartureList(Context context, AttributeSet attrs, String headerText, 
			ArrayList<Departure> departures, DepartureListSpec spec, OnClickListener listener)
	{
		super(context, attrs);
		this.spec = spec;
		this.listener = listener;
		this.initDefault(context);
		this.setHeader(headerText);
		this.setDepartures(departures);
	}

	/**
	 * Needs spec already set, since the icons, view ids and header style come from it. The header
	 * is inflated into itself and onFinishInflate is then called by hand, so its child views are
	 * found before setListener uses them. setDepartures(null) then clears both lists and rebuilds
	 * the children.
	 */
	protected void initDefault(Context context)
	{
		this.removeAllViews();
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(0, 0, 0, 10);

		/* Initialize fields and components */
		this.maximizedIcon = BitmapFactory.decodeResource(this.getResources(), this.spec.maximizedIconID);
		this.minimizedIcon = BitmapFactory.decodeResource(this.getResources(), this.spec.minimizedIconID);
		this.header = new DepartureHeaderView(context, this.spec.statusIconID, this.spec.headerLabelID, 
				this.spec.headerButtonID, this.spec.departureHeaderStyle);
		LayoutInflater inflater = 
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(this.spec.headerViewID, this.header);
		this.header.onFinishInflate();
		this.header.setListener(this.listener);
		this.addView(this.header);
		this.spacer = new LinearLayout(this.getContext());
		this.spacer.setMinimumHeight(20);
		this.addView(this.spacer);
		this.setDepartures(null);
		this.growAnimation = new ScaleAnimation(1F,1F,0F,1F);
		this.growAnimation.setDuration(300);
	}

	/**
	 * Inserts at the first entry whose time is strictly later, so equal times keep arrival order:
	 * for 10:00, 10:05, 10:05, a new 10:05 goes to index 3. A view added to an empty list gets 10
	 * pixels of top padding, later ones 5.
	 */
	public synchronized void addDeparture(Departure departure)
	{		
		if (this.departures == null)
		{
			this.departures = new ArrayList<Departure>();
			this.departureViews = new ArrayList<DepartureView>();
		}
		boolean inserted = false;
		int insertPosition = 0;
		boolean useRealTime = true;
		long curDepTime = (long)0;
		int dtype = 5;
		if (this.departureViews.size() == 0) {
			dtype = 10;
		}
		// Planned times decide the order only when Departures_DisplayType is set and starts with
		// "DelayOnly"; otherwise real-time values do.
		if (AppConfig.getInstance().Departures_DisplayType != null && 
			(AppConfig.getInstance().Departures_DisplayType == null ||
			AppConfig.getInstance().Departures_DisplayType.startsWith("DelayOnly")))
		{
			useRealTime = false;
		}
		else
		{
			useRealTime = true;
		}
		if (useRealTime) {
			curDepTime = departure.getRealtimeDepartureTime();
		}
		else
		{
			curDepTime = departure.getPlannedDepartureTime();
		}
		DepartureView newView = newDepartureView(departure, dtype);
		for (int i = 0; i < this.departures.size(); i++)
		{
			Departure dep = this.departures.get(i);
			long compareDate = 0;
			if (useRealTime)
			{
				compareDate = dep.getRealtimeDepartureTime();
			}
			else
			{
				compareDate = dep.getPlannedDepartureTime();
			}
			if (curDepTime < compareDate)
			{
				this.departures.add(i, departure);
				this.departureViews.add(i, newView);
				inserted = true;
				insertPosition = i;
				break;
			}
		}
		if (!inserted)
		{
			insertPosition = this.departures.size();
			this.departures.add(departure);
			this.departureViews.add(newView);
		}
		if (!this.isMinimized){
			this.addView(newView, (insertPosition + 2));
			this.postInvalidate();
		}
	}
	
	/**
	 * Minutes left are computed with integer division, which truncates toward zero: 30 s past
	 * gives 0 and is kept, 90 s past gives -1 and is removed, and only while
	 * Departures_RemoveDeparturesWithNegativeTimes is set. Matches are collected first so
	 * departureViews isn't changed during iteration.
	 */
	public synchronized void checkForInvalidDepartures()
	{
		ArrayList<Departure> departuresToBeRemoved = new ArrayList<Departure>();
		int now = 0;
		for (DepartureView view : this.departureViews) 
		{
			now = (int)((view.getDeparture().getRealtimeDepartureTime() - DateTimeHelper.now()) / 60000);
			if (AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes && now < 0)
			{
				departuresToBeRemoved.add(view.getDeparture());
			}
		}
		for (Departure dep : departuresToBeRemoved)
		{
			this.removeDeparture(dep);
		}
		departuresToBeRemoved.clear();
	}

	public synchronized int getDepartureCount() 
	{
		return this.departures.size();
	}
	
	public Odv getDeparturePoint()
	{
		return this.departurePoint;
	}

	public DepartureHeaderView getHeader()
	{
		return this.header;
	}

	/**
	 * Matches d by identity. Its rows are taken to be the getNextStops().size() entries right
	 * after it. Each pass removes list index departureIndex + 1 and child departureIndex + 2, and
	 * the next row slides into that slot. The parent gets its separator back.
	 */
	public void hideNextStopsForDeparture(Departure d)
	{
		int departureIndex = -1;
		
		for (int i = 0; i < this.departures.size(); i++)
		{
			if (this.departures.get(i) == d)
			{
				departureIndex = i;
				break;
			}
		}
		if (departureIndex > -1)
		{
			DepartureView depView = this.departureViews.get(departureIndex);
			if (depView.areChildEventsShown())
			{
				depView.setShowSeparator(true);
				for (int i = 0; i < d.getNextStops().size(); i++)
				{
					this.removeViewAt(departureIndex + 2);
					this.departures.remove(departureIndex+1);
					this.departureViews.remove(departureIndex+1);
				}
				depView.setChildEventsShown(false);
			}
		}
		this.postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * Collapses the next-stop rows first. They all lie after idx, so idx still points at this
	 * departure when it is removed.
	 */
	public synchronized void removeDeparture(Departure departure)
	{
		int idx = this.departures.indexOf(departure);
		if (idx != -1)
		{
			this.hideNextStopsForDeparture(departure);
			this.departures.remove(idx);
			DepartureView view = this.departureViews.get(idx);
			this.departureViews.remove(idx);
			this.removeView(view);
		}
	}

	/**
	 * The header changes only for a departure board. Distance is measured from the global "Origin"
	 * value, or else the current Odv. It is shown only if that point has coordinates other than -1
	 * and a map name other than "NETWORK"; otherwise -1 clears it. It is 0 when the origin is a
	 * stop with the same ID.
	 */
	public void setDeparturePoint(Odv departurePoint, boolean isDepartureBoard)
	{
		this.departurePoint = departurePoint;
		if (isDepartureBoard)
		{
			String headerText = departurePoint.getName();
			int distance = -1;
			this.header.setTarget(departurePoint);
			Odv originDeparturePoint = (Odv)GlobalDataManager.getInstance().getGlobalValue("Origin");
			if (originDeparturePoint == null)
				originDeparturePoint = GlobalDataManager.getInstance().getCurrentOdv();
			if (originDeparturePoint != null && 
					(originDeparturePoint.getCoordX() != -1 && originDeparturePoint.getCoordY() != -1) &&
					!originDeparturePoint.getMapName().equals("NETWORK"))
			{
				distance = originDeparturePoint.distanceTo(departurePoint);
				if (originDeparturePoint.getType().equals("stop"))
				{
					if (departurePoint.getID().equals(originDeparturePoint.getID()))
					{
						distance = 0;
					}
				}
				this.header.setDistance(distance);
			}
			else
			{
				this.header.setDistance(-1);
			}
			this.header.setHeader(headerText);
		}
	}
	
	/**
	 * The list is stored, not copied, so later additions and removals change the caller's list. A
	 * null list leaves only the header and spacer. Top padding is 10 for the first view and 5 for
	 * the rest.
	 */
	public void setDepartures(ArrayList<Departure> departures)
	{
		this.departures = departures;
		this.departureViews = null;
		if (departures != null)
		{
			this.departureViews = new ArrayList<DepartureView>();
			for (Departure departure : departures)
			{
				this.departureViews.add(newDepartureView(departure, (this.departureViews.size() == 0) ? 10 : 5));
			}
		}
		this.updateDeparturesInternally();
	}
	
	/**
	 * Only the top padding varies; every view reports clicks to the listener given at
	 * construction.
	 */
	private DepartureView newDepartureView(Departure departure, int topPadding)
	{
		DepartureView view = new DepartureView(this.getContext());
		view.setDeparture(departure);
		view.setPadding(5, topPadding, 5, 10);
		view.setOnClickListener(this.listener);
		return view;
	}
	
	/**
	 * Only swaps the field; the attached header changes at the next updateDeparturesInternally.
	 */
	public void setHeader(DepartureHeaderView header) 
	{
		this.header = header;
	}
	
	public void setHeader(String headerText) 
	{
		this.header.setHeader(headerText);
	}
	
	/**
	 * Each next stop becomes a synthetic Departure with d as parent, holding the stop's name,
	 * coordinates and times, shown with the plain layout. A stop lacking real time gets planned
	 * time plus d's positive delay unless TripEvents_DisplayType starts with "DelayOnly". With
	 * 10:00 planned and 10:03 real, a stop planned at 10:10 becomes 10:13. This is written into
	 * the stop object itself. Row i goes to list index departureIndex + 1 + i and child index
	 * departureIndex + 2 + i.
	 */
	public void showNextStopsForDeparture(Departure d)
	{
		int departureIndex = -1;
		
		for (int i = 0; i < this.departures.size(); i++)
		{
			if (this.departures.get(i) == d)
			{
				departureIndex = i;
				break;
			}
		}
		if (departureIndex > -1)
		{
			DepartureView depView = this.departureViews.get(departureIndex);
			depView.setShowSeparator(false);
			long delay = d.getRealtimeDepartureTime() - d.getPlannedDepartureTime();
			for (int i = 0; i < d.getNextStops().size(); i++)
			{
				Odv nextStop = d.getNextStops().get(i);
				if (nextStop.getRealTime() == -1 && delay > 0 && 
					!AppConfig.getInstance().TripEvents_DisplayType.startsWith("DelayOnly"))
				{
					nextStop.setRealTime(nextStop.getPlannedTime() + delay);
				}

				// A stop still at -1 shows its planned time and is marked as not monitored.
				boolean isRealtimeMonitored = nextStop.getRealTime() != -1;
				Departure newDep = new Departure();
				newDep.setParentDeparture(d);
				newDep.setRealtimeMonitored(isRealtimeMonitored);
				newDep.setLine(d.getLine());
				newDep.getDeparturePoint().setCoords(nextStop.getCoordX(), nextStop.getCoordY());
				newDep.getDeparturePoint().setName(nextStop.getName());
				newDep.getDeparturePoint().setPlannedTime(nextStop.getPlannedTime());
				newDep.getDeparturePoint().setRealTime((isRealtimeMonitored) ? nextStop.getRealTime() : 
								nextStop.getPlannedTime());
				DepartureView newView = new DepartureView(this.getContext(), R.layout.departure_view_plain);
				newView.setFirstTripEvent(i == 0);
				newView.setLastTripEvent(i == (d.getNextStops().size()-1));
				// Only the last row carries a separator, so the group ends with one line while the
				// parent's separator is hidden.
				newView.setShowSeparator(i == (d.getNextStops().size() - 1));
				newView.setOnClickListener(this.listener);
				newView.setDeparture(newDep);
				newView.setChildEventsShown(true);
				if (!this.isMinimized)
				{
					newView.startAnimation(this.growAnimation);
					this.addView(newView, departureIndex + 2 + i);
					this.departures.add(departureIndex + 1 + i, newDep);
					this.departureViews.add(departureIndex + 1 + i, newView);
				}
			}
			departureViews.get(departureIndex).setChildEventsShown(true);
		}
		this.postInvalidate();
	}

	public boolean toggleMinimized()
	{
		this.isMinimized = !this.isMinimized;
		this.updateDeparturesInternally();
		return this.isMinimized;
	}

	/**
	 * Rebuilds all children: the header, then, when expanded, the spacer and each view in list
	 * order, which restores the +2 offset. It needs the header already inflated for its status
	 * icon.
	 */
	protected void updateDeparturesInternally() 
	{
		this.removeAllViews();
		if (this.header != null) {
			this.addView(this.header);
		}
		if (!this.isMinimized) 
		{
			this.header.statusIcon.setImageBitmap(this.maximizedIcon);
			this.addView(this.spacer);
			if (this.departureViews != null)
			{
				for (int i = 0; i < this.departureViews.size(); i++)
				{
					addView(departureViews.get(i));
				}
			}
		} else {
			this.header.statusIcon.setImageBitmap(this.minimizedIcon);
		}
		this.postInvalidate();
	}

	/**
	 * Walks the attached children, so nothing happens while minimized. Each view is reset to -1,
	 * then set to 100 once a known real time (above 0) has passed.
	 */
	public void updateDepartureProgress() 
	{
		long now = System.currentTimeMillis();
		for (int i = 0; i < this.getChildCount(); i++)
		{
			if (this.getChildAt(i) instanceof DepartureView)
			{
				DepartureView dv = (DepartureView)this.getChildAt(i);
				dv.setProgressOfTripEvent(-1);
				if (dv.getDeparture().getRealtimeDepartureTime() > 0)
				{
					if (now > dv.getDeparture().getRealtimeDepartureTime())
					{
						dv.setProgressOfTripEvent(100);
					}
				}
			}
		}
		this.postInvalidate();
	}
	
	public class DepartureHeaderView extends LinearLayout
	{
		private ImageView statusIcon;
		private TextView label = null;
		private CompassButton mapButton = null;
		private final int statusIconID, labelViewID, buttonViewID;
		private String stopName;
		private int distance;
		protected boolean isMinimized;
		private float fontSizeBold;
		private float fontSizeDiscreet;
		private int colorBold;
		private int colorDiscreet;

		public DepartureHeaderView(final Context context, final int statusIconID, 
				final int labelViewID, final int buttonViewID)
		{
			super(context);
			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;
		}
		
		/**
		 * Reads a typed array: 0 bold color, 1 discreet color, 2 bold size, 3 discreet size. The
		 * fallbacks are red, 20 and 16, and the sizes are pixels applied with COMPLEX_UNIT_PX.
		 */
		public DepartureHeaderView(final Context context, final int statusIconID, 
				final int labelViewID, final int buttonViewID, 
				final int departureHeaderStyle)
		{
			super(context);
			this.statusIconID = statusIconID;
			this.labelViewID = labelViewID;
			this.buttonViewID = buttonViewID;
			TypedArray ta = context.getResources().obtainTypedArray(departureHeaderStyle);
			this.colorBold = ta.getColor(0, Color.RED);
			this.colorDiscreet = ta.getColor(1, Color.RED);
			this.fontSizeBold = ta.getDimension(2, 20);
			this.fontSizeDiscreet = ta.getDimension(3, 16);
			ta.recycle();
		}

		public int getDistance()
		{
			return this.distance;
		}

		public CompassButton getMapButton()
		{
			return this.mapButton;
		}

		/**
		 * Both the icon and the label toggle the outer list; isMinimized keeps a copy of the
		 * returned state.
		 */
		@Override
		public void onFinishInflate()
		{
			this.statusIcon = (ImageView)this.findViewById(statusIconID);
			this.label = (TextView)this.findViewById(labelViewID);
			this.mapButton = (CompassButton)this.findViewById(buttonViewID);

			this.statusIcon.setOnClickListener(new View.OnClickListener(){
							
				@Override
				public void onClick(View v) {
					long start = System.currentTimeMillis();
					isMinimized = DepartureList.this.toggleMinimized();
					Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - start) + "ms.");
				}
				
			});
			
			this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSizeBold);
			this.label.setTextColor(this.colorBold);
			this.label.setTypeface(Typeface.DEFAULT_BOLD);
			this.label.setOnClickListener(new View.OnClickListener(){
							
				@Override
				public void onClick(View v) {
					long start = System.currentTimeMillis();
					isMinimized = DepartureList.this.toggleMinimized();
					Log.d("DepartureList", "Toggle minimized took " + (System.currentTimeMillis() - start) + "ms.");
				}
				
			});
			this.mapButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.fontSizeDiscreet);
			this.mapButton.setTextColor(this.colorDiscreet);
		}

		/**
		 * Input is meters; a negative value clears the text. With "ft", 2000 m becomes 6561 ft,
		 * and from 5280 ft on whole miles, giving "1mi". Otherwise values below 1000 show meters.
		 * Above that, km is shown with one truncated decimal and a comma below 10 km: 2345 gives
		 * "2,3km" and 12345 gives "12km".
		 */
		public void setDistance(int distance)
		{
			this.distance = distance;
			if (distance < 0) {
				this.mapButton.setText("");
				return;
			}
			String unit = AppConfig.getInstance().I18n_LengthUnit;
			if (unit != null && unit.equals("ft"))
			{
				int asFeet = (int)((double)distance * 3.2808399d);
				if ((double)asFeet < 5280)
				{
					this.mapButton.setText(asFeet + "ft");
				}
				else
				{
					this.mapButton.setText(((int)((double)asFeet / 5280d)) + "mi");
				}
			}
			else
			{
				if (distance < 1000) {
					this.mapButton.setText(distance + "m");
				} else {
					int meters = distance;
					int km = meters / 1000;
					int additionalMeters = (meters - (km * 1000)) / 100;
					String distLabel = "" + km;
					if (km < 10) {
						distLabel += "," + additionalMeters;
					}
					distLabel += "km";
					this.mapButton.setText(distLabel);
				}
			}
		}

		public void setHeader(String stopName)
		{
			this.stopName = stopName;
			this.label.setText(stopName);
			this.postInvalidate();
		}
		
		/**
		 * Without a map button, no listener is registered.
		 */
		public void setListener(OnClickListener listener) 
		{
			if (this.mapButton != null)
			{
				this.mapButton.setOnClickListener(listener);
			}
		}
		
		public void setMapButton(CompassButton mapButton)
		{
			this.mapButton = mapButton;
		}

		public void setTarget(Odv odv)
		{
			if (this.mapButton != null)
			{
				this.mapButton.setTarget(odv);
			}
		}
	}
}
