package com.ixvatro.common.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import android.widget.NumberPicker;

/**
 * A dialog which lets the user pick a date and a time.
 */
public class DateTimePickerDialog extends AlertDialog {

    /**
     * DatePickerDialogListener is the interface to handle user interaction
     * events
     */
    public interface DatePickerDialogListener {

        /**
         * The done button was clicked.
         *
         * @param chosenDate the chosen date.
         * @param didChange  did user change shown date?
         * @param isArrival  did user choose "arrival" or not?
         */
        void datePickerDoneButtonClicked(Date chosenDate, boolean didChange, boolean isArrival);
    }

    private RelativeLayout arrivalButton;

    /**
     * year of the date currently selected in the date picker
     */
    private int calendarYear;

    /**
     * Holds one Calendar per entry of dateStringArray at the same index, so a date picker value
     * can be mapped back to its year.
     */
    private final ArrayList<Calendar> calendarList = new ArrayList<Calendar>();

    /**
     * set to true as soon as any values change
     */
    protected boolean didChange = false;

    private RelativeLayout departureButton;

    /**
     * the date picker to show the date.
     */
    private NumberPicker datePicker;

    private String[] dateStringArray;

    private int datePickerIndex;

    /**
     * getDate replaces this formatter on every call, and the done button parses with it. Labels
     * and parsing therefore share the pattern "EE, dd. MMM yyyy".
     */
    private SimpleDateFormat sdf;

    /**
     * the hour picker to show the hour.
     */
    private NumberPicker hourPicker;

    /**
     * Unpadded "0" to "23", so an index equals its hour.
     */
    private String[] hourStringArray;

    private int hourPickerIndex;

    /**
     * the date time picker listener.
     */
    private DatePickerDialogListener listener;

    /**
     * the minute picker to show the minute.
     */
    private NumberPicker minutePicker;

    /**
     * Two-digit multiples of minuteInterval, so index times minuteInterval gives the minute.
     */
    private String[] minuteStringArray;

    private int minutePickerIndex;

    /**
     * true if "arrival" is selected
     */
    private boolean isArrival;

    /**
     * shows the date and time initially
     */
    private Date shownDate = new Date();

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    private boolean showDepArrToggle = true;

    /**
     * flag to show button to quickly change times to "now", "in 15 min", "in 30
     * min" and "in 60 min"
     */
    private boolean showQuickAccessRelativeTimes = true;


    /* set to e.g. 10 to allow "minutePicker" indices 0, 1, 2, 3 to be produced as values "00", "10", "20", "30"
     */
    private int minuteInterval = 1;

    /**
     * default constructor.
     *
     * @param context      the view context.
     * @param shownDate    the shownDate
     * @param isArrival    specifies the initial selection of the button, true for arrival, false for departure
     * @param minuteInterval minute interval for the number picker.
     */
    public DateTimePickerDialog(Context context, long shownDate, boolean isArrival, int minuteInterval) {
        super(context);
        // The timestamp is wrapped in a new Date, so later changes to this field never reach the
        // caller's value.
        this.shownDate = new Date(shownDate);
        this.isArrival = isArrival;
        // Must be greater than zero, since getMinute and initMinutes divide by it. Values that
        // divide 60 evenly give a full last step; 7 gives entries 00 to 49.
        this.minuteInterval = minuteInterval;
    }

    /**
     * uses minuteInterval=1 and isArrival=false for default behaviour.
     *
     * @see #DateTimePickerDialog(Context, long, boolean, int)
     */
    public DateTimePickerDialog(Context context, long shownDate) {
        // Defaults to departure with one entry per minute.
        this(context, shownDate, false, 1);
    }

    /**
     * @return textual date from {@link Calendar}
     */
    private String getDate(Calendar calendarByDayOfYear) {
        Date dateByDayOfYear = calendarByDayOfYear.getTime();
        // Uses the default locale and time zone, and stores the formatter in sdf for the done
        // button to reuse.
        sdf = new SimpleDateFormat("EE, dd. MMM yyyy");
        return sdf.format(dateByDayOfYear);
    }

    /**
     * @return hour from calendar
     */
    private String getHour(Calendar calendarByDayOfYear) {
        // Left unpadded to match the hourStringArray labels.
        return calendarByDayOfYear.get(Calendar.HOUR_OF_DAY) + "";
    }

    /**
     * Walks from start to end inclusive, one day per step, and appends to both lists in the same
     * order. The caller's start calendar ends up one day past end.
     */
    private ArrayList<String> getList(Calendar start, Calendar end) {
        ArrayList<String> calDates = new ArrayList<String>();
        while (start.compareTo(end) <= 0) {
            calDates.add(getDate(start));
            calendarList.add((Calendar) start.clone());
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calDates;
    }

    /**
     * @return the date time picker listener.
     */
    public DatePickerDialogListener getListener() {
        return listener;
    }

    /**
     * @return minute from calendar
     */
    private String getMinute(Calendar calendarByDayOfYear) {
        // round current time to the nearest minuteInterval
        int min = calendarByDayOfYear.get(Calendar.MINUTE);
        // round correctly by adding half before integer-turncating(/)
        min = (min + (minuteInterval / 2)) / minuteInterval * minuteInterval;
        // keep the result within the labels of the minute picker
        min = Math.min(min, (60 / minuteInterval - 1) * minuteInterval);
        // return it as a string
        String minAsStr = min + "";
        // Padded to two digits to match the minuteStringArray labels. For example, with interval
        // 15, minute 52 rounds to "45" and minute 53 stays at the last label, "45".
        if (minAsStr.length() == 1) {
            minAsStr = "0" + minAsStr;
        }
        return minAsStr;
    }

    /**
     * @return the shownDate
     */
    public Date getShownDate() {
        return shownDate;
    }

    /**
     * Builds labels for today minus 180 to plus 180 days, which is 361 entries. c2 is created
     * after c1, so the last day is still included.
     */
    private String[] initCalendar() {

        Date calendarDate;

        Calendar c1 = Calendar.getInstance();
        c1.setTime(new Date());
        c1.add(Calendar.DAY_OF_YEAR, -180);
        calendarDate = c1.getTime();

        Calendar c2 = Calendar.getInstance();
        c2.setTime(new Date());
        c2.add(Calendar.DAY_OF_YEAR, 180);
        calendarDate = c2.getTime();

        ArrayList<String> calDates = getList(c1, c2);
        String[] calArr = calDates.toArray(new String[calDates.size()]);
        Calendar c3 = Calendar.getInstance();
        c3.setTime(shownDate);
        // The day is matched by its label, so the time of day in shownDate does not matter. Each
        // label carries the year, so labels are unique.
        datePickerIndex = calDates.indexOf(getDate(c3));
        return calArr;
    }

    /**
     * The label at index i is the hour i. hourPickerIndex becomes the index of shownDate's hour.
     */
    private String[] initHours() {

        Calendar hourCalendarDate = Calendar.getInstance();
        hourCalendarDate.setTime(shownDate);

        String hour = getHour(hourCalendarDate);

        String[] hourArray = new String[24];

        for (int i = 0; i < hourArray.length; i++) {
            hourArray[i] = i + "";
            if (hourArray[i].equals(hour)) {
                hourPickerIndex = i;
            }
        }

        return hourArray;
    }

    /**
     * For example, interval 10 gives 6 labels, "00" to "50". If the rounded minute matches no
     * label, minutePickerIndex keeps its previous value.
     */
    private String[] initMinutes() {

        Calendar minuteCalendarDate = Calendar.getInstance();
        minuteCalendarDate.setTime(shownDate);

        String minute = getMinute(minuteCalendarDate);

        String[] minuteArray = new String[60 / minuteInterval];

        for (int i = 0; i < minuteArray.length; i++) {
            minuteArray[i] = (i * minuteInterval) + "";
            if (minuteArray[i].length() == 1) {
                minuteArray[i] = "0" + minuteArray[i];
            }
            if (minuteArray[i].equals(minute)) {
                minutePickerIndex = i;
            }
        }

        return minuteArray;
    }

    /**
     * @return true if "arrival" is selected
     */
    public boolean isArrival() {
        return isArrival;
    }

    public boolean isShowDepArrToggle() {
        return showDepArrToggle;
    }

    public boolean isShowQuickAccessRelativeTimes() {
        return showQuickAccessRelativeTimes;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // inflate time picker layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.date_time_picker, null);
        setContentView(view);

        /* Initial Calendar state ---------------------------------------------------------------*/

        final Calendar c = Calendar.getInstance();

        final int curYear = c.get(Calendar.YEAR);
        final int curHour = c.get(Calendar.HOUR_OF_DAY);
        final int curMinute = c.get(Calendar.MINUTE);

        // Tracks the year of the selected day and is updated by the date picker listener.
        calendarYear = curYear;

        // initialize calendar
        dateStringArray = initCalendar();


        // init date picker ---------------------------------------------------------------------

        datePicker = (NumberPicker) view.findViewById(R.id.connections_date_dialog_date_picker);
        // Picker values are indices into dateStringArray; the labels are only what is shown.
        datePicker.setMaxValue(dateStringArray.length - 1);
        datePicker.setMinValue(0);
        datePicker.setDisplayedValues(dateStringArray);
        datePicker.setValue(datePickerIndex);
        datePicker.setFocusable(true);
        datePicker.setFocusableInTouchMode(true);
        datePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // calendarList is filled in the same order as dateStringArray, so newVal indexes
                // both.
                int yr = calendarList.get(newVal).get(Calendar.YEAR);

                if (yr != curYear) {
                    calendarYear = yr;
                } else {
                    calendarYear = curYear;
                }
                datePickerIndex = newVal;
                didChange = true;
            }
        });

        // init hour picker --------------------------------------------------------------------

        hourStringArray = initHours();

        hourPicker = (NumberPicker) view.findViewById(R.id.connections_date_dialog_hour_picker);
        hourPicker.setMaxValue(hourStringArray.length - 1);
        hourPicker.setMinValue(0);
        hourPicker.setDisplayedValues(hourStringArray);
        // The picker value is the hour itself, because label i is hour i.
        hourPicker.setValue(hourPickerIndex);
        hourPicker.setFocusable(true);
        hourPicker.setFocusableInTouchMode(true);

        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                didChange = true;
            }
        });

        // init minute picker -------------------------------------------------------------------

        minuteStringArray = initMinutes();

        minutePicker = (NumberPicker) view.findViewById(R.id.connections_date_dialog_minute_picker);
        minutePicker.setMaxValue(minuteStringArray.length - 1);
        minutePicker.setMinValue(0);
        minutePicker.setDisplayedValues(minuteStringArray);
        // The picker value is an index; the minute is the value times minuteInterval.
        minutePicker.setValue(minutePickerIndex);
        minutePicker.setFocusable(true);
        minutePicker.setFocusableInTouchMode(true);


        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                didChange = true;
            }
        });

        // --------------------------------------------------------------------------------------

        // arrival and departure buttons

        arrivalButton = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_arrival);
        TextView arrivalText = (TextView) arrivalButton.findViewById(R.id.button_dialog_tab_selection_title);
        arrivalText.setText(R.string.arrival);

        // init arrival button
        arrivalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                // departureButton is assigned further down but before any click can arrive. Keeps
                // exactly one of the two buttons selected.
                departureButton.setSelected(false);
                isArrival = true;
                didChange = true;
            }
        });

        departureButton = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_departure);
        TextView departureText = (TextView) departureButton.findViewById(R.id.button_dialog_tab_selection_title);
        departureText.setText(R.string.departure);

        // init departure button
        departureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                arrivalButton.setSelected(false);
                isArrival = false;
                didChange = true;
            }
        });


        // hide buttons if not wanted
        if (!showDepArrToggle) {
            arrivalButton.setVisibility(View.GONE);
            departureButton.setVisibility(View.GONE);
            // Looked up on the dialog, which searches the content view set above.
            findViewById(R.id.connections_date_dialog_blue_underline).setVisibility(View.GONE);
        } else if (isArrival) {
            arrivalButton.setSelected(true);
        } else { // select departure
            departureButton.setSelected(true);
        }


        // init quick access buttons
        RelativeLayout now = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_now);
        TextView nowText = (TextView) now.findViewById(R.id.button_dialog_tab_selection_title);
        nowText.setText(R.string.now);
        now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                // Must follow updateTimePicker(0), which sets didChange back to false.
                didChange = true;
            }
        });

        RelativeLayout in15 = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_in_15);
        TextView in15Text = (TextView) in15.findViewById(R.id.button_dialog_tab_selection_title);
        in15Text.setText(R.string.in_15);
        in15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is added to whatever the pickers show, so resetting to now first
                // makes it relative to the current time. The second call leaves didChange true.
                updateTimePicker(0);
                updateTimePicker(15);
            }
        });

        RelativeLayout in30 = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_in_30);
        TextView in30Text = (TextView) in30.findViewById(R.id.button_dialog_tab_selection_title);
        in30Text.setText(R.string.in_30);
        in30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(30);
            }
        });

        RelativeLayout in60 = (RelativeLayout) view.findViewById(R.id.connections_date_dialog_button_in_60);
        TextView in60Text = (TextView) in60.findViewById(R.id.button_dialog_tab_selection_title);
        in60Text.setText(R.string.in_60);
        in60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTimePicker(0);
                updateTimePicker(60);
            }
        });


        // do we need to show these?
        if (!showQuickAccessRelativeTimes) {
            now.setVisibility(View.GONE);
            in15.setVisibility(View.GONE);
            in30.setVisibility(View.GONE);
            in60.setVisibility(View.GONE);
        }

        final Button doneButton = (Button) view.findViewById(R.id.connections_date_dialog_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handle listener and set chosen time

                Date dtResult = null;

                try {
                    // The selected day comes from its label parsed with sdf, unless shownDate lay
                    // outside the window and no day has been picked since; hour and minute are
                    // set on the result next.
                    dtResult = sdf.parse(dateStringArray[datePicker.getValue()] + " " + calendarYear);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (datePickerIndex < 0) {
                    Calendar shownCal = Calendar.getInstance();
                    shownCal.setTime(shownDate);
                    shownCal.set(Calendar.SECOND, 0);
                    shownCal.set(Calendar.MILLISECOND, 0);
                    dtResult = shownCal.getTime();
                }

                int hoursResult = hourPicker.getValue();
                // Converts the picker index back to minutes, for example index 3 at interval 10
                // gives 30.
                int minuteResult = minutePicker.getValue() * minuteInterval;

                // These Date setters work in the default time zone.
                dtResult.setHours(hoursResult);
                dtResult.setMinutes(minuteResult);


                // setListener must have been called before the done button is pressed. The
                // listener is notified before the dialog is dismissed.
                listener.datePickerDoneButtonClicked(dtResult, didChange, isArrival);
                DateTimePickerDialog.this.dismiss();
            }
        });
    }

    /**
     * @param isArrival specifies the initial selection of the button, true for arrival, false for departure
     */
    public void setArrival(boolean isArrival) {
        this.isArrival = isArrival;
    }

    /**
     * @param listener the date time picker listener to set
     */
    public void setListener(DatePickerDialogListener listener) {
        this.listener = listener;
    }

    public void setShowDepArrToggle(boolean showDepArrToggle) {
        this.showDepArrToggle = showDepArrToggle;
    }

    /**
     * this function will set the shown date
     *
     * @param shownDate the shownDate to set
     */
    public void setShownDate(Date shownDate) {
        this.shownDate = shownDate;
    }

    /**
     * flag to show button to quickly change times to "now", "in 15 min", "in 30
     * min" and "in 60 min"
     */
    public void setShowQuickAccessRelativeTimes(boolean showQuickAccessRelativeTimes) {
        this.showQuickAccessRelativeTimes = showQuickAccessRelativeTimes;
    }

    /**
     * helper to make the argumented minutes from "now" visible
     */
    private void updateTimePicker(int minutes) {
        // With zero, the pickers reset to now and didChange becomes false. Otherwise the minutes
        // are added to the time currently shown.
        int hours = hourPicker.getValue();
        int minute = minutePicker.getValue() * minuteInterval;

        if (minutes == 0) { // reset to now

            Calendar now = Calendar.getInstance();

            // update date
            String curDate = getDate(now);
            // Labels are built around today, so today's label is looked up the same way as in
            // initCalendar.
            datePickerIndex = Arrays.asList(dateStringArray).indexOf(curDate);
            datePicker.setValue(datePickerIndex);

            // update hour
            String curHour = getHour(now);
            hourPickerIndex = Arrays.asList(hourStringArray).indexOf(curHour);
            hourPicker.setValue(hourPickerIndex);

            // update minute
            String curMinute = getMinute(now);
            // getMinute rounds to minuteInterval, so the result lines up with a picker label.
            minutePickerIndex = Arrays.asList(minuteStringArray).indexOf(curMinute);
            minutePicker.setValue(minutePickerIndex);

            didChange = false;

        } else {
            didChange = true;

            // For example, 10:50 plus 15 gives 65 minutes, so hourInc is 1 and the result is
            // 11:05.
            minute += minutes; // minutes: argumented

            int hourInc = minute / 60;
            hours += hourInc;
            if (hours > 23) {
                hours -= 24;
                datePicker.setValue(datePicker.getValue() + 1);
                calendarYear = calendarList.get(datePicker.getValue()).get(Calendar.YEAR);
            }
            hourPicker.setValue(hours);

            int minuteNew = minute % 60;
            // Rounds down to the interval, for example 5 minutes at interval 10 gives index 0,
            // shown as "00".
            minutePicker.setValue(minuteNew / minuteInterval);

        }
    }
}
