/*
 * Lets the user set the options of the ticket the ticketing manager is about to purchase, with one
 * list row per TicketOption. A row click opens a date picker, a time picker, or
 * AdditionalTicketOptionListDataActivity for a result, depending on the option type. Each picked
 * value is written into the active option, and date and time picks also go into the ticket's
 * valid-from. The list is then refreshed, and updateOKButtonState runs an asynchronous
 * verification that enables the OK button and fills the optional footer with fare and details. OK
 * returns RESULT_OK; Cancel resets every option and returns RESULT_CANCELED.
 */
package com.ixvatro.template;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.EllipsizingTextView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.TicketOption;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AdditionalTicketOptionsActivity extends TicketingBaseActivity implements AdditionalTicketOptionCallback {
	private static final int DIALOG_ID_DATE = 1;
	private static final int DIALOG_ID_TIME = 2;
	public static final String INTENT_KEY_HAS_SHOPPING_CART = "key_shopping_cart";
	private final static int ODV_INPUT_ACTIVITY_REQUEST_CODE = 1;

	TicketOptionsAdapter adapter;
	ActionBarController actionBar;
	/**
	 * Null when the manager disables the footer for this ticket. Every footer update checks for
	 * null first.
	 */
	private View footerView;
	boolean selectOrigin;
	Ticket ticket;

	List<TicketOption> ticketOptions = new ArrayList<TicketOption>();
	/**
	 * Option of the row clicked last. Picker and list-data results are written into it, and its
	 * index survives state restoration.
	 */
	TicketOption activeTicketOption = null;
	int activeTicketOptionIndex = -1;

	/**
	 * onCreate calls this before setAdapter, which older ListView versions require before they
	 * accept footer views.
	 */
	protected void initFooterView() {
		footerView = View.inflate(getApplicationContext(), R.layout.additional_ticketoptions_footerview, null);
		((ListView) findViewById(R.id.container)).addFooterView(footerView);

		final EllipsizingTextView errorInfo = (EllipsizingTextView) footerView.findViewById(R.id.verificationInfo);
		errorInfo.setMaxLines(3);
		// Each tap toggles the verification text between three lines and unlimited lines.
		errorInfo.setOnClickListener(new View.OnClickListener() {
			boolean isMax = false;

			@Override
			public void onClick(View v) {
				isMax = !isMax;
				int maxLines = 3;
				if(isMax) {
					maxLines = Integer.MAX_VALUE;
				}
				errorInfo.setMaxLines(maxLines);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ODV_INPUT_ACTIVITY_REQUEST_CODE:
			// A cancel leaves the option untouched and skips the refresh and re-verification
			// below.
			if (resultCode == RESULT_CANCELED) {
				return;
			} else if (resultCode == RESULT_OK) {
				String extra = data.getExtras().getString(AdditionalTicketOptionListDataActivity.INTENT_RESULT_KEY_SELECTED_ITEM);
				int index = data.getExtras().getInt(AdditionalTicketOptionListDataActivity.INTENT_RESULT_KEY_SELECTED_ITEM_INDEX);
				// Relies on activeTicketOption being set by the row click, or restored from the
				// saved index after recreation.
				activeTicketOption.dataSelected(extra, index);
				
			} else if (resultCode == AdditionalTicketOptionListDataActivity.RESULT_ERROR) {
				String errorMessage = data.getExtras().getString(AdditionalTicketOptionListDataActivity.INTENT_RESULT_KEY_ERROR_MESSAGE);
				if (errorMessage != null) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			// notify of update
			ticketingManager.updateTicketOptions(ticket);
			// After a selection or an error, the manager updates the ticket's options. The list is
			// re-read from the ticket before the adapter is invalidated and verification runs
			// again.
			ticketOptions = ticket.getTicketOptions();
			adapter.notifyDataSetInvalidated();
			updateOKButtonState();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onAdditionalTicketOptionClicked(View view, Ticket ticket) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				final Intent intent = new Intent(getApplicationContext(), TicketDetailsActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_ticket_options);

		// The ticket and its option list come from the manager, so edits and resets here act on
		// the ticket being purchased.
		ticket = ticketingManager.getTicketAboutToPurchase();
		ticketOptions = ticket.getTicketOptions();
		View v = findViewById(R.id.line_disruption_list_root);
		setActionBar(new ActionBarController(v, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container));
		actionBar.setText(actionBar.getText() + " - " + getString(R.string.ticket_purchase));

		TextView npTextView = (TextView) findViewById(R.id.title);
		npTextView.setText(ticket.getName() + " - " + getString(R.string.options));

		Button okButton = (Button) findViewById(R.id.ok_button);
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		// getBoolean returns false when the key is missing, and in that case the button reads
		// "purchase now".
		boolean hasShoppingCart = extras.getBoolean(INTENT_KEY_HAS_SHOPPING_CART);
		if(!hasShoppingCart) {
			okButton.setText(R.string.purchase_now);
		}		
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);

				// Resets every option so edits made on this screen do not remain on the ticket
				// after a cancel.
				for(TicketOption ticketOption : ticketOptions) {
					ticketOption.reset();	
				}

				finish();
			}
		});
		
		if(ticketingManager.showButtonbarOnAdditionalTicketOptionsActivity() == false) {
			okButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}

		adapter = new TicketOptionsAdapter(getApplicationContext(), ticket);

		ListView listView = (ListView) findViewById(R.id.container);

		if(ticketingManager.additionalTicketOptionsFooterViewEnabled(ticket)) {
			initFooterView();
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is stored before the footer check, so a footer click records position
				// ticketOptions.size(). The range check in onRestoreInstanceState rejects that
				// value.
				activeTicketOptionIndex = position;
				if ((footerView != null) && (view.equals(footerView))) {
					return;
				}

				activeTicketOption = ticketOptions.get(position);
				// Dispatches on the option's type string. Types not listed here ignore the click.
				if (activeTicketOption.type.equals("validDateFrom")) {
					showDialog(DIALOG_ID_DATE);
				} else if (activeTicketOption.type.equals("time")
						|| activeTicketOption.type.equals("validTimeFrom")) {
					showDialog(DIALOG_ID_TIME);
				} else if (activeTicketOption.type.equals("origin") || activeTicketOption.type.equals("destination")
						|| activeTicketOption.type.equals("zone") || activeTicketOption.type.equals("user")
						|| activeTicketOption.type.equals("via")) {
					final Intent intent = new Intent(getApplicationContext(), AdditionalTicketOptionListDataActivity.class);
					intent.putExtra(AdditionalTicketOptionListDataActivity.INTENT_KEY_TICKET_OPTION_INDEX, position);
					intent.putExtra(AdditionalTicketOptionListDataActivity.INTENT_KEY_TICKET_TITLE, ticket.getName());
					intent.putExtra(AdditionalTicketOptionListDataActivity.INTENT_KEY_TICKET_OPTION_TITLE_RESID, activeTicketOption.titleResId);
					
					if (activeTicketOption.complexSearchEnabled) {
						// Only the key's presence matters; it switches the list screen to its
						// search form.
						intent.putExtra(AdditionalTicketOptionListDataActivity.INTENT_KEY_COMPLEX_SEARCH, "");
					}

					startActivityForResult(intent, ODV_INPUT_ACTIVITY_REQUEST_CODE);
				}
			}
		});

		// Runs the initial verification so the OK button and footer reflect the current options.
		updateOKButtonState();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each dialog once and reuses it, so the pickers start at the time of
		// first creation and keep their captured Calendar across uses.
		if (id == DIALOG_ID_DATE) {
			final Calendar cal = Calendar.getInstance();
			DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					
					// Starting from the existing valid-from keeps its time of day; only year,
					// month and day are replaced. For example, a valid-from at 14:30 on the 3rd,
					// with the 5th picked, becomes 14:30 on the 5th.
					Date validFrom = AdditionalTicketOptionsActivity.this.ticket.getValidFrom();
					if(validFrom != null) {
						cal.setTimeInMillis(validFrom.getTime());
					}
					
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					AdditionalTicketOptionsActivity.this.ticket.setValidFrom(cal.getTime());
					
					AdditionalTicketOptionsActivity.this.activeTicketOption.selectedData = cal.getTime();

					adapter.notifyDataSetInvalidated();

					updateOKButtonState();
				}

			}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			dp.setTitle(ticket.getName());
			return dp;
		} else if (id == DIALOG_ID_TIME) {
			final Calendar cal = Calendar.getInstance();
			TimePickerDialog tp = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					
					// Keeps the date (and any seconds) of the existing valid-from and replaces
					// only the hour and minute. A null valid-from falls back to the Calendar's
					// current value.
					Date validFrom = AdditionalTicketOptionsActivity.this.ticket.getValidFrom();
					if(validFrom != null) {
						cal.setTimeInMillis(validFrom.getTime());
					}
					
					cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					cal.set(Calendar.MINUTE, minute);
					
					AdditionalTicketOptionsActivity.this.ticket.setValidFrom(cal.getTime());
					
					AdditionalTicketOptionsActivity.this.activeTicketOption.selectedData = cal.getTime();

					adapter.notifyDataSetInvalidated();

					updateOKButtonState();
				}

			}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
			tp.setTitle(ticket.getName());
			return tp;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		activeTicketOptionIndex = savedInstanceState.getInt("ActiveTicketOptionIndex");
		// Guards against the default -1, the footer position, and a list that is shorter after
		// recreation. In those cases activeTicketOption stays null.
		if (activeTicketOptionIndex >= 0 && activeTicketOptionIndex < ticketOptions.size()) {
			activeTicketOption = ticketOptions.get(activeTicketOptionIndex);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ActiveTicketOptionIndex", activeTicketOptionIndex);
	}

	public void setActionBar(ActionBarController actionBar) {
		this.actionBar = actionBar;
	}

	protected void updateOKButtonState() {
		// Verification runs through the manager. onStarted shows a progress state in the footer,
		// and onFinished enables OK only on success. Both callbacks post to the UI thread.
		ticketingManager.verifyTicketOptions(ticket, new IGenericProgressListener() {

			
			@Override
			public void onStarted() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(footerView == null) {
							return;
						}

						footerView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
						footerView.findViewById(R.id.fare).setVisibility(View.GONE);

						((TextView) footerView.findViewById(R.id.verificationInfo)).setText(R.string.dynamic_fare_calculation_ongoing);
					}
				});
			}

			@Override
			public void onProgress(long current, long total) {
			}

			@Override
			public void onFinished(final boolean successful, final String errorMessage) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						((Button) findViewById(R.id.ok_button)).setEnabled(successful);
						// The OK button state above is applied even without a footer; everything
						// after this check updates only the footer.
						if (footerView == null) {
							return;
						}

						footerView.findViewById(R.id.progress).setVisibility(View.GONE);

						TextView fareView = ((TextView) footerView.findViewById(R.id.fare));
						fareView.setVisibility(View.VISIBLE);
						fareView.setText(ticket.getFormattedFare());

						TextView verificationInfoView = ((TextView) footerView.findViewById(R.id.verificationInfo));
						String info = ticket.getDetails();
						String tariffInfo = ticket.getTariffInfo();
						// Details and tariff info are shown only after a successful verification
						// with both parts present. The list is then scrolled to its last item, the
						// footer, in a posted runnable so it runs after the list has updated.
						if ((info != null) && (tariffInfo != null) && successful) {
							verificationInfoView.setText(info + "\n" + tariffInfo);
							final ListView list = ((ListView) findViewById(R.id.container));
							list.post(new Runnable() {
								public void run() {
									list.setSelection(list.getCount() - 1);
								}
							});
						}

						// On failure, the manager's message is shown, or a generic hint when the
						// message is null or empty.
						if(successful == false) {
							if((errorMessage == null) || (errorMessage.length() == 0)) {
								verificationInfoView.setText(R.string.dynamic_fare_calculation_hint);
							} else {
								verificationInfoView.setText(errorMessage);
							}
						}
					}
				});
			}
		});
	}
}
