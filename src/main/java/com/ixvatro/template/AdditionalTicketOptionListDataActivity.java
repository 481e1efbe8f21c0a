/*
 * Shows the choices for one ticket option and returns the chosen label and index to the caller as
 * an activity result. onCreate adds either a search-form list (when the complex-search extra is
 * present) or a plain searchable list to the list container. It then asks the ticketing manager to
 * load data for the option index, passing the listener held in `loader`. The listener callbacks
 * move to the UI thread, fill the view found through listViewId, and replace the waiting view with
 * the list. A row click ends the activity through listItemSelected.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.OdvInputSeparatedFieldsListview;
import com.ixvatro.common.ui.views.SearchableListView;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GenericCollectionLoaderListener;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.TicketingManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AdditionalTicketOptionListDataActivity extends Activity implements OdvInputSeparatedFieldsListview.OdvInputListViewListener {

	/**
	 * Feeds search results into the search-form list view. A failed load keeps the screen open and
	 * shows the message as a toast.
	 */
	class ComplexSearchLoaderListener extends GenericCollectionLoaderListener {

		@Override
		public void onCollectionLoadingFailed(final Exception exception,
				final String errorMessage, int errorCode) {
			// Each search installs a new listener, so a callback from an earlier listener is
			// dropped here and cannot overwrite newer results.
			if(loader.equals(this) == false) {
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// With a null message nothing happens, so the waiting view stays visible.
					if (errorMessage != null) {
						showListView();
						Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> data) {
			if(loader.equals(this) == false) {
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The cast matches the view type created in the complex-search branch of
					// onCreate, which also assigned listViewId before any load started.
					OdvInputSeparatedFieldsListview listView = (OdvInputSeparatedFieldsListview) findViewById(listViewId);
					listView.setData((List) data);
					showListView();
				}
			});
		}

	}

	/**
	 * Used for the plain list. A failed load ends the activity with RESULT_ERROR, and the caller
	 * reads the message and code extras in onActivityResult.
	 */
	class NoSearchLoaderListener extends GenericCollectionLoaderListener {

		@Override
		public void onCollectionLoadingFailed(final Exception exception,
				final String errorMessage, final int errorCode) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra(
							INTENT_RESULT_KEY_ERROR_MESSAGE,
							errorMessage);
					intent.putExtra(
							INTENT_RESULT_KEY_ERROR_CODE,
							errorCode);
					setResult(RESULT_ERROR, intent);
					finish();
				}
			});
		}

		@Override
		public void onCollectionLoadingFinished(final Collection<?> data) {
			if(loader.equals(this) == false) {
				return;
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					SearchableListView listView = (SearchableListView) findViewById(listViewId);
					listView.setData((List) data);
					showListView();
				}
			});
		}

	}

	/**
	 * Only the presence of this key is checked; its value is never read.
	 */
	public static final String INTENT_KEY_COMPLEX_SEARCH = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.KeyComplexSearch";
	@Deprecated
	public static final String INTENT_KEY_FILE_NAME = "file_name";
	public static final String INTENT_KEY_TICKET_OPTION_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionIndex";
	protected static final String INTENT_KEY_TICKET_OPTION_TITLE_RESID = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketOptionTitleResId";
	protected static final String INTENT_KEY_TICKET_TITLE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.TicketTitle";
	public static final String INTENT_RESULT_KEY_ERROR_CODE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorCode";
	public static final String INTENT_RESULT_KEY_ERROR_MESSAGE = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ErrorMessage";
	public final static String INTENT_RESULT_KEY_SELECTED_ITEM = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.Result";
	public final static String INTENT_RESULT_KEY_SELECTED_ITEM_INDEX = "com.ixvatro.common.ticketing.AdditionalTicketOptionListDataActivity.ResultIndex";
	/**
	 * Custom result code, kept apart from RESULT_OK (-1) and RESULT_CANCELED (0) so the caller can
	 * tell load errors from a selection or a cancel.
	 */
	public static final int RESULT_ERROR = 121;
	ITicketingManager ticketingManager = TicketingManager.getInstance();
	/**
	 * Listener of the most recent load. Callbacks compare themselves against it to ignore
	 * superseded loads.
	 */
	private GenericCollectionLoaderListener loader;
	private int ticketOptionIndex;
	/**
	 * Stays -1 until onCreate gives the dynamically created list an unused id.
	 */
	private int listViewId = -1;

	/**
	 * Called when a list item was selected
	 */
	protected void listItemSelected(String label, int index) {
		// A null label becomes an empty string, so the result always carries a string extra for
		// the selected item.
		if(label == null) {
			label = "";
		}

		final Intent intent = new Intent();
		intent.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM,
				label);
		intent.putExtra(INTENT_RESULT_KEY_SELECTED_ITEM_INDEX,
				index);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additional_ticketoptions_datainput);

		View v = findViewById(R.id.root_container);
		ActionBarController doActionBarController = new ActionBarController(v, R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		doActionBarController.setText(doActionBarController.getText() + " - " + getString(R.string.ticket_purchase));
		
		// The waiting view stays up until a loader callback calls showListView.
		showWaitingView();
		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		
		LinearLayout listContainer = (LinearLayout) findViewById(R.id.listContainer);
		
		if(extras != null &&  extras.containsKey(INTENT_KEY_COMPLEX_SEARCH)) {
			// search screen
			OdvInputSeparatedFieldsListview lv = new OdvInputSeparatedFieldsListview(this);
			// An id unused inside the container lets the loader callbacks find this dynamically
			// added view with findViewById.
			listViewId = UIHelper.findUnusedId(listContainer);
			lv.setId(listViewId);
			lv.setListener(this);
			listContainer.addView(lv);
			loader = new ComplexSearchLoaderListener();
		} else {
			SearchableListView lv = new SearchableListView(this);
			listViewId = UIHelper.findUnusedId(listContainer);
			lv.setId(listViewId);
			listContainer.addView(lv);
			lv.setListener(new SearchableListView.SearchableListViewListener() {
				
				@Override
				public void onListItemClicked(String label, int index) {
					listItemSelected(label, index);
				}
			});
			loader = new NoSearchLoaderListener();
		}
		

		// Without the option index extra, no load is started and the header title is left unset.
		if(extras != null &&  extras.containsKey(INTENT_KEY_TICKET_OPTION_INDEX)) {
			ticketOptionIndex = extras.getInt(INTENT_KEY_TICKET_OPTION_INDEX);
			ticketingManager.loadDataForTicketOption(getApplicationContext(),ticketOptionIndex, loader, null);
			
			String titleText = extras.getString(INTENT_KEY_TICKET_TITLE);
			int ticketOptionTitleResId = extras.getInt(INTENT_KEY_TICKET_OPTION_TITLE_RESID, -1);
			String ticketOptionTitle = getString(ticketOptionTitleResId);
			final TextView headerText = (TextView) findViewById(R.id.title);
			headerText.setText(titleText + " - " + ticketOptionTitle);
		}
		
	}

	public void onOdvInputListItemClicked(View anchor, String key, int index) {
		listItemSelected(key, index);
	}

	/**
	 * Shows the waiting view and starts a new load with the form's parameters. Installing a fresh
	 * listener first makes the previous search's callbacks fail the equality check.
	 */
	public void onOdvInputSearchButtonClicked(View anchor,
			Map<String, String> searchParameters) {
		showWaitingView();
		loader = new ComplexSearchLoaderListener();
		ticketingManager.loadDataForTicketOption(getApplicationContext(), ticketOptionIndex, loader, searchParameters);
	}

	protected void showError() {
	}

	/**
	 * showListView and showWaitingView toggle the same two views in opposite directions, so
	 * exactly one of them is visible.
	 */
	protected void showListView() {
		findViewById(R.id.waitingView).setVisibility(View.GONE);
		findViewById(R.id.listContainer).setVisibility(View.VISIBLE);
	}

	protected void showWaitingView() {
		findViewById(R.id.waitingView).setVisibility(View.VISIBLE);
		findViewById(R.id.listContainer).setVisibility(View.GONE);
	}
}
