/*
 * Dialog fragment that lets the user pick a day, a 24-hour time and arrival or departure, then
 * reports the choice through DatePickerDialogListener. initCalendar builds day labels from 180
 * days before to 180 days after today and finds the label of shownDate. onCreateDialog puts those
 * labels in a NumberPicker, presets the TimePicker from shownDate and wires the tab, quick-time
 * and Done buttons. shownDate, isArrival and listener are public fields read while the dialog is
 * built or confirmed, so the caller sets them beforehand. The quick buttons go through
 * updateTimePicker, and Done rebuilds a Date from the chosen label plus the picker's hour and
 * minute.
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
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class StuttgartDatePicker extends DialogFragment {

	private NumberPicker np;
	private TimePicker timePicker;
    private SimpleDateFormat sdf;
    public boolean isArrival;
    private RelativeLayout arrivalButton, departureButton;
    /**
     * One Calendar per day label, in the same order as the labels, so a picker index maps straight
     * to its day; getList appends to it and nothing clears it.
     */
    ArrayList<Calendar> calendarList = new ArrayList<>();
    /**
     * Index of the shown day in the label list; it is -1 when that day was not found there.
     */
    private int numberPickerIndex;
    /**
     * Year of the chosen day, appended to the label before it is parsed on Done.
     */
    private int calendarYear;
	/**
	 * Day and time the dialog opens on; initCalendar replaces a null value with now.
	 */
	public Date shownDate = new Date();
    String[] dateStringArray;

	/**
	 * Set by any user edit and cleared by the Now button; it is handed to the listener with the
	 * result.
	 */
	protected boolean didChange = false;
	public DatePickerDialogListener listener;

	/**
	 * Formats a day as its label and also replaces sdf, which the Done handler reuses to parse a
	 * label back; the format uses the default locale, so formatting and parsing agree.
	 */
	private String getDate(Calendar cal) {
        Date date = cal.getTime();
        sdf = new SimpleDateFormat("EE, dd.MMM yyyy");
        return sdf.format(date);
    }

    /**
     * Walks from startDate to endDate inclusive one day at a time, adding a label and a clone per
     * day; it advances the caller's startDate, and the clone keeps each stored day fixed while
     * startDate moves on.
     */
    private ArrayList<String> getList(Calendar startDate, Calendar endDate) {
		ArrayList<String> list = new ArrayList<>();

        while (startDate.compareTo(endDate) <= 0) {
			list.add(getDate(startDate));
            calendarList.add((Calendar) startDate.clone());
			startDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		return list;
	}

	/**
	 * Both ends keep the current time of day and endDate is taken a moment after startDate, so the
	 * walk includes the end day: 180 days back, today and 180 days ahead give 361 labels.
	 */
	private String[] initCalendar() {
		// Start date
		Calendar startDate = Calendar.getInstance();
		startDate.setTime(new Date());
        startDate.add(Calendar.DAY_OF_YEAR, -180);
        startDate.getTime();

		// End date
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(new Date());
        endDate.add(Calendar.DAY_OF_YEAR, 180);
        endDate.getTime();

		ArrayList<String> dateArrayList = getList(startDate, endDate);
        // This local array shadows the field of the same name; onCreateDialog stores the returned
        // array in the field.
        String[] dateStringArray = dateArrayList.toArray(new String[dateArrayList.size()]);

        Calendar cal = Calendar.getInstance();
        if (shownDate == null) {
            shownDate = new Date();
        }
        cal.setTime(shownDate);

        // Matching by label finds the day whatever its time of day; a shownDate outside the window
        // gives -1.
        numberPickerIndex = dateArrayList.indexOf(getDate(cal));

		return dateStringArray;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.date_picker, null);
		builder.setView(view);

        Calendar calendar = Calendar.getInstance();
        final int currentYear = calendar.get(Calendar.YEAR);
        // calendarYear stays at this year until a day is picked.
        calendarYear = currentYear;

        dateStringArray = initCalendar();

        LinearLayout nrPickerLayout = (LinearLayout) view.findViewById(R.id.nr_picker_layout);
		ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.VVSPicker);
        // Built in code with the VVSPicker theme wrapper so the picker takes that style, then
        // added to nr_picker_layout.
        np = new NumberPicker(ctw);

        nrPickerLayout.addView(np);

        // The range 0..length-1 with the labels as displayed values makes the picker value a
        // direct index into dateStringArray and calendarList.
        np.setMaxValue(dateStringArray.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(dateStringArray);

        // Set before the change listener is registered, so opening on shownDate does not count as
        // a change.
        np.setValue(numberPickerIndex);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker np, int selectedIndex, int newVal) {
                // Both branches end with the picked day's year, e.g. a day in January of next year
                // sets calendarYear to next year.
                int selectedYear = calendarList.get(newVal).get(Calendar.YEAR);
                if (selectedYear != currentYear) {
                    calendarYear = selectedYear;
                }
                else {
                    calendarYear = currentYear;
                }
                numberPickerIndex = newVal;
                didChange = true;
            }
        });

        LinearLayout pickerLayout = (LinearLayout) view.findViewById(R.id.time_picker_layout);

        timePicker = (TimePicker) inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.VVSPicker)).inflate(R.layout.time_picker, pickerLayout, false);
        pickerLayout.addView(timePicker);

        timePicker.setIs24HourView(true);

        // The deprecated Date getters give hour and minute in the default time zone; they are
        // applied before the time listener exists, so the preset is not counted as a change.
        timePicker.setCurrentHour(shownDate.getHours());
        timePicker.setCurrentMinute(shownDate.getMinutes());

        // Blocking descendant focus stops the picker's inner fields from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                didChange = true;
            }
        });

        //CORRECTLY WIDTH THE LIST/PICKER ELEMENTS
        timePicker.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so the widths are adjusted on the first draw only, not
                // before every frame.
                timePicker.getViewTreeObserver().removeOnPreDrawListener(this);
                try {
                    LinearLayout.LayoutParams params;
                    // Both lookups follow the same child path into the TimePicker's internal
                    // layout; that structure comes from the platform, so any failure is caught and
                    // the default widths stay.
                    LinearLayout hourPicker = (LinearLayout) ((LinearLayout) timePicker.getChildAt(0)).getChildAt(0);
                    LinearLayout minutePicker = (LinearLayout) ((LinearLayout) timePicker.getChildAt(0)).getChildAt(0);

                    View childHour = hourPicker.getChildAt(0);
                    View childMinute = minutePicker.getChildAt(2);

                    // Used as a width: both children get the mean of their measured widths, e.g.
                    // 120 px and 80 px give 100 px each.
                    int height = (childHour.getWidth() + childMinute.getWidth()) / 2;

                    params = new LinearLayout.LayoutParams(height, LinearLayout.LayoutParams.WRAP_CONTENT);

                    childHour.setLayoutParams(params);
                    childMinute.setLayoutParams(params);
                } catch (Exception ignored) {

                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });

        arrivalButton = view.findViewById(R.id.connections_date_dialog_button_arrival);
        ((TextView)arrivalButton.findViewById(R.id.button_dialog_tab_selection_title)).setText(R.string.arrival);
        arrivalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting one tab deselects the other, so only one of arrival and departure is
                // highlighted.
                v.setSelected(true);
                departureButton.setSelected(false);
                isArrival = true;
                didChange = true;
            }
        });

        departureButton = view.findViewById(R.id.connections_date_dialog_button_departure);
        ((TextView)departureButton.findViewById(R.id.button_dialog_tab_selection_title)).setText(R.string.departure);
        departureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                arrivalButton.setSelected(false);
                isArrival = false;
                didChange = true;
            }
        });

        // The initial tab follows isArrival as set by the caller.
        if (isArrival) {
            arrivalButton.setSelected(true);
        }
        else {
            departureButton.setSelected(true);
        }

        RelativeLayout nowButton = (RelativeLayout)view.findViewById(R.id.connections_date_dialog_button_now);
        TextView nowTV = nowButton.findViewById(R.id.button_dialog_tab_selection_title);
        nowTV .setText(R.string.now);
        nowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps both pickers to now and clears didChange.
                updateTimePicker(0);
            }
        });

        RelativeLayout in15Button = (RelativeLayout)view.findViewById(R.id.connections_date_dialog_button_in_15);
        TextView nowIn15TV = in15Button.findViewById(R.id.button_dialog_tab_selection_title);
        nowIn15TV .setText("in 15");
        in15Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets to the current day and time first, so the 15 minutes count from now
                // rather than from what the pickers showed.
                updateTimePicker(0);
                updateTimePicker(15);
            }
        });

        RelativeLayout in30Button = (RelativeLayout)view.findViewById(R.id.connections_date_dialog_button_in_30);
        TextView nowIn30TV = in30Button.findViewById(R.id.button_dialog_tab_selection_title);
        nowIn30TV .setText("in 30");
        in30Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(30);
            }
        });

        RelativeLayout in60Button = (RelativeLayout)view.findViewById(R.id.connections_date_dialog_button_in_60);
        TextView nowIn60TV = in60Button.findViewById(R.id.button_dialog_tab_selection_title);
        nowIn60TV .setText("in 60");
        in60Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(60);
            }
        });

        Button doneButton = (Button) view.findViewById(R.id.connections_date_dialog_done_button);
        doneButton.setTypeface(null, Typeface.NORMAL);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The day comes from re-parsing the chosen label with sdf, which getDate set, unless
                // shownDate lay outside the window and no day has been picked since.
                Date date = null;
                try {
                    date = sdf.parse(dateStringArray[np.getValue()] + " " + calendarYear);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The replacement date has seconds and milliseconds zeroed to match the minute
                // precision of a parsed label.
                if (numberPickerIndex < 0) {
                    Calendar shownCal = Calendar.getInstance();
                    shownCal.setTime(shownDate);
                    shownCal.set(Calendar.SECOND, 0);
                    shownCal.set(Calendar.MILLISECOND, 0);
                    date = shownCal.getTime();
                }

                int currentHour = timePicker.getCurrentHour();
                int currentMinute = timePicker.getCurrentMinute();

                // Hour and minute come from the time picker whichever source gave the day.
                date.setHours(currentHour);
                date.setMinutes(currentMinute);

				// listener is called without a null check, so it must be assigned before Done is
				// pressed.
				listener.datePickerDoneButtonClicked(date, didChange, isArrival);
                dismiss();
            }
        });

		return builder.create();
	}

    /**
     * With 0 it sets both pickers to now; otherwise it adds the minutes to the shown time, wraps
     * past midnight and moves the day picker one day on. Example: 23:50 plus 15 gives (50+15)/60 =
     * 1 extra hour and (50+15)%60 = 5 minutes, so 24:05 becomes 00:05 on the next day.
     */
    private void updateTimePicker(int minutesToAdd) {
        int currentHour = timePicker.getCurrentHour();
        int currentMinute = timePicker.getCurrentMinute();

        if (minutesToAdd == 0) {
            timePicker.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
            String nowDate = getDate(Calendar.getInstance());
            // Today's label is looked up in the list, whose window is centred on today.
            numberPickerIndex = Arrays.asList(dateStringArray).indexOf(nowDate);
            np.setValue(numberPickerIndex);
            // Cleared after the setters, whose listeners set didChange, so Now ends up reported as
            // unchanged.
            didChange = false;
        }
        else {
            didChange = true;
            //CALCULATE CORRECT HOURS/MINUTES
            int newHours = (currentMinute+minutesToAdd)/60;
            newHours += currentHour;
            int newMinutes = (currentMinute+minutesToAdd)%60;

            boolean isMidnightRun = false;
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 24 && newHours >= 24) {
                isMidnightRun = true;
            }

            // Callers add at most 60 minutes, so hours reach at most 24 and one subtraction brings
            // them back into 0..23.
            if (newHours >= 24) {
                newHours = newHours - 24;
            }

            timePicker.setCurrentHour(newHours);
            timePicker.setCurrentMinute(newMinutes);

            if (isMidnightRun) {
                // Moves the day picker to the following day after a wrap past midnight.
                np.setValue(np.getValue() + 1);
            }
        }
    }

    /**
     * Implemented by the host to receive the chosen date, whether anything changed, and the
     * arrival flag.
     */
    public interface DatePickerDialogListener {
		void datePickerDoneButtonClicked(Date date, boolean didChange, boolean isArrival);
	}

}
