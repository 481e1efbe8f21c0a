/*
 * The caller fills the public fields before showing the dialog. onCreateDialog then builds a
 * NumberPicker over the indices of pauseArray, shows the strings in their place and preselects
 * selectedIntermission.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.Arrays;

/**
 * Lets the user pick one value of pauseArray, by default the pause at a via point in minutes. The
 * choice goes to the listener when the dialog is confirmed.
 */
public class MinuteSelectionDialog extends DialogFragment {

	public interface MinuteSelectionDialogListener {
		void pauseDialogDoneButtonClicked(String value);
	}

	public MinuteSelectionDialogListener listener;
	public String[] pauseArray = {"0", "5", "10", "15", "20", "30", "45", "60"};
	public String selectedIntermission;
	public String title;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(0);
		picker.setMaxValue(pauseArray.length - 1);
		picker.setDisplayedValues(pauseArray);
		// Stops at the first and last entry instead of wrapping round.
		picker.setWrapSelectorWheel(false);
		// indexOf compares with equals: a null or unknown value gives -1, which is clamped to the
		// first entry, while "15" gives index 3.
		int selected = Arrays.asList(pauseArray).indexOf(selectedIntermission);
		picker.setValue(Math.max(selected, 0));

		return new AlertDialog.Builder(getActivity())
				.setTitle(title != null ? title : getString(R.string.intermission))
				.setView(picker)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// The picker holds an index, mapped back to its string here; with no
							// listener, OK only closes the dialog.
							listener.pauseDialogDoneButtonClicked(pauseArray[picker.getValue()]);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
