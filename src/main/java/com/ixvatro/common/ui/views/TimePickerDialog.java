/*
 * Dialog for choosing a date and time, optionally with departure and arrival check boxes, built
 * from a layout that must provide every picker, check box and button id used here. Construction
 * runs init, which loads the layout, sets up the check boxes, fills the pickers from the given
 * time or the current time, and wires the Set, Cancel and Now buttons. The isNowSelected flag
 * tracks whether the choice still means now: picker changes clear it and the Now button sets it.
 * The Set button then reports either -1 or the picked moment, together with the arrival check box
 * state.
 */
package com.ixvatro.common.ui.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;

import java.util.Calendar;

public class TimePickerDialog extends Dialog {
	TimePickerDialogListener listener;
	/**
	 * This starting value is replaced in init by whether the global value "DateTime" is absent.
	 */
	boolean isNowSelected = true;
	/**
	 * Set by the Now button around its picker reset, so that the picker callbacks fired by that
	 * reset keep now mode instead of clearing it.
	 */
	protected boolean isNowButtonClickedForDate;
	protected boolean isNowButtonClickedForTime;

	public interface TimePickerDialogListener {
		void onTimePickerDialogTimeSelected(Long timeInMilliSeconds,
				boolean isArrival);
	}

	public TimePickerDialog(Context context, Long timeInMillis) {
		super(context);
		init(timeInMillis);
	}

	public TimePickerDialog(Context context, Long timeInMillis, int theme) {
		super(context, theme);
		init(timeInMillis);
	}

	public TimePickerDialog(Context context, Long timeInMillis, boolean isArrival) {
		super(context);
		init(timeInMillis, isArrival);
	}

	public TimePickerDialog(Context context, Long timeInMillis,
			boolean isArrival, int theme) {
		super(context, theme);
		init(timeInMillis, isArrival);
	}

	public TimePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, Long timeInMillis) {
		super(context, cancelable, cancelListener);
		init(timeInMillis);
	}

	public TimePickerDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener, Long timeInMillis,
			boolean isArrival) {
		super(context, cancelable, cancelListener);
		init(timeInMillis, isArrival);
	}

	/**
	 * Subclasses may return another layout, which must still contain every id looked up in this
	 * class.
	 */
	protected int getContentViewResId() {
		return R.layout.date_time_dialog;
	}

	public TimePickerDialogListener getListener() {
		return listener;
	}

	protected View.OnClickListener getOkButtonClickListener(
			final Long timeInMilliSeconds) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				TimePicker tp = (TimePicker) findViewById(R.id.time_picker);
				DatePicker dp = (DatePicker) findViewById(R.id.date_picker);
				CheckBox arrivalCb = (CheckBox) findViewById(R.id.arrival_checkbox);

				// Moving focus onto the pickers can commit a value still being typed in their text
				// fields before it is read.
				tp.requestFocus(View.FOCUS_DOWN);
				dp.requestFocus(View.FOCUS_DOWN);

				int hour = tp.getCurrentHour();
				int minute = tp.getCurrentMinute();

				int year = dp.getYear();
				int month = dp.getMonth();
				int day = dp.getDayOfMonth();

				// Starts from the dialog's initial time, or from the current instant when none was
				// given, so seconds and milliseconds come from that base; with a base of 10:15:42
				// and picks of 11:30, the result is 11:30:42.
				Calendar calendar = Calendar.getInstance();
				if (timeInMilliSeconds != null) {
					calendar.setTimeInMillis(timeInMilliSeconds);
				}

				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);

				calendar.set(Calendar.YEAR, year);
				// DatePicker months are zero-based like Calendar.MONTH, so no adjustment is
				// needed.
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);

				if (listener != null) {
					// In now mode the picked values are ignored and -1 is sent instead.
					if (isNowSelected) {
						// -1 stands for "now"
						listener.onTimePickerDialogTimeSelected(
								-1L, arrivalCb.isChecked());
					} else {
						listener.onTimePickerDialogTimeSelected(
								calendar.getTimeInMillis(),
								arrivalCb.isChecked());
					}
				}
				try {
					TimePickerDialog.this.dismiss();
				} catch (Exception ex) {
					// ignore dismiss errors
				}

			}
		};
	}

	/**
	 * Variant without a travel direction: the check boxes are hidden and departure is checked, so
	 * the Set button reports isArrival as false.
	 */
	public void init(Long timeInMillis) {
		isNowSelected = (!GlobalDataManager.getInstance().hasGlobalValue(
				"DateTime"));
		setTitle(I18n.get("PleaseChooseTime"));
		// The layout must be set before any findViewById below, which would otherwise find
		// nothing.
		setContentView(getContentViewResId());
		
		initCheckBoxes(false);

		setDepArrVisible(false);

		initDatePickerViews(timeInMillis);

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(I18n.get("Set"));
		okButton.setOnClickListener(getOkButtonClickListener(timeInMillis));

		initCancelButton();

		initNowButton();
	}

	/**
	 * Same steps as the single-argument init, except that the check boxes are shown and the given
	 * direction starts checked.
	 */
	public void init(Long timeInMillis, boolean isArrival) {
		isNowSelected = (!GlobalDataManager.getInstance().hasGlobalValue(
				"DateTime"));
		setTitle(I18n.get("PleaseChooseTime"));
		setContentView(getContentViewResId());
		
		initCheckBoxes(isArrival);

		setDepArrVisible(true);

		initDatePickerViews(timeInMillis);

		Button okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText(I18n.get("Set"));
		okButton.setOnClickListener(getOkButtonClickListener(timeInMillis));

		initCancelButton();

		initNowButton();
	}

	private void initCancelButton() {
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setText(I18n.get("Cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					TimePickerDialog.this.dismiss();
				} catch (Exception ex) {
					// ignore dismiss errors
				}
			}
		});
	}

	/**
	 * Checking either box unchecks the other, but unchecking one leaves both unchecked, which the
	 * Set button reports as isArrival false.
	 */
	protected void initCheckBoxes(boolean isArrival) {
		final CheckBox departureCb = (CheckBox) findViewById(R.id.departure_checkbox);
		departureCb.setText(getContext().getString(R.string.departure));
		final CheckBox arrivalCb = (CheckBox) findViewById(R.id.arrival_checkbox);
		arrivalCb.setText(getContext().getString(R.string.arrival));

		departureCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							arrivalCb.setChecked(false);
						}
					}
				});
		arrivalCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							departureCb.setChecked(false);
						}
					}
				});

		if (isArrival) {
			arrivalCb.setChecked(true);
		}
		else {
			departureCb.setChecked(true);
		}
	}

	protected void initDatePickerViews(Long timeInMilliSeconds) {
		// init time Picker View
		TimePicker tp = (TimePicker) findViewById(R.id.time_picker);

		String locale = getContext().getResources().getString(
				R.string.timeformat);

		// A time format resource without the AM/PM letter "a" turns on 24-hour mode, as with
		// "HH:mm", while "h:mm a" leaves the picker's default; the device setting is consulted
		// only when the resource is null.
		if ((locale == null && DateFormat.is24HourFormat(getContext()))
				|| (locale != null && !locale.contains("a"))) {
			tp.setIs24HourView(true);
		}

		// init Date Picker view
		DatePicker dp = (DatePicker) findViewById(R.id.date_picker);
		dp.setCalendarViewShown(false);

		Calendar cal = Calendar.getInstance();

		// A null time, as passed by the Now button, resets both pickers to the current instant.
		if (timeInMilliSeconds != null) {
			cal.setTimeInMillis(timeInMilliSeconds);
		} else {
			cal.setTimeInMillis(DateTimeHelper.now());
		}

		// Calendar.DATE is the day of the month, which matches the picker's third argument.
		dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// A date change during a Now reset uses up the flag once and keeps now
						// mode; any other date change means the user picked a specific date.
						if (isNowButtonClickedForTime) {
							isNowButtonClickedForTime = false;
							isNowSelected = true;
						} else {
							isNowSelected = false;
						}
					}
				});

		// These setters can fire the time listener attached by an earlier call, which is how a Now
		// reset reaches the flag check below.
		tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cal.get(Calendar.MINUTE));

		tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				// Same one-shot rule as the date listener, checked against the other flag.
				if (isNowButtonClickedForDate) {
					isNowButtonClickedForDate = false;
					isNowSelected = true;
				} else {
					isNowSelected = false;
				}
			}
		});
	}

	private void initNowButton() {
		Button okButton = (Button) findViewById(R.id.now_button);
		okButton.setText(I18n.get("Now"));
		try {
			okButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// The flags are cleared and now mode is forced after the reset, so the final
					// state is now mode whichever picker callbacks fired.
					isNowButtonClickedForDate = true;
					isNowButtonClickedForTime = true;
					initDatePickerViews(null);
					isNowButtonClickedForDate = false;
					isNowButtonClickedForTime = false;
					isNowSelected = true;
				}
			});
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Control the visibility of the arrival and departure checkboxes.
	 * 
	 * @param visible
	 */
	public void setDepArrVisible(boolean visible) {
		// Both boxes are looked up on each call, so this works only after setContentView.
		CheckBox departureCb = (CheckBox) findViewById(R.id.departure_checkbox);
		CheckBox arrivalCb = (CheckBox) findViewById(R.id.arrival_checkbox);

		if (visible) {
			departureCb.setVisibility(View.VISIBLE);
			arrivalCb.setVisibility(View.VISIBLE);
		} else {
			departureCb.setVisibility(View.GONE);
			arrivalCb.setVisibility(View.GONE);
		}
	}

	public void setListener(TimePickerDialogListener listener) {
		this.listener = listener;
	}
}
