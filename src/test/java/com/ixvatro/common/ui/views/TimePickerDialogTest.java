/*
 * Opens TimePickerDialog on a live Robolectric activity with a start time, sets its pickers and
 * check boxes by layout id, and presses ok. Every callback is written by the listener into two
 * parallel lists. setUp removes the DateTime global value before each test, and open() must run
 * after setUp because the dialog is built from the activity.
 */
package com.ixvatro.common.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.ContextProvider;
import com.ixvatro.common.util.GlobalDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The date and time picker of the trip search: a picked time and the arrival choice reach the
 * listener; without a pick the listener is told "now" (-1).
 */
@RunWith(RobolectricTestRunner.class)
public class TimePickerDialogTest {
    private Activity activity;
    /**
     * Filled in pairs by the listener, so entry i of times and entry i of arrivals belong to the
     * same ok press; JUnit's new instance per test starts both empty.
     */
    private final ArrayList<Long> times = new ArrayList<>();
    private final ArrayList<Boolean> arrivals = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextProvider.getInstance().setContext(activity.getApplicationContext());
        AppConfig.init(new AppConfig() {});
        // Each test starts without a DateTime value left in GlobalDataManager by an earlier one.
        GlobalDataManager.getInstance().tryRemoveGlobalValue("DateTime");
    }

    private TimePickerDialog open(long time) {
        // The listener is attached before show, so any ok press in a test finds it.
        TimePickerDialog dialog = new TimePickerDialog(activity, time, false);
        dialog.setListener(new TimePickerDialog.TimePickerDialogListener() {
            @Override
            public void onTimePickerDialogTimeSelected(Long timeInMilliSeconds, boolean isArrival) {
                times.add(timeInMilliSeconds);
                arrivals.add(isArrival);
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void pickedDateTimeAndArrivalReachTheListener() {
        Calendar start = Calendar.getInstance();
        // Seconds are zeroed so the start time is exact; the test then moves the day to 5 and the
        // time to 17:40.
        start.set(2026, Calendar.MARCH, 2, 8, 15, 0);
        TimePickerDialog dialog = open(start.getTimeInMillis());

        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, 5);
        TimePicker timePicker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // The hour 17 and minute 40 set here must come back in the listener's milliseconds, read
        // again through a Calendar.
        timePicker.setCurrentHour(17);
        timePicker.setCurrentMinute(40);
        ((CheckBox) dialog.findViewById(R.id.arrival_checkbox)).setChecked(true);
        dialog.findViewById(R.id.ok_button).performClick();

        // Exactly one callback per ok press.
        assertEquals(1, times.size());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(times.get(0));
        assertEquals(5, picked.get(Calendar.DAY_OF_MONTH));
        assertEquals(17, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(40, picked.get(Calendar.MINUTE));
        assertTrue(arrivals.get(0));
        // Departure and arrival exclude each other.
        assertFalse(((CheckBox) dialog.findViewById(R.id.departure_checkbox)).isChecked());
    }

    @Test
    public void aDatePickedAfterNowReachesTheListener() {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.MARCH, 2, 8, 15, 0);
        TimePickerDialog dialog = open(start.getTimeInMillis());

        // now is pressed first and a date is picked afterwards. The later pick must win, so the
        // listener gets day 5 instead of -1.
        dialog.findViewById(R.id.now_button).performClick();
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2026, Calendar.MARCH, 5);
        dialog.findViewById(R.id.ok_button).performClick();

        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(times.get(0));
        assertEquals(5, picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void withoutAPickTheListenerIsToldNow() {
        TimePickerDialog dialog = open(System.currentTimeMillis());

        dialog.findViewById(R.id.ok_button).performClick();

        // Nothing was changed, so ok reports -1 for the time and false for arrival.
        assertEquals(Long.valueOf(-1L), times.get(0));
        assertFalse(arrivals.get(0));
    }
}
