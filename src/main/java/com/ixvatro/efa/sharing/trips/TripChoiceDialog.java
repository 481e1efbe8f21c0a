/*
 * Shows a dialog that lists the trips held in the global data under "Trips", each as a selectable
 * row, and reports the user's choice to a TripSelectionListener. init runs from onStart. It
 * inflates the layout, wires the done and cancel buttons and adds one SelectableTripView per trip,
 * with the dialog as each row's selection listener. onSelectionChanged keeps a single row checked
 * when multiple choice is off. On done, getSelectedTrips collects the checked rows in display
 * order.
 */
package com.ixvatro.efa.sharing.trips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.trip.SelectableTripView;

import java.util.ArrayList;
import java.util.List;

public class TripChoiceDialog extends Dialog implements SelectableTripView.SelecetionListener {

    /**
     * Callback for the dialog's outcome; onTripsSelected receives the checked trips, which may be
     * an empty list, and onTripSelectionCanceled fires from the cancel button.
     */
    public interface TripSelectionListener {

        public void onTripsSelected(List<Trip> trips);
        public void onTripSelectionCanceled();
    }

    /**
     * Starts as true, so several rows may be checked until setMultipleChoice(false) is called; it
     * is read on every selection change, so it takes effect even while the dialog is showing.
     */
    private boolean isMultipleChoice=true;

    private LinearLayout tripList;
    private TripSelectionListener selectionListener=null;

    public TripChoiceDialog(Context context) {
        super(context);
    }

    public TripChoiceDialog(Context context, int themeId) {
        super(context, themeId);
    }

    public TripChoiceDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Walks the list's children in order and skips any view that is not a trip row, so the result
     * keeps display order; with nothing checked it returns an empty list.
     */
    protected List<Trip> getSelectedTrips() {

        List<Trip> trips = new ArrayList<Trip>();

        for (int i=0;i<tripList.getChildCount();i++) {
            View v = tripList.getChildAt(i);
            if (!(v instanceof SelectableTripView))
                continue;

            SelectableTripView stv = (SelectableTripView) v;

            if (stv.isSelected())
                trips.add(stv.getTrip());

        }

        return trips;

    }

    public TripSelectionListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * Because this runs from onStart, setContentView replaces any earlier content, and the rows
     * are rebuilt from the current global list each time the dialog starts.
     */
    private void init() {

        setTitle(I18n.get("TripSelectionTitle"));
        setContentView(getLayoutInflater().inflate(R.layout.trip_choice_dialog,null));

        Button done=(Button)findViewById(R.id.trip_choice_submit);

        // Done only notifies the listener; the dialog stays open unless the listener closes it.
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectionListener()!=null)
                    getSelectionListener().onTripsSelected(getSelectedTrips());
            }
        });

        Button cancel=(Button)findViewById(R.id.trip_choice_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectionListener()!=null)
                    getSelectionListener().onTripSelectionCanceled();
                // cancel() runs even without a listener, closing the dialog and firing any cancel
                // listener given to the constructor.
                cancel();
            }
        });

        tripList = (LinearLayout) findViewById(R.id.trip_list);

        // The global value must already hold a list of trips when the dialog starts; the raw cast
        // is not checked.
        ArrayList<Trip> trips = (ArrayList) GlobalDataManager.getInstance().getGlobalValue("Trips");

        for (Trip trip : trips) {
            SelectableTripView view = new SelectableTripView(getContext(),R.style.EfaView);
            view.setListener(this);
            view.setTrip(trip);
            tripList.addView(view);
        }

        tripList.postInvalidate();

    }

    public boolean isMultipleChoice() {
        return isMultipleChoice;
    }

    /**
     * Only a row that has just become selected, in single choice mode, clears the others;
     * deselecting a row changes nothing else. Unlike getSelectedTrips, this loop casts every
     * child, so the list must hold only trip rows.
     */
    @Override
    public void onSelectionChanged(SelectableTripView source) {

        // in single choice mode, deselect every other trip
        if (source.isSelected()&&!isMultipleChoice) {

            for (int i=0;i<tripList.getChildCount();i++) {

                View v = tripList.getChildAt(i);

                if (v==source)
                    continue;

                SelectableTripView stv = (SelectableTripView) v;

                stv.setSelected(false);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        init();
    }

    public void setMultipleChoice(boolean isMultipleChoice) {
        this.isMultipleChoice = isMultipleChoice;
    }

    public void setSelectionListener(TripSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
