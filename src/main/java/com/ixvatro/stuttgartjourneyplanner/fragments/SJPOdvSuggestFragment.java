/*
 * Drives the ODV search screen: it shows recent points from the profile, switches between history
 * and favourites lists, and turns request and suggestion errors into server or network dialogs.
 * setUpHistoryOdvList wires the ListView, adapter and click handlers, then fills the list through
 * reloadOdvList. When pointType is Departure or STOP_FOR_EOS, only stops pass the history filter.
 * Several callbacks are empty hooks, and HistoryMatchedListComparator orders results by
 * odvTypeComparisonList and then by place and name.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.content.OdvSuggestHelper;
import com.ixvatro.efa.profile.FavoriteOdv;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ui.views.odv.OdvView;
import com.ixvatro.stuttgartjourneyplanner.PointPickerActivity;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.adapters.FavouriteOdvAdapter;
import com.ixvatro.stuttgartjourneyplanner.adapters.SJPOdvListAdapter;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPFavoriteOdv;
import com.ixvatro.stuttgartjourneyplanner.profile.SJPProfileManager;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SJPOdvSuggestFragment extends SJPFragment implements View.OnClickListener, OdvSuggestHelper.OdvSuggestListener, IHttpListener {
	protected ListView historyFavouriteListView;
	protected View.OnClickListener historyFavouritesClickListener;
	protected SJPOdvListAdapter historyAdapter;
	protected FavouriteOdvAdapter favouriteAdapter;
	/**
	 * Empty by default, which lets every history entry through the stop filter.
	 */
	protected String pointType = "";
	protected Odv point;
	protected JourneyPlannerEditText textView;
	protected View rootView;
	/**
	 * Order of ODV types used to sort the output:
	 * 1. locations
	 * 2. stops
	 * 3. pois
	 * 4. streets
	 */
    protected List<String> odvTypeComparisonList = new ArrayList<String>(Arrays.asList(
    		"loc",
    		Odv.TYPE_ODV_STOP,
    		Odv.TYPE_ODV_POI,
    		Odv.TYPE_ODV_STREET));
	
	@Override
	public void onResponseReceived(HttpRequest request) {
	}

	@Override
	public void onAborted(HttpRequest request) {
		// A return code of -3 leads to the server error dialog and -2 leads to the no-network
		// dialog; any other code shows nothing.
		if (-3 == request.getReturnCode()) {
			showServerErrorDialog(0, "ERROR_SERVER", getResources().getString(R.string.error_message_for_server));
		} else if (-2 == request.getReturnCode()) {
			showServerErrorDialog(0, "ERROR_NO_NETWORK", getResources().getString(R.string.no_connection));
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Sets the suggest state each time the fragment resumes, including when a host calls
		// onResume directly after reattaching it.
		StateManager.getInstance().changeToState(getResources().getString(R.string.state_manager_odv_suggest));
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Without this flag onOptionsItemSelected would not receive the home button.
		setHasOptionsMenu(true);
		
		Activity activity = getActivity();
		// The host activity must be an AppCompatActivity, otherwise this cast throws
		// ClassCastException.
		if (((AppCompatActivity) activity).getSupportActionBar() != null)
			((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean itemSelectionWasSuccessful = true;
		// The toolbar's up arrow acts like the back key, so the host's back handling decides what
		// closes.
		if (itemId == android.R.id.home) {
			getActivity().onBackPressed();
		} else {
			itemSelectionWasSuccessful = super.onOptionsItemSelected(item);
		}
		return itemSelectionWasSuccessful;
	}

	@Override
	protected void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Uses rootView's window token, so rootView must be set before this runs; the text field
		// is then redrawn.
		imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		textView.postInvalidate();
	}
	
	protected void onHistoryFavouriteItemLongClicked(final Odv odv) {
		AlertDialog.Builder dialogAlert = new AlertDialog.Builder(getActivity())
		.setMessage(odv.getName())
		.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog's only button removes the ODV from the profile's recent list and then
				// refreshes the displayed list.
				ProfileManager.getInstance().removeLastOdv(odv);
				reloadOdvList();
			}
		});
		dialogAlert.show();
	}
	
	protected void openSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
	
	@Override
	public void onOdvSuggestError(String odvSuggestQuery, String errorMessage) {
		// A dialog appears only while the fragment is attached and errorDialog exists but is not
		// already showing. Messages are matched case-insensitively against the localized headers,
		// and any other message is ignored.
		if (errorDialog != null && !errorDialog.isShowing() && isAdded()) {
			if (I18n.get("Error_NoConnectionToServer.Header").equalsIgnoreCase(errorMessage)) {
				showServerErrorDialog(0, "ERROR_NO_NETWORK", getResources().getString(R.string.no_connection));
			} else if (I18n.get("Error_Http4xx.Header").equalsIgnoreCase(errorMessage)) {
				showServerErrorDialog(0, "ERROR_SERVER", getResources().getString(R.string.error_message_for_server));
			}
		}
	}
	
	@Override
	public void onOdvSuggestNewMatch(String odvSuggestQuery, Odv odv) {
	}
	
	@Override
	public void onOdvSuggestFinished() {
	}
	
	protected void setUpHistoryOdvList(View rootView, int resourceView) {
		historyFavouritesClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				historyFavouriteOdvClicked(v);
			}
		};
		historyFavouriteListView = (ListView) rootView.findViewById(resourceView);
		// History rows reuse the favourite ODV row layout.
		historyAdapter = new SJPOdvListAdapter(getActivity(), R.layout.odv_view_favourite);
		historyAdapter.setViewOnClickListener(historyFavouritesClickListener);
		historyAdapter.setViewOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Views that are not OdvView still consume the long press, but no dialog opens.
				if (v instanceof OdvView) {
					OdvView odvView = (OdvView) v;
					Odv odv = odvView.getOdv();
					onHistoryFavouriteItemLongClicked(odv);
				}
				// Returning true consumes the long press.
				return true;
			}
		});
		historyFavouriteListView.setAdapter(historyAdapter);
		// Fills the list right away so that it is not empty before a tab is chosen.
		reloadOdvList();
	}
	
	protected void historyTabClicked() {
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
		historyAdapter.clear();
		for (Odv odv : lastOdvs) {
			// && binds tighter than ||: for Departure or STOP_FOR_EOS only stop and any-stop
			// entries pass, while for any other point type every entry passes. Entries are wrapped
			// as FavoriteOdv here.
			if (!pointType.equalsIgnoreCase("Departure") && !pointType.equalsIgnoreCase(PointPickerActivity.STOP_FOR_EOS) || odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)) {
				historyAdapter.addHistoryFavouriteOdv(new FavoriteOdv(odv));
			}
		}
		
		// Setting the adapter again swaps back from the favourites adapter that
		// favouriteTabClicked may have installed.
		historyFavouriteListView.setAdapter(historyAdapter);
	}

	protected void reloadOdvList() {
		ArrayList<Odv> lastOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getLastOdvs();
		ArrayList<FavoriteOdv> pinnedOdvs = ProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvs();

		reloadOdvList(pinnedOdvs, lastOdvs);
	}
	
	protected void reloadOdvList(ArrayList<FavoriteOdv> pinnedOdvs, ArrayList<Odv> lastOdvs) {
		historyAdapter.clear();
		for (Odv odv : lastOdvs) {
			// Same stop filter as historyTabClicked, but here the Odv entries are added directly.
			if (!pointType.equalsIgnoreCase("Departure") && !pointType.equalsIgnoreCase(PointPickerActivity.STOP_FOR_EOS) || odv.getType().equals(Odv.TYPE_ODV_STOP) || odv.getType().equals(Odv.TYPE_ODV_ANY_STOP)) {
				historyAdapter.addHistoryFavouriteOdv(odv);
			}
		}
	}
	
	protected void historyFavouriteOdvClicked(View v) {
	}
	
	protected void favouriteTabClicked() {
		ArrayList<SJPFavoriteOdv> pinnedOdvs = SJPProfileManager.getInstance(getActivity().getApplicationContext()).getFavoriteOdvsWithAdditionalInformation();
		// A new adapter is built on each tap and reuses the history click listener, so taps behave
		// the same in both tabs; that listener is created in setUpHistoryOdvList, which must
		// therefore run first.
		favouriteAdapter = new FavouriteOdvAdapter(getActivity(), 0, pinnedOdvs);
		favouriteAdapter.setViewOnClickListener(historyFavouritesClickListener);
		historyFavouriteListView.setAdapter(favouriteAdapter);
	}
	
	public class HistoryMatchedListComparator implements Comparator<Odv> {
		
		@Override
		public int compare(Odv o1, Odv o2) {
			int value; 
			// indexOf yields -1 for types missing from the list, so those sort before locations.
			// Otherwise a stop (index 1) against a street (index 3) gives -1. Equal indices fall
			// back to "place name" compared case-insensitively.
			int indexOdvType1 = odvTypeComparisonList.indexOf(o1.getType());
			int indexOdvType2= odvTypeComparisonList.indexOf(o2.getType());
			if (indexOdvType1 > indexOdvType2) {
				value = 1;
			} else if (indexOdvType1 < indexOdvType2) {
				value = -1;
			} else {
				String comparisonNameO1 = o1.getPlaceName()+" "+o1.getNameWithoutPlatform();
				String comparisonNameO2 = o2.getPlaceName()+" "+o2.getNameWithoutPlatform();
				value = comparisonNameO1.compareToIgnoreCase(comparisonNameO2);
			}
			return value;
		}
		
	}
}
