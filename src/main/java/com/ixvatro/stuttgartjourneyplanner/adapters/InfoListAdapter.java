/*
 * Feeds a list view with service notes, keeping two lists: listOfNotes holds every note given, and
 * notes holds the subset currently shown. filterByMot narrows the shown notes to those with a line
 * whose icon id (looked up through motIcons) is among the chosen ids, grouped per id in the order
 * given. filter makes the same selection in a fixed id order, then keeps notes whose shortened
 * line names contain the typed text. setNotes swaps the source list and reruns filter. Both
 * filters end with notifyDataSetChanged so the list redraws. getView renders one note: a read
 * marker from readMap, the header, a German validity text, and the note's lines grouped under one
 * icon per id.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.StuttgartJourneyPlannerMainActivity;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForLines;
import com.ixvatro.stuttgartjourneyplanner.utils.NaturalOrderComparatorForNotes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class InfoListAdapter extends BaseAdapter {

	// icon id per line mot type
	final int[] motIcons = { 6, 2, 1, 1, 6, 3, 6, 3, 6, 9, 8, 11 };
	LayoutInflater inflater;
	Context mContext;
	/**
	 * The shown list, a shallow clone of the caller's list, since both filters clear and refill
	 * it; getNotes hands out this live list.
	 */
	private final ArrayList<Note> notes;
	/**
	 * Full source list; filters read from it and never shrink it, only setNotes replaces its
	 * content.
	 */
	private final ArrayList<Note> listOfNotes;
	private final ArrayList<Integer> filteredMots = new ArrayList<Integer>();

	private PushNotificationFilterListViewAdapter.PushNotificationLineSelectionCallback callback;

	/**
	 * getView unboxes the value for each shown note, so every shown note needs an entry here or
	 * the lookup throws.
	 */
	private HashMap<Note, Boolean> readMap;

	public InfoListAdapter(final Context context, final ArrayList<Note> notes,
			HashMap<Note, Boolean> readMap, final ArrayList<Integer> filteredMots) {
		this.mContext = context;
		this.notes = (ArrayList<Note>) notes.clone();
		this.readMap = readMap;
		inflater = LayoutInflater.from(mContext);
		listOfNotes = new ArrayList<Note>();
		listOfNotes.addAll(notes);
	
		this.filteredMots.addAll(filteredMots);
		// Applies the chosen ids at once, so the first display is already filtered.
		filterByMot(filteredMots);

	}

	/**
	 * Selects notes whose lines match the current ids, then narrows them to notes with a line name
	 * containing charText; an empty charText keeps the whole selection.
	 */
	public void filter(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		List<Integer> itemKeys;

		final ArrayList<ArrayList<Note>> notesPerMOT = new ArrayList<ArrayList<Note>>();
		notesPerMOT.add(new ArrayList<Note>());
		notesPerMOT.add(new ArrayList<Note>());
		notesPerMOT.add(new ArrayList<Note>());
		notesPerMOT.add(new ArrayList<Note>());
		notesPerMOT.add(new ArrayList<Note>());
		notesPerMOT.add(new ArrayList<Note>());

		List<Note> filteredList = new ArrayList<Note>();
		// Fixed order in which icon ids are tried when several are selected.
		final Integer[] results = new Integer[] { 2, 6, 1, 9, 11, 3 };
		final List<Integer> resultsToList = Arrays.asList(results);

		final TreeMap<Integer, Integer> hits = new TreeMap<Integer, Integer>();
		// Maps each selected id to its rank in results, so the order follows results: selected [3,
		// 2] gives ranks 5 and 0, the TreeMap {0:2, 5:3} and keys [2, 3].
		for (final Integer i : filteredMots) {
			final int index = resultsToList.indexOf(i);
			hits.put(index, i);

		}

		itemKeys = new ArrayList<Integer>(resultsToList);
		// No selected id means all six ids in results order.
		if (filteredMots.size() > 0) {
			itemKeys = new ArrayList<Integer>(hits.values());
		}

		for (int i = 0; i < itemKeys.size(); i++) {
			// sort items into buckets according to their mots
			for (final Note item : listOfNotes) {
				for (final Line line : item.getConcernedLines()) {
					if (line.getMotType() != -1) {
						// Compares icon ids, not raw types: a line of type 1 has icon id
						// motIcons[1] = 2; types must lie in 0..11.
						if (itemKeys.get(i) == motIcons[line.getMotType()]) {
							// A note matching several ids is taken only once, at its first match.
							if(!filteredList.contains(item)){
								filteredList.add(item);
							break; // same as item line
							}
						}
					}
				}

			}
				// sort wayitem bucket
				if (notesPerMOT.get(i).size() > 0) {
					Collections.sort(notesPerMOT.get(i),
							new NaturalOrderComparatorForNotes());
					notes.addAll(notesPerMOT.get(i));
				}
			}

		// The shown list is rebuilt from filteredList only.
		notes.clear();
		if (charText.length() == 0) {
			notes.addAll(filteredList);
		} else {
			for (Note item : filteredList) {
				for (final Line line : item.getConcernedLines()) {

					// Drops the vehicle-kind prefixes so "Stadtbahn U1" is compared as "U1".
					final String lineName = line.getName()
							.replaceAll("Stadtbahn ", "").replaceAll("S-Bahn ", "")
							.replaceAll("Bus ", "").replaceAll("Zahnradbahn ", "")
							.replaceAll("R-Bahn ", "").replaceAll("Ruftaxi", "")
							.replaceAll("SEV-", "").replaceAll("Nachtbus", "").trim();
					
					// Matches the lowercased text or its uppercase form, so typing "u1" still
					// finds "U1"; break adds each note once even if several of its lines match.
					if (lineName.contains(charText)){
						notes.add(item);
						break; // same as item line
					}else if(lineName.contains((charText.toUpperCase()))){
						notes.add(item);
						break; // same as item line						
					}else if(lineName.contains((charText.toLowerCase()))){
						notes.add(item);
						break; // same as item line						
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the shown list from listOfNotes for the given icon ids, one block per id in the
	 * order given, each block sorted by NaturalOrderComparatorForNotes.
	 */
	public void filterByMot(ArrayList<Integer> mots){
		notes.clear();
		filteredMots.clear();
		filteredMots.addAll(mots);

		// Exactly four ids counts as everything selected: all notes are shown in source order,
		// unsorted.
		if (mots.size() == 4) {
			notes.addAll(listOfNotes);
		}else { // filter by mot list
			// Six buckets, one per selected id, so at most six ids can be handled.
			final ArrayList<ArrayList<Note>> notesPerMOT = new ArrayList<ArrayList<Note>>();
			notesPerMOT.add(new ArrayList<Note>());
			notesPerMOT.add(new ArrayList<Note>());
			notesPerMOT.add(new ArrayList<Note>());
			notesPerMOT.add(new ArrayList<Note>());
			notesPerMOT.add(new ArrayList<Note>());
			notesPerMOT.add(new ArrayList<Note>());
			
			for (int i = 0; i < filteredMots.size(); i++) {
				// sort items into buckets according to their mots
				for (final Note item : listOfNotes) {
					for (final Line line : item.getConcernedLines()) {
						if (line.getMotType() != -1) {
							if (filteredMots.get(i) == motIcons[line.getMotType()]) {
								// Notes already placed under an earlier id are skipped, so each
								// note shows once, under the first id it matches.
								if(!notes.contains(item)){
									// sort per mot into mot bucket i.
									notesPerMOT.get(i).add(item);
									break; // same as item line
								}
							}
						}
					}

				}
					// sort wayitem bucket
					if (notesPerMOT.get(i).size() > 0) {
						Collections.sort(notesPerMOT.get(i),
								new NaturalOrderComparatorForNotes());
						notes.addAll(notesPerMOT.get(i));
					}
				} 
		}

		notifyDataSetChanged();

	}


	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Note getItem(final int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position doubles as the id, so ids change whenever filtering reorders the list.
		return position;
	}	

	public ArrayList<Note> getNotes() {
		return notes;
	}

	@Override
	public View getView(final int position, final View aConvertView,
			final ViewGroup parentView) {

		ViewHolder holder;
		View view = null;

		// Recycled rows already carry their ViewHolder in the tag, so findViewById runs only for
		// new rows.
		if (aConvertView == null) {
			// Create the holder view
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.additional_trip_info_item,
					parentView, false);

			holder.readIndicator = view.findViewById(R.id.additional_trip_info_read_indicator);
			holder.motList = (FlowLayout) view.findViewById(R.id.additional_trip_info_linelist);
			holder.validty = (TextView) view
					.findViewById(R.id.additional_trip_info_validity);
			holder.header = (TextView) view
					.findViewById(R.id.additional_trip_info_header);
			view.setTag(holder);

		} else {
			// Use the view already created!
			view = aConvertView;
			holder = (ViewHolder) view.getTag();
		}

		final Note item = getItem(position);

		// Read notes get the selector color and unread ones the light text color.
		if(readMap.get(getItem(position))) {
			holder.readIndicator
			.setBackgroundColor(mContext.getResources().getColor(R.color.listview_selector_color));

		} else {
			holder.readIndicator
			.setBackgroundColor(mContext.getResources().getColor(R.color.activity_light_text_color));
		}

		holder.header.setText(item.getHeader());

		// get dates and times
		final long fromDate = item.getValidFrom();
		final long toDate = item.getValidUntil();
		String validity = "";
		// Start and end on the same calendar day yield a single "Am <date> " text.
		if (DateTimeHelper.getDateString(fromDate, "dd.MM.yyyy")
				.equalsIgnoreCase(DateTimeHelper.getDateString(toDate, "dd.MM.yyyy"))) {
			validity += "Am "
					+ DateTimeHelper.getDateString(fromDate, "dd.MM.yyyy")
					+ " ";
		} else {

			// A start time of zero or less leaves out the "Vom" part.
			if (fromDate > 0) {
				validity += "Vom "
						+ DateTimeHelper.getDateString(fromDate, "dd.MM.yyyy")
						+ " ";
			}

			Date dateInThelongestPast;
			try {
				// end dates from here on count as open-ended
				dateInThelongestPast = new SimpleDateFormat(
						"dd-MM-yyyy", Locale.GERMANY).parse("31-12-2500");
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(toDate);

				if ((c.getTime().compareTo(dateInThelongestPast)) >= 0) {
					validity += "bis ";
					validity += "auf Weiteres";
				} else { // toDate is valid
					// Shows the end date only if toDate is positive and fromDate exceeds a tenth
					// of it: fromDate 1,600,000,000,000 against toDate 1,700,000,000,000 gives
					// 170,000,000,000, so the date is shown; fromDate 0 gives open-ended.
					if (toDate > 0 && fromDate > toDate / 10) {
						validity += "bis ";
						validity += DateTimeHelper.getDateString(
								toDate, "dd.MM.yyyy")
								+ " ";
					} else {
						validity += "bis ";
						validity += "auf Weiteres";

					}
				}
			} catch (Exception e) {
				validity += " ";
			}
		}

		holder.validty.setText(validity);
		holder.motList.removeAllViews();
		HashMap<Integer, ArrayList<Line>> list = new HashMap<Integer, ArrayList<Line>>();
		
		for (Line line : item.getConcernedLines()){
			
			int motType = line.getMotType();
			
			// Type 3 normally maps to icon id motIcons[3] = 1; line "20" is regrouped under id 9
			// and line "10" under id 11.
			if(("20".equalsIgnoreCase(line.getNumber()) || "20".equalsIgnoreCase(line.getName())) && motType == 3)
				motType = 9;
			else if(("10".equalsIgnoreCase(line.getNumber()) || "10".equalsIgnoreCase(line.getName())) && motType == 3)
				motType = 11;
			
			ArrayList<Line> linesOfSameMot;
			
			// Groups lines by icon id; lines of type -1 get no group and are not shown.
			if(motType != -1 && list.containsKey(motIcons[motType])){
				linesOfSameMot = list.remove(motIcons[motType]);
			}else{
				linesOfSameMot = new ArrayList<Line>();
			}
			linesOfSameMot.add(line);
			if(motType != -1)
				list.put(motIcons[motType], linesOfSameMot);
		}

		LinkedList<Integer> note_mots_orderlist = new LinkedList<Integer>();
			
		List<Integer> note_mots = new ArrayList<Integer>(list.keySet());

		for (Integer i : note_mots){
			if(i == 2)
				note_mots_orderlist.add(0,i);
			else
				note_mots_orderlist.addLast(i);				
		}
		
		ArrayList<String> shownLines = new ArrayList<String>();			
		// Icons appear in motOrder's sequence, so a note id missing from motOrder gets no icon.
		for (Integer mot : StuttgartJourneyPlannerMainActivity.motOrder){

			if (!note_mots.contains(mot))
				continue;

			final ImageView icon = new ImageView(mContext);
			icon.setImageBitmap(ImageHelper.getLineIcon(mContext,null,null,mot,-1));
			holder.motList.addView(icon);						
			
			TextView tv = null;
			
			Collections.sort(list.get(mot),new NaturalOrderComparatorForLines());
			for (int j = 0; j < list.get(mot).size(); j++){
								
				Line line = list.get(mot).get(j);
				// shownLines spans the whole note, so a line name already shown under an earlier
				// icon is skipped.
				if(shownLines.contains(line.getName()))
					continue;
				
				final String lineName = line.getName()
						.replaceAll("Stadtbahn ", "")
						.replaceAll("S-Bahn ", "")
						.replaceAll("Bus ", "")
						.replaceAll("Zahnradbahn ", "")
						.replaceAll("R-Bahn ", "")
						.replaceAll("Ruftaxi", "")
						.replaceAll("SEV-", "")
						.replaceAll("Nachtbus", "")
						.replaceAll("Expressbus", "")
						.replaceAll("Linientaxi", "")
						.trim();
				
				shownLines.add(line.getName());
				tv = new TextView(mContext);
				tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
				tv.setTextColor(mContext.getResources().getColor(R.color.activity_dark_text_color));
				tv.setText(lineName + ",");
				holder.motList.addView(tv);
				
				
			}
			// Removes the trailing comma from the group's last line; replace removes every comma
			// in that text.
			if (tv != null)
				tv.setText(tv.getText().toString().replace(",", ""));
		}




		return view;
	}

	/**
	 * Replaces the source notes and reapplies the text filter with the current ids.
	 */
	public void setNotes(ArrayList<Note> notes, String filter){
		listOfNotes.clear();
		listOfNotes.addAll(notes);
		this.filter(filter);

	}
	
	public void setReadMap(HashMap<Note, Boolean> readMap) {
		// Keeps a shallow copy, so later changes to the caller's map do not alter the read
		// markers.
		this.readMap = (HashMap<Note, Boolean>) readMap
				.clone();
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		View readIndicator;
		FlowLayout motList;
		TextView validty;
		TextView header;
		int positon;

	}

}
