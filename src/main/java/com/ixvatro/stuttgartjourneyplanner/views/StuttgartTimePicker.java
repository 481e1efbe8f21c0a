/*
 * Dialog fragment showing a 24-hour TimePicker, optionally preset from a long, that returns
 * today's date with the chosen hour and minute as epoch milliseconds. The preset comes from
 * setSelectedTimeTime or from the SelectedTime argument, which wins when present. onCreateDialog
 * applies it, builds the view and wires Done to the listener along with a flag telling whether the
 * wheels were moved.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StuttgartTimePicker extends DialogFragment {

	private TimePicker timePicker;
	private boolean timeChanged = false;
	/**
	 * -1 means no preset; otherwise an HHmm number such as 930 or 1745, or epoch milliseconds.
	 */
	private long selectedTime = -1;
	public DatePickerDialogListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Arguments are read here, so a value in them replaces one set through
		// setSelectedTimeTime.
		if (getArguments() != null) {
			if (getArguments().containsKey("SelectedTime")) {
				selectedTime = getArguments().getLong("SelectedTime");
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_time_picker, null);
		builder.setView(view);

		LinearLayout pickerLayout   = (LinearLayout) view.findViewById(R.id.time_picker_layout);

		timePicker = (TimePicker) inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.VVSPicker)).inflate(R.layout.time_picker, pickerLayout, false);
		pickerLayout.addView(timePicker);

        timePicker.setIs24HourView(true);
		timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

		if (selectedTime != -1) {
			try {
                String selectedTimeString = String.valueOf(selectedTime);
				// Pads a three-digit value to four, e.g. 930 becomes "0930" and parses as 09:30;
				// after one pass the length is 4, so the loop runs at most once.
				while (selectedTimeString.length() == 3) {
					selectedTimeString = "0" + selectedTimeString;
				}

                if (selectedTimeString.length() == 4) {
					SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
					Date date = timeFormat.parse(selectedTimeString);
					timePicker.setCurrentHour(date.getHours());
					timePicker.setCurrentMinute(date.getMinutes());
				}
                else {
                    // Any other length is read as epoch milliseconds, and its hour and minute in
                    // the default time zone are shown.
                    Date date = new Date();
                    date.setTime(selectedTime);
                    timePicker.setCurrentHour(date.getHours());
                    timePicker.setCurrentMinute(date.getMinutes());
                }
			}
			catch (Exception e) {
				// On failure the picker keeps its default time.
				e.printStackTrace();
			}
		}

        // Registered after the preset is applied, so only user edits set timeChanged.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                timeChanged = true;
            }
        });

        //CORRECTLY WIDTH THE LIST/PICKER ELEMENTS
        timePicker.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Runs once on the first draw and gives both wheel children the mean of their
				// widths; a layout that does not match the expected structure is only logged.
				timePicker.getViewTreeObserver().removeOnPreDrawListener(this);
				try {
					LinearLayout.LayoutParams params;
					LinearLayout hourPicker = (LinearLayout) ((LinearLayout) timePicker.getChildAt(0)).getChildAt(0);
					LinearLayout minutePicker = (LinearLayout) ((LinearLayout) timePicker.getChildAt(0)).getChildAt(0);

					View childHour = hourPicker.getChildAt(0);
					View childMinute = minutePicker.getChildAt(2);

					int height = (childHour.getWidth() + childMinute.getWidth()) / 2;

					params = new LinearLayout.LayoutParams(height, LinearLayout.LayoutParams.WRAP_CONTENT);

					childHour.setLayoutParams(params);
					childMinute.setLayoutParams(params);
				} catch (Exception e) {
                    e.printStackTrace();
				}
				return true;
			}
		});

		Button doneButton = (Button) view.findViewById(R.id.connections_date_dialog_done_button);
        doneButton.setTypeface(null, Typeface.NORMAL);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Starts from now, so the result is today's date with the picked hour and minute,
                // and seconds and milliseconds are those of the moment Done is pressed.
                Date date = new Date();

				int currentHour = timePicker.getCurrentHour();
				int currentMinute = timePicker.getCurrentMinute();

				date.setHours(currentHour);
				date.setMinutes(currentMinute);

                // Without a listener the choice is dropped and the dialog just closes.
                if (listener != null) {
                    listener.timePickerDoneButtonClicked(date.getTime(), timeChanged);
                }
				dismiss();
			}
		});

		return builder.create();
	}

	public void setSelectedTimeTime(long millis) {
		selectedTime = millis;
	}

	/**
	 * Receives the result as epoch milliseconds and whether the wheels were moved.
	 */
	public interface DatePickerDialogListener {
		void timePickerDoneButtonClicked(long millis, boolean didChangeSelection);
	}

}
