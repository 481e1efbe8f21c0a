/*
 * Wraps a TripView and a CheckBox from an inflated layout, and the checkbox's state is the row's
 * selection state. Every change to the checkbox calls the registered SelecetionListener with this
 * view. That includes changes made in code through setSelected and setTrip, not only taps.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Trip;

/**
 * View to display data of a Trip including a checkbox for selection purposes
 *
 */
public class SelectableTripView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Receives the view itself so the handler can read getTrip and isSelected.
	 */
	public interface SelecetionListener{
		void onSelectionChanged(SelectableTripView stv);
	}
	
	private final TripView tripView;
	private final CheckBox checkbox;
	
	private SelecetionListener listener = null;
	
	public SelectableTripView(Context context, int tripViewStyle) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View llSelTrip = inflater.inflate(R.layout.selectable_trip_view, null);
        
        tripView = (TripView) llSelTrip.findViewById(R.id.selectable_trip_view);
        tripView.setPadding(10, 10, 10, 10);        

        checkbox = (CheckBox) llSelTrip.findViewById(R.id.selectable_trip_checkbox);
        
        // Changes that happen before setListener is called are dropped because the listener is
        // still null.
        checkbox.setOnCheckedChangeListener(this);
        
        this.addView(llSelTrip);
	}

	/**
	 * @return the trip
	 */
	public Trip getTrip() {
		return tripView.getTrip();
	}


	/**
	 * @return the selection status
	 */
	public boolean isSelected() {
		// Overrides View.isSelected so that it reports the checkbox instead of the view's own
		// selected flag.
		return checkbox.isChecked();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (listener!=null)
			listener.onSelectionChanged(SelectableTripView.this);
	}

	/**
	 * @param listener the listener to set
	 */
	public void setListener(SelecetionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * @param selected sets the selection status
	 */
	public void setSelected(boolean selected) {
		// CompoundButton calls its listener only when the state really changes, so setting the
		// current value sends no event.
		this.checkbox.setChecked(selected);
	}
	
	/**
	 * @param trip the trip to set
	 */
	public void setTrip(Trip trip) {

        // Unchecking first means a reused view starts out unselected. If it was checked, the
        // listener fires while getTrip still returns the old trip.
        this.checkbox.setChecked(false);
		this.tripView.setTrip(trip);
        // postInvalidate schedules a redraw and can be called from any thread.
        postInvalidate();
	}
}
