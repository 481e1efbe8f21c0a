/*
 * An action bar view that shows the date and an arrival or departure time for a timestamp,
 * replacing them with "Today" and "Now" when they match the current clock. The layout is inflated
 * and its two text views are found in the constructor. setDateTime then fills them.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;

public class DateTimeActionBarView extends LinearLayout {
    private final TextView date;
    private final TextView time;

    public DateTimeActionBarView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the XML root's layout_ attributes are not applied, and the layout is
        // added with default parameters.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.date_time_action, null);
        this.addView(layout);

        date = (TextView) layout.findViewById(R.id.date_time_action_date);
        time = (TextView) layout.findViewById(R.id.date_time_action_time);

        this.postInvalidate();
    }

    public void setDateTime(long dateTime, boolean isArrival) {
        String dateString = DateTimeHelper.getDateString(dateTime, getContext().getString(R.string.dateformat), false);
        String currentDate = DateTimeHelper.getDateString(System.currentTimeMillis(), getContext().getString(R.string.dateformat), false);

        // Dates are compared as formatted strings, so "Today" depends on what the dateformat
        // string includes.
        if (currentDate.equals(dateString)) {
            date.setText(I18n.get("Today"));
        }
        else {
            date.setText(dateString);
        }

        // The label ends in ": ", for example "Departure: ".
        String arrivalOrDeparture = (isArrival ? getContext().getString(R.string.arrival) : getContext().getString(R.string.departure)) + ": ";

        String firstTimeString = arrivalOrDeparture;
        String secondTimeString = DateTimeHelper.getTimeString(dateTime, getContext().getString(R.string.timeformat));
        String currentTimeString = DateTimeHelper.getTimeString(System.currentTimeMillis(), getContext().getString(R.string.timeformat));

        // "Now" is shown whenever both dates match and both times format the same under timeformat.
        // With minute precision, that means any time in the current minute.
        if (currentDate.equals(dateString) && currentTimeString.equals(secondTimeString)) {
            // With "Now" the label always comes first, even in RTL layouts.
            time.setText(firstTimeString + I18n.get("Now"));
        }
        else {
            if (AppConfig.getInstance().Layout_RTL) {
                // In RTL the time precedes the label with no separator, for example
                // "14:05Departure: ".
                time.setText(secondTimeString + firstTimeString);
            }
            else {
                time.setText(firstTimeString + secondTimeString);
            }
        }

        this.postInvalidate();
    }
}
