/*
 * Shows a dialog of checkbox rows that edits a caller-supplied preference map in place and hands
 * that same map to the listener when the confirm button is pressed. Clicking a row layout forwards
 * to its checkbox through performClick, so row and checkbox clicks both end in the checkbox branch
 * of onClick. That branch writes the matching key into the map and keeps the "all messages" box
 * consistent with the others. Disorders and timetable changes share one key, so their two boxes
 * always mirror each other. show() must run before any click handling, because it binds every view
 * field.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.HashMap;
import java.util.Map;

public class NotificationServicePreferenceDialog implements View.OnClickListener{

    /**
     * Callback that receives the preference map once the user confirms; cancelling never calls it.
     */
    public interface OnNotificationPreferenceChangedListener {
	    void onNotificationPreferenceChanged(HashMap<String, Boolean> preferences);
    }

    private Context context;
    private OnNotificationPreferenceChangedListener onNotificationPreferenceChangedListener;
    private LinearLayout allMessagesOption;
    private LinearLayout delayAndCancellationsOption;
    private LinearLayout disordersOption;
    private LinearLayout timetableChangesOption;
    private LinearLayout stopReportsOption;
    private CheckBox allMessagesCheckBox;
    private CheckBox delayAndCancellationsCheckBox;
    private CheckBox disordersCheckBox;
    private CheckBox timetableChangesCheckBox;
    private CheckBox stopReportsCheckBox;

	/**
	 * Caller's map, written to directly as boxes are clicked; the keys used here are
	 * DELAY_AND_CANCELLATION_PUSH_NOTIFICATION_PREFERENCE and
	 * DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE.
	 */
	private HashMap<String, Boolean> notificationPreferences;

    /**
     * Only stores references; no views exist until show() inflates the dialog.
     */
    public NotificationServicePreferenceDialog(Context context, OnNotificationPreferenceChangedListener onNotificationPreferenceChangedListener, HashMap<String, Boolean> notificationPreferences){
        this.context = context;
        this.onNotificationPreferenceChangedListener = onNotificationPreferenceChangedListener;
	    this.notificationPreferences = notificationPreferences;
    }

    /**
     * Builds a fresh Dialog on each call and rebinds all view fields to it, so onClick compares
     * against the views of the most recently shown dialog.
     */
    public void show() {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_notifications_preferences);

	    allMessagesOption = (LinearLayout) dialog.findViewById(R.id.notification_dialog_option_all_messages);
	    allMessagesOption.setOnClickListener(this);
	    allMessagesCheckBox = (CheckBox) dialog.findViewById(R.id.notification_dialog_option_all_messages_checkbox);
	    allMessagesCheckBox.setOnClickListener(this);

	    delayAndCancellationsOption = (LinearLayout) dialog.findViewById(R.id.notification_dialog_option_delays);
	    delayAndCancellationsOption.setOnClickListener(this);
	    delayAndCancellationsCheckBox = (CheckBox) dialog.findViewById(R.id.notification_dialog_option_delays_check_box);
	    delayAndCancellationsCheckBox.setOnClickListener(this);

	    disordersOption = (LinearLayout) dialog.findViewById(R.id.notification_dialog_option_disorders);
	    disordersOption.setOnClickListener(this);
	    disordersCheckBox = (CheckBox) dialog.findViewById(R.id.notification_dialog_option_disorders_check_box);
	    disordersCheckBox.setOnClickListener(this);

	    timetableChangesOption = (LinearLayout) dialog.findViewById(R.id.notification_dialog_option_timetable_changes);
	    timetableChangesOption.setOnClickListener(this);
	    timetableChangesCheckBox = (CheckBox) dialog.findViewById(R.id.notification_dialog_option_timetable_changes_check_box);
	    timetableChangesCheckBox.setOnClickListener(this);

	    stopReportsOption = (LinearLayout) dialog.findViewById(R.id.notification_dialog_option_stop_reports);
	    stopReportsOption.setOnClickListener(this);
	    stopReportsCheckBox = (CheckBox) dialog.findViewById(R.id.notification_dialog_option_stop_reports_checkbox);
	    stopReportsCheckBox.setOnClickListener(this);

        ((Button) dialog.findViewById(R.id.confirm_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the same map instance that the click handlers have been mutating.
                onNotificationPreferenceChangedListener.onNotificationPreferenceChanged(notificationPreferences);
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

	    // Must follow the findViewById calls above, since it ticks the checkboxes bound there.
	    initializeCheckPreferences();
        dialog.show();

    }

	/**
	 * performClick toggles a checkbox and then fires its click listener, which re-enters this
	 * method with the checkbox as the view.
	 */
	@Override
	public void onClick(View view) {
		if(view == allMessagesOption) {
			allMessagesCheckBox.performClick();
		}
		else if(view == allMessagesCheckBox) {
			// setChecked does not fire click listeners, so the per-box handlers do not run here
			// and the map is updated separately by setAllChecksValue below.
			delayAndCancellationsCheckBox.setChecked(allMessagesCheckBox.isChecked());
			disordersCheckBox.setChecked(allMessagesCheckBox.isChecked());
			timetableChangesCheckBox.setChecked(allMessagesCheckBox.isChecked());
			stopReportsCheckBox.setChecked(allMessagesCheckBox.isChecked());

			if(allMessagesCheckBox.isChecked()) {
				setAllChecksValue(true);
			}
			else {
				setAllChecksValue(false);
			}


		}
		else if(view == delayAndCancellationsOption) {
			delayAndCancellationsCheckBox.performClick();
		}
		else if(view == delayAndCancellationsCheckBox) {
			setCheckPreference(delayAndCancellationsCheckBox, "DELAY_AND_CANCELLATION_PUSH_NOTIFICATION_PREFERENCE");
		}
		else if(view == timetableChangesOption) {
			timetableChangesCheckBox.performClick();
		}
		else if(view == timetableChangesCheckBox) {
			// Both boxes store under one shared key, so they are kept equal before that key is
			// written.
			disordersCheckBox.setChecked(timetableChangesCheckBox.isChecked());
			setCheckPreference(timetableChangesCheckBox,"DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE");
		}
		else if(view == disordersOption) {
			disordersCheckBox.performClick();
		}
		else if(view == disordersCheckBox) {
			timetableChangesCheckBox.setChecked(disordersCheckBox.isChecked());
			setCheckPreference(disordersCheckBox,"DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE");
		}
	}

	/**
	 * Checked: stores true, then ticks "all messages" if every map value is now true. Unchecked:
	 * stores false and unticks "all messages", since at least one type is now off.
	 */
	private void setCheckPreference(CheckBox checkBox, String preferenceKey) {
		if(checkBox.isChecked()) {
			notificationPreferences.put(preferenceKey, true);
			checkAndSetIfAllNotificationsAreActive();
		}
		else {
			allMessagesCheckBox.setChecked(false);
			notificationPreferences.put(preferenceKey, false);
		}
	}


	/**
	 * Writes both known keys at once; the boxed value is auto-unboxed when stored as a map entry.
	 */
	private void setAllChecksValue(Boolean value) {
		notificationPreferences.put("DELAY_AND_CANCELLATION_PUSH_NOTIFICATION_PREFERENCE", value);
		notificationPreferences.put("DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE", value);

	}

	/**
	 * Only true values tick boxes; false values leave the layout's default state, and keys other
	 * than the two known ones are ignored by the switch. Values must be non-null, since each is
	 * unboxed in the if.
	 */
	private void initializeCheckPreferences() {
		for(Map.Entry<String, Boolean> entry : notificationPreferences.entrySet()) {
			switch (entry.getKey()) {
				case "DELAY_AND_CANCELLATION_PUSH_NOTIFICATION_PREFERENCE":
					if(entry.getValue()) {
						delayAndCancellationsCheckBox.setChecked(true);
					}
					break;
				case "DISORDERS_AND_TIMETABLE_CHANGES_PUSH_PREFERENCE":
					if(entry.getValue()) {
						disordersCheckBox.setChecked(true);
						timetableChangesCheckBox.setChecked(true);
					}
					break;
			}
		}
		checkAndSetIfAllNotificationsAreActive();
	}

	/**
	 * Leaves "all messages" untouched on the first false value in the map, including entries under
	 * unknown keys. For example, {DELAY…: true, DISORDERS…: false} returns early. An empty map
	 * falls through and ticks the box.
	 */
	private void checkAndSetIfAllNotificationsAreActive(){
		for(Map.Entry<String, Boolean> entry : notificationPreferences.entrySet()) {
			if(!entry.getValue()) {
				return;
			}
		}
		allMessagesCheckBox.setChecked(true);
	}


}
