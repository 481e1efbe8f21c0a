/*
 * Builds an AlertDialog with a NumberPicker for choosing a delay threshold in minutes for a
 * monitored journey. The constructor takes the journey's current threshold as the start value,
 * onValueChange tracks the picker in selectedMinutes, and Confirm writes that value into the
 * journey's filter and notifies OnThresholdChangedListener. Cancel leaves the journey unchanged.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

public class ThresholdSelectionDialogDialog implements NumberPicker.OnValueChangeListener {

	/**
	 * Start value when the journey's filter holds -1.
	 */
	private int selectedMinutes = 10;
	private int maxTimeSelection = 60;

    private Context context;
    private StuttgartJourneyPlannerMainActivity mainActivity;
    private TripMonitoringJourney journey;
	private NumberPicker numberPicker;
	private ThresholdSelectionDialogDialog.OnThresholdChangedListener onThresholdChangedListener;

	public ThresholdSelectionDialogDialog(Context context, StuttgartJourneyPlannerMainActivity mainActivity, OnThresholdChangedListener onThresholdChangedListener, TripMonitoringJourney journey) {
		this.context = context;
        this.mainActivity = mainActivity;
        this.onThresholdChangedListener = onThresholdChangedListener;
        this.journey = journey;

        // -1 in the filter means no threshold is set, keeping the default of 10.
        if (this.journey.getFilter().getThreshold() != -1) {
            this.selectedMinutes = this.journey.getFilter().getThreshold();
        }
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.trip_monitoring_fragment_notify_from);

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.dialog_delay_notification_settings, null);

		builder.setView(layout)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						ThresholdSelectionDialogDialog.this.journey.getFilter().setThreshold(selectedMinutes);

						onThresholdChangedListener.onThresholdChanged(journey);

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
		// Looked up after show(), once the dialog's content view is in place.
		numberPicker = dialog.findViewById(R.id.number_picker);

		// Values run from 3 to maxTimeSelection, and each label is built from i + 3 so the first
		// label reads 3 minutes, matching the minimum.
		numberPicker.setMinValue(3);
		numberPicker.setMaxValue(this.maxTimeSelection);
		String[] displayedValues = new String[this.maxTimeSelection-1];
		for (int i = 0; i < this.maxTimeSelection-1; i++) {
			displayedValues[i] = String.valueOf(i + 3) + " " + this.context.getResources().getString(R.string.trip_monitoring_fragment_minutes_delay);
		}
		numberPicker.setDisplayedValues(displayedValues);
		numberPicker.setValue(this.selectedMinutes);
		// Without wrapping the wheel stops at its ends instead of jumping from one end to the
		// other.
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setOnValueChangedListener(this);
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Only remembered here; the journey changes on Confirm.
		this.selectedMinutes = newVal;
	}

    public interface OnThresholdChangedListener {
        void onThresholdChanged(TripMonitoringJourney journey);
    }
}
