/*
 * Shows the weekdays as an AlertDialog multi-choice list whose ticks come from a map of Calendar
 * day constants to booleans. Position and key are tied by order: the initial checked array follows
 * the map's insertion order, while onClick maps positions 0 to 6 to Monday through Sunday. The
 * caller's map therefore needs to be inserted Monday first for ticks and keys to line up.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;

import java.util.Calendar;
import java.util.LinkedHashMap;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Multi-choice weekday dialog that edits a copy of the caller's map and hands it to the listener
 * on Confirm.
 */
public class WeekdaysSelectionDialog implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Its key order decides which checkbox each value is shown against.
     */
    private LinkedHashMap<Integer, Boolean> selectedWeekDays;
    private Context context;
    private StuttgartJourneyPlannerMainActivity mainActivity;
    private WeekdaysSelectionDialog.OnWeekdaySelectionChangedListener onWeekdaySelectionChangedListener;

    public WeekdaysSelectionDialog(Context context, StuttgartJourneyPlannerMainActivity mainActivity, OnWeekdaySelectionChangedListener onWeekdaySelectionChangedListener, LinkedHashMap<Integer, Boolean> selectedWeekDays) {
        this.context = context;
        this.mainActivity = mainActivity;
        this.onWeekdaySelectionChangedListener = onWeekdaySelectionChangedListener;
        // The copy keeps the caller's insertion order and is the only map this dialog edits.
        this.selectedWeekDays = new LinkedHashMap<>(selectedWeekDays);
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        // The Boolean values are unboxed into the boolean[] the builder expects, one per label of
        // R.array.weekdays in order.
        builder.setMultiChoiceItems(R.array.weekdays, ArrayUtils.toPrimitive(selectedWeekDays.values().toArray(new Boolean[0])), this)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The copy is updated on each tick; only Confirm hands it to the listener,
                        // so Cancel leaves the caller's map as it was.
                        onWeekdaySelectionChangedListener.onWeekdaySelectionChanged(selectedWeekDays);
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
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {

        // put on an existing key keeps its position in a LinkedHashMap, so the order used for the
        // initial ticks is kept; a position outside 0..6 changes nothing.
        switch(which) {
            case 0:
                this.selectedWeekDays.put(Calendar.MONDAY, isChecked);
                break;
            case 1:
                this.selectedWeekDays.put(Calendar.TUESDAY, isChecked);
                break;
            case 2:
                this.selectedWeekDays.put(Calendar.WEDNESDAY, isChecked);
                break;
            case 3:
                this.selectedWeekDays.put(Calendar.THURSDAY, isChecked);
                break;
            case 4:
                this.selectedWeekDays.put(Calendar.FRIDAY, isChecked);
                break;
            case 5:
                this.selectedWeekDays.put(Calendar.SATURDAY, isChecked);
                break;
            case 6:
                this.selectedWeekDays.put(Calendar.SUNDAY, isChecked);
                break;
        }
    }

    public interface OnWeekdaySelectionChangedListener {
        void onWeekdaySelectionChanged(LinkedHashMap<Integer, Boolean> selectedWeekDays);
    }
}
