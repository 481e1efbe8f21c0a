/*
 * Lets the user pick fare zones from the eight entries in zones, lists the picked ones and stores
 * them as one comma-separated app preference. The zones are split between selectedZones, the
 * picked ones, and shownZone, the rest; every add, delete or clear moves entries between the two,
 * then saves and redraws. initLayout loads the stored choice before splitting, so the first screen
 * matches what was saved. Zones are added through a MinuteSelectionDialog that receives shownZone
 * and returns the pick through pauseDialogDoneButtonClicked, and removed through a long-press
 * confirm dialog.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.views.MinuteSelectionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MyTicketsFragment extends SJPFragment implements MinuteSelectionDialog.MinuteSelectionDialogListener {

	public static final String MY_TICKETS_ZONES = "MY_TICKETS_ZONES";
	
	private ListView zoneListView;
	private ZoneListAdapter adapter;
	
	private LinearLayout addZoneButton;
	
	/**
	 * Candidate zones; shownZone is always rebuilt from a copy of this array, so removing from
	 * shownZone leaves it unchanged.
	 */
	public String[] zones = new String[] { "1","2","3","4","5","6","7","8"};
	
	/**
	 * The list adapter is built on this same list, so each refresh shows it in its current order
	 * and content.
	 */
	private ArrayList<String> selectedZones = new ArrayList<String>();
	private ArrayList<String> shownZone = new ArrayList<String>();
	
	private TextView selectedZonesText;
			
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragments_myticket, container, false);
		((StuttgartJourneyPlannerMainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.settings_my_tickets));
		
		initLayout();
		return rootView;
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.myticket, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
					
		// Clearing puts every zone back on offer and saves an empty string, so a later
		// loadSelectedZones leaves the selection empty.
		if (id == R.id.myticket_delete) {
			//remove zone selection
			selectedZones.clear();
			shownZone = new ArrayList<String>(Arrays.asList(zones));
			saveSelectedZones();						
			refreshSelectedZoneText();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected void initLayout() {
		// Starts from all eight zones and drops the stored ones after loading, e.g. stored "2,5"
		// leaves 1,3,4,6,7,8 on offer.
		shownZone = new ArrayList<String>(Arrays.asList(zones));
		loadSelectedZones();
		
		shownZone.removeAll(selectedZones);
		
		zoneListView = (ListView) rootView.findViewById(R.id.myticket_zone_listview);
		// Long press opens the delete dialog for that row's zone; returning true consumes the
		// event.
		zoneListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, 
				View view, int position, long id) {
				
				String zone = (String) parent.getAdapter().getItem(position);
				onZoneItemLongClicked(zone);
				return true;
			}
		});
		
		adapter = new ZoneListAdapter(getActivity(), 0, selectedZones);
		zoneListView.setAdapter(adapter);

		selectedZonesText = (TextView) rootView.findViewById(R.id.myticket_header_selection_text);
		addZoneButton = (LinearLayout) rootView.findViewById(R.id.myticket_add_zone_button);
		addZoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is offered only the zones not yet chosen; once all are chosen a
				// snackbar says so instead.
				if(shownZone.size() > 0) {
					MinuteSelectionDialog minuteSelectionDialog = new MinuteSelectionDialog();
					minuteSelectionDialog.pauseArray =  shownZone.toArray(new String[shownZone.size()]);
					minuteSelectionDialog.listener = MyTicketsFragment.this;
					minuteSelectionDialog.title = getResources().getString(R.string.myticket_zone);
					minuteSelectionDialog.show(getFragmentManager(), "ZONE");
				} else {
					Snackbar.make(addZoneButton, context.getString(R.string.myticket_no_more_zones_available), Snackbar.LENGTH_LONG).show();
				}
			}			
		});
		
		refreshSelectedZoneText();
	}
	
	@Override
	public void pauseDialogDoneButtonClicked(String zone) {
		selectedZones.add(zone);
		shownZone.remove(zone);
				
		saveSelectedZones();
		refreshSelectedZoneText();		
	}
	
	/**
	 * Sorting compares strings, which matches numeric order for these one-character zone names.
	 */
	private void refreshSelectedZoneText() {
		//sort by zone name
		Collections.sort(selectedZones);
				
		if(selectedZones.size()==0) {
			addZoneButton.setVisibility(View.VISIBLE);
			selectedZonesText.setText(R.string.myticket_no_existing_tickets);
			selectedZonesText.setTypeface(null,Typeface.NORMAL);
		} else {
			if (selectedZones.size() >= 10) {
				addZoneButton.setVisibility(View.GONE);
			} else {
				addZoneButton.setVisibility(View.VISIBLE);
			}
			
			String selectedZoneString = "";
			// Joins with a trailing comma and cuts it off: ["1","3"] gives "1,3," and then "1,3";
			// the list is non-empty in this branch, so there is a comma to cut.
			for(String selectedPause : selectedZones) selectedZoneString += selectedPause + ",";
			selectedZoneString = selectedZoneString.substring(0, selectedZoneString.length()-1);
		 	
			selectedZonesText.setVisibility(View.VISIBLE);
			selectedZonesText.setText(selectedZoneString);
			selectedZonesText.setTypeface(null,Typeface.BOLD);
		}
		
		adapter = new ZoneListAdapter(context, 0, selectedZones);
		zoneListView.setAdapter(adapter);	
	}
	
	/**
	 * The length check keeps an empty selection as "" rather than calling substring(0, -1).
	 */
	private void saveSelectedZones() {
		String selectedZoneString = "";
		for(String selectedZone: selectedZones) selectedZoneString += selectedZone + ",";
		if(selectedZoneString.length()>0) selectedZoneString = selectedZoneString.substring(0, selectedZoneString.length()-1);
		
		//profile preferences
		ProfileManager.getInstance().setAppPreference(MY_TICKETS_ZONES, selectedZoneString);
	}	
	
	private void loadSelectedZones() {
		//profile preferences
		String selectedZoneString = ProfileManager.getInstance().getAppPreference(MY_TICKETS_ZONES, "");
		// An empty preference leaves the list as it is; otherwise split restores the saved order,
		// e.g. "1,3" gives ["1","3"].
		if(!"".equals(selectedZoneString)) selectedZones = new ArrayList<String>(Arrays.asList(selectedZoneString.split(",")));
	}
		
	private void selectNetz() {
		//swap preselection
		shownZone.addAll(selectedZones);
		Collections.sort(shownZone);
		
	 	selectedZones.clear();
		
		saveSelectedZones();
		refreshSelectedZoneText();
	}
	
	private void deselectNetz() {
		saveSelectedZones();
		refreshSelectedZoneText();
	}
	
	/**
	 * Only the positive button changes anything; dismissing the dialog leaves both lists
	 * untouched.
	 */
	protected void onZoneItemLongClicked(String zone) {
		
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
	    .setMessage("Zone " + zone)			
        .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	// Returns the zone to the offered list in sorted order so the add dialog lists it
            	// in place, then drops it from the selection.
            	shownZone.add(zone);
            	Collections.sort(shownZone);
            	selectedZones.remove(zone);
            	
            	refreshSelectedZoneText();
            	saveSelectedZones();
            }       	
        	
        } );
	    
		alertDialog.show();		
	}
	
	/**
	 * Rows come from getView's own lines_result_item layout, so the resource id passed to the
	 * constructor is not used for them.
	 */
	public class ZoneListAdapter extends ArrayAdapter<String> {

		private LayoutInflater inflater;
		private Context ctx;
		ArrayList<String> zones;
	 
		public ZoneListAdapter(Context context, int textViewResourceId,	ArrayList<String> list) {
			super(context, textViewResourceId, list);
			ctx = context;
			zones = list;
	        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		class ViewHolder {
			TextView label;     
	    }
	
		public View getView(int position, View convertView, ViewGroup parent) { 
			
			ViewHolder holder;
			
			// A null convertView means there is no row to reuse, so one is inflated and its label
			// cached in a ViewHolder tag; recycled rows take the label from the tag without
			// another findViewById.
			if (convertView == null) {     
				convertView = inflater.inflate(R.layout.lines_result_item, parent, false);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.line_text);
				convertView.setTag(holder);
			} else {
				// recycle existing view
				holder = (ViewHolder) convertView.getTag();
			}
	
			holder.label.setText("Zone " + getItem(position));
			
			return convertView;
		}		
	}
}
