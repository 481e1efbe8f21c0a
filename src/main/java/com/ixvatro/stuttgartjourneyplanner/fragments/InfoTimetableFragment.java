/*
 * Shows timetable-change notes passed in the "Notes" argument. They are split into a current tab
 * (valid-from date not after today) and a future tab, and each list is reordered by transport
 * group before a shared InfoListAdapter displays it. The ids of notes already read are kept as a
 * JSON string list in appPrefs and turned into a per-note readMap for the adapter. Toggle buttons
 * narrow the list by mot type and the search box by text, and tapping a note marks it read and
 * opens a detail fragment. The chosen tab is kept in GlobalDataManager so it is restored when the
 * view is rebuilt.
 */
package com.ixvatro.stuttgartjourneyplanner.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.adapters.InfoListAdapter;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForNotes;
import com.ixvatro.stuttgartjourneyplanner.views.JourneyPlannerEditText;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class InfoTimetableFragment extends SJPFragment{
	private LinearLayout rootView;
	
	private View selectedTab;
	private RelativeLayout currentTab;
	private RelativeLayout futureTab;
	private ListView infoList;
	private JourneyPlannerEditText searchBox;
	private AlertDialog markAsReadDialog;
	
	private ToggleButton toggle_s;
	private ToggleButton toggle_r;
	private ToggleButton toggle_u;
	private ToggleButton toggle_bus;
	private ToggleButton toggle_all;
	
	/**
	 * Every note from the arguments; currentNotes and futureNotes each hold a subset of these same
	 * objects, and the two subsets do not overlap.
	 */
	private ArrayList<Note> notes;
	private ArrayList<Note> currentNotes;
	private ArrayList<Note> futureNotes;
	/**
	 * Ids of read notes, loaded from appPrefs in onCreateView and written back by setReadInfoList
	 * whenever it grows.
	 */
	private ArrayList<String> readInfos;
	/**
	 * Keyed by the Note objects, not by their ids, so it must be rebuilt whenever the note lists
	 * are rebuilt.
	 */
	private HashMap<Note,Boolean> readMap;
	private InfoListAdapter adapter;
	
	// Icon group for each mot type (index = mot type)
    // (S-Bahn 			= 2, 
    //  regional train 	= 6, 
    //  U-Bahn 			= 1, 
    //  tram 			= 9,
    //  tram (VVS) 		= 11,
    //  bus 			= 3)
	final int[] motIcons = {6,2,1,1,6,3,6,3,6,9,3,11};
	/**
	 * Mot ids the adapter shows; this one list is changed in place by the toggles and passed to
	 * adapter.filterByMot after each change.
	 */
	private final ArrayList<Integer> filterMots = new ArrayList<Integer>();
	
	public static final String CURRENT_TAB_TIMETABLE = "CURRENT_TAB_TIMETABLE";
	/**
	 * Defaults to "Current"; only the value "Future" (in any case) switches the opening tab.
	 */
	private String tabToShow = "Current";
	public static final String SUBTYPE_TIMETABLE_CHANGE_STOP = "timetableChange|stops";
	public static final String SUBTYPE_TIMETABLE_CHANGE_LINE = "timetableChange|lines";
	
	/**
	 * An empty stored string, including the default when the key is absent, gives an empty list
	 * instead of going through Gson.
	 */
	public ArrayList<String> getReadInfoList() {
		Type stringListType = new TypeToken<ArrayList<String>>(){}.getType();
        String gsonString = appPrefs.getString("ReadAdditionalTripInfo", "");

        if (gsonString.equals("")) {
        	return new ArrayList<String>();
        } else {
        	return new Gson().fromJson(gsonString, stringListType);
        }
	}
	
	/**
	 * Needs rootView, currentNotes, readMap and filterMots to be set first, because the adapter is
	 * built from them here.
	 */
	private void initLayout() {

	
		// init pt toggle buttons S, R, U, Bus
		toggle_s = (ToggleButton) rootView.findViewById(R.id.info_timetable_toggle_s);
		// Clearing all three texts keeps any on/off label from being drawn on the button.
		toggle_s.setText(null);
		toggle_s.setTextOn(null);
		toggle_s.setTextOff(null);
		toggle_s.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final int motId = 2;
				setFilterMots(v, motId);
			}
		});
		
		toggle_r = (ToggleButton) rootView.findViewById(R.id.info_timetable_toggle_r);
		toggle_r.setText(null);
		toggle_r.setTextOn(null);
		toggle_r.setTextOff(null);
		toggle_r.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final int motId = 6;
				setFilterMots(v, motId);
			}
		});

		
		toggle_u = (ToggleButton) rootView.findViewById(R.id.info_timetable_toggle_u);
		toggle_u.setText(null);
		toggle_u.setTextOn(null);
		toggle_u.setTextOff(null);
		toggle_u.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final int motId = 1;
				setFilterMots(v, motId);
			}
		});
		
		toggle_bus = (ToggleButton) rootView.findViewById(R.id.info_timetable_toggle_bus);
		toggle_bus.setText(null);
		toggle_bus.setTextOn(null);
		toggle_bus.setTextOff(null);
		toggle_bus.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final int motId = 3;
				setFilterMots(v, motId);
			}
		});
		
		toggle_all = (ToggleButton) rootView.findViewById(R.id.info_timetable_toggle_all);
		// Starts checked to match the full mot list that onCreate puts into filterMots.
		toggle_all.setChecked(true);
		toggle_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isChecked here is the state after the click, so true means the button was off
				// and is being turned on.
				if (((ToggleButton) v).isChecked()) {
					toggle_s.setChecked(false);
					toggle_u.setChecked(false);
					toggle_r.setChecked(false);
					toggle_bus.setChecked(false);

					filterMots.clear();
					filterMots.add(2);
					filterMots.add(6);
					filterMots.add(1);
					filterMots.add(9);//Tram
					filterMots.add(11);//Tram (VVS)
					filterMots.add(3);
					adapter.filterByMot(filterMots);
				} else {
					// Tapping "all" while it is already on would switch it off; forcing it back on
					// keeps exactly one filter choice active.
					toggle_all.setChecked(true);
				}
			}
		});
		
		// initialize day selection tabs
		currentTab = (RelativeLayout) rootView.findViewById(R.id.info_timetable_tab_current);
		final TextView currentTabTitle = (TextView)currentTab.findViewById(R.id.button_tab_selection_title);
		currentTabTitle.setText(getResources().getString(R.string.tab_current));
		currentTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// selectedTab is the indicator view inside a tab, so its parent tells which tab is
				// active; clicking the active tab again does nothing.
				if ((RelativeLayout)selectedTab.getParent() != currentTab) {
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = currentTab.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
					// Passing the current lowercased search text keeps the text filter in effect
					// after the tab switch.
					adapter.setNotes(currentNotes, searchBox.getText().toString().toLowerCase(Locale.getDefault()));
					GlobalDataManager.getInstance().saveGlobalValue(CURRENT_TAB_TIMETABLE, "Current");
					infoList.setSelection(0);
				}
			}
		});
		selectedTab = currentTab.findViewById(R.id.button_tab_selection_selected);
		selectedTab.setVisibility(View.VISIBLE);
		
		futureTab = (RelativeLayout) rootView.findViewById(R.id.info_timetable_tab_future);
		final TextView futureTabTitle = (TextView)futureTab.findViewById(R.id.button_tab_selection_title);
		futureTabTitle.setText(getResources().getString(R.string.tab_future));
		futureTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ((RelativeLayout)selectedTab.getParent() != futureTab) {
					selectedTab.setVisibility(View.INVISIBLE);
					selectedTab = futureTab.findViewById(R.id.button_tab_selection_selected);
					selectedTab.setVisibility(View.VISIBLE);
					adapter.setNotes(futureNotes, searchBox.getText().toString().toLowerCase(Locale.getDefault()));
					GlobalDataManager.getInstance().saveGlobalValue(CURRENT_TAB_TIMETABLE, "Future");
					infoList.setSelection(0);
				}
			}
		});
		
		infoList = (ListView) rootView.findViewById(R.id.info_timetable_list);
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Passes the adapter's current list, not the full note list, so the detail screen
				// gets what was on screen.
				onInfoMessageClicked((Note)infoList.getItemAtPosition(position), adapter.getNotes());
			}
		});
		
		adapter = new InfoListAdapter(getActivity(), currentNotes, readMap, filterMots);
		infoList.setAdapter(adapter);
		
		searchBox = (JourneyPlannerEditText) rootView.findViewById(R.id.info_timetable_searchbox);
		searchBox.setShowCurrentLocationIcon(false);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// Lowercased with the default locale, the same way the tab switches pass the text.
				final String text = searchBox.getText().toString().toLowerCase(Locale.getDefault());
				adapter.filter(text);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Marks every note with an id as read, saves the list, then rebuilds readMap and the
	 * current/future split the same way onCreateView does.
	 */
	protected void markAllAsRead() {
		if (notes != null) {
			for (Note note : notes) {
				String id = note.getId();
				if (id != null && !readInfos.contains(id)) {
					readInfos.add(id);
				}
			}
		}
		setReadInfoList(readInfos);
		
		
		// A new map replaces the old one, so it has to be handed to the adapter with setReadMap
		// below.
		readMap = new HashMap<Note,Boolean>();
		currentNotes.clear();
		futureNotes.clear();
		
		Date currentDate = new Date(System.currentTimeMillis()); 
		for (Note note : notes) {
			if (readInfos.contains(note.getId())) {
				readMap.put(note, true);
			} else {
				readMap.put(note, false);
			}
			
			Date noteDate = new Date(note.getValidFrom());
			// A compareTo result of zero or more means the note's zero-time date is not after the
			// current one, so a note starting on today's date goes to current.
			if (StuttgartJourneyPlannerMainActivity.getZeroTimeDate(currentDate).compareTo(StuttgartJourneyPlannerMainActivity.getZeroTimeDate(noteDate)) >= 0) {
				currentNotes.add(note);
			}
			else {
				futureNotes.add(note);
			}
		}
		
		orderNotesForVVS(currentNotes);
		orderNotesForVVS(futureNotes);
		
		adapter.setReadMap(readMap);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the default filter with all six mot ids (S, R, U, tram, tram VVS, bus), the same set
	 * the "all" toggle restores.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		
		filterMots.add(2);
		filterMots.add(6);
		filterMots.add(1);
		
		filterMots.add(9);//Tram
		filterMots.add(11);//Tram (VVS)
		
		filterMots.add(3);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.info_list, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView  = (LinearLayout)inflater.inflate(R.layout.fragment_info_timetable, container, false);
		final StuttgartJourneyPlannerMainActivity mainActivity = (StuttgartJourneyPlannerMainActivity)getActivity();
		mainActivity.setActionBarTitle(getResources().getString(R.string.fragment_info_vvs_trip_info));
		
		// The cast trusts the caller to pass an ArrayList of Note under "Notes".
		notes = (ArrayList<Note>)getArguments().getSerializable("Notes");
		currentNotes = new ArrayList<Note>();
		futureNotes = new ArrayList<Note>();
		readInfos = getReadInfoList();
		
		// find notes read (by id)
		readMap = new HashMap<Note,Boolean>();
		Date currentDate = new Date(System.currentTimeMillis());
		for (Note note : notes) {
			if (readInfos.contains(note.getId())) {
				readMap.put(note, true);
			} else {
				readMap.put(note, false);
			}
			
			Date noteDate = new Date(note.getValidFrom());	
			if (StuttgartJourneyPlannerMainActivity.getZeroTimeDate(currentDate).compareTo(StuttgartJourneyPlannerMainActivity.getZeroTimeDate(noteDate)) >= 0) {
				currentNotes.add(note);
			} else {
				futureNotes.add(note);
			};
		}
		
		orderNotesForVVS(currentNotes);
		orderNotesForVVS(futureNotes);
		
		// Must come after the lists and readMap are built, since the adapter is created inside
		// initLayout with currentNotes and readMap.
		initLayout();
		// Restore the tab last selected, stored in the global data manager
		if(GlobalDataManager.getInstance().getGlobalValue(CURRENT_TAB_TIMETABLE) != null){
			tabToShow = (String) GlobalDataManager.getInstance().getGlobalValue(CURRENT_TAB_TIMETABLE);
		}
		
		if ("Future".equalsIgnoreCase(tabToShow)) {
			// Works only after initLayout, because the future tab's listener uses adapter,
			// searchBox and infoList.
			futureTab.performClick();
		}
		
		return rootView;
	}
	
	/**
	 * Saves the id only when it is new, so opening a read note again writes nothing.
	 */
	protected void onInfoMessageClicked(Note n, ArrayList<Note> displayNotes) {
		String id = n.getId();
		if (!readInfos.contains(id)) {
			readInfos.add(id);
			setReadInfoList(readInfos);
		}

		AdditionalTripInfoDetailFragment detailFragment = new AdditionalTripInfoDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("Note", n);
		args.putSerializable("Notes", displayNotes);
		detailFragment.setArguments(args);
		
		mainActivity.addFragment(detailFragment);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_mark_as_read) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.mark_all_timetable_read_dialog)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					markAllAsRead();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			markAsReadDialog = builder.create();
			markAsReadDialog.show();
		}
		// The super result is returned for every item, including after the dialog is shown.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// order notes by icon group (S, R, U, tram, tram (VVS), bus),
	// naturally sorted within each group; notes without lines go last
	private void orderNotesForVVS(ArrayList<Note> notes) {
		// Group order for the output: S-Bahn, regional, U-Bahn, tram, tram (VVS), bus.
		final int[] iconIds = { 2, 6, 1, 9, 11, 3 };

		// Works on a copy because the original list is cleared and refilled in place, which
		// callers and the adapter see.
		ArrayList<Note> nc = (ArrayList<Note>) notes.clone();
		notes.clear();
		
		ArrayList<ArrayList<Note>> orderedNotes = new ArrayList<ArrayList<Note>>();
		for (int i = 0; i < iconIds.length; i++) {
			orderedNotes.add(new ArrayList<Note>());
		}
		
		for (int i = 0; i < iconIds.length; i++) {
			for (Note note : nc) {
				// Mot types are changed here on the Line objects themselves, so the change stays
				// with the notes after sorting.
				for (Line l : note.getConcernedLines()) {
					
					// A bus line numbered "20", or any line named "20", is moved to group 9
					// (tram); "10" is moved to 11 in the same way.
					if ((l.getMotType() == 3 && "20".equals(l.getNumber())) || "20".equals(l.getName())) {
						l.setMotType(9);
					}
					if ((l.getMotType() == 3 && "10".equals(l.getNumber())) || "10".equals(l.getName())) {
						l.setMotType(11);
					}
					// mot types beyond the icon table are treated as tram (VVS)
					if (l.getMotType() > 11) {
						l.setMotType(11);
					}
										
					// get correct group
					if (l.getMotType() != -1) {
						// Example: a line of mot type 5 maps to group 3 (bus) and lands in the
						// last bucket. The contains check stops a note already placed in an
						// earlier group from being added again, and break adds it once per group.
						if (iconIds[i] == motIcons[l.getMotType()] && !notes.contains(note)) {
							orderedNotes.get(i).add(note);
							break;
						}
					}
				}
			}
			// Each bucket is sorted on its own before being appended, so group order comes first
			// and natural order only applies within a group.
			if (orderedNotes.get(i).size() > 0) {
				Collections.sort(orderedNotes.get(i), new NaturalOrderComparatorForNotes());
				notes.addAll(orderedNotes.get(i));
			}
		}
		
		// Notes with no lines match no group in the loop above, so they are appended at the end.
		for (Note note : nc) {
			if (note.getConcernedLines().isEmpty()) {
				notes.add(note);
			}
		}
	}
	
	/**
	 * Makes the mot toggles a single choice. Example: with "all" on, tapping U clears the list,
	 * turns "all" off and leaves filterMots as [1]; tapping U again leaves the filter unchanged
	 * and U checked.
	 */
	private void setFilterMots(final View v, final int motId) {
		if (toggle_all.isChecked()) {
			filterMots.clear();
			toggle_all.setChecked(false);
		}
		final ToggleButton tb = (ToggleButton) v;
		// True only if the button was off before the click, so only a new choice changes the
		// filter.
		if (tb.isChecked()) {
			toggle_bus.setChecked(false);
			toggle_u.setChecked(false);
			toggle_s.setChecked(false);
			toggle_r.setChecked(false);
			
			filterMots.clear();
			filterMots.add(motId);
			adapter.filterByMot(filterMots);
		}
		// Re-checks the tapped button, both after the loop above turned it off and when a tap
		// tried to switch it off.
		tb.setChecked(true);
	}
	
	public void setReadInfoList(ArrayList<String> newList) {
		final SharedPreferences.Editor editor = appPrefs.edit();
		final String jsonValue = new Gson().toJson(newList);
		editor.putString("ReadAdditionalTripInfo", jsonValue);
		// commit writes to storage synchronously before returning.
		editor.commit();
	}

}
