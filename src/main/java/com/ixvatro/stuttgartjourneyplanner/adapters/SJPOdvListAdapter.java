/*
 * Backs a location suggestion list with two row kinds: section titles for items tagged "SECTION",
 * and SJPOdvView rows for all other items. The add method keeps items sorted by descending match
 * quality and then by name, unless the config asks for server order. The other adders append items
 * or insert them at the front. Listeners set through the setters are attached to element rows,
 * except rows of the header type, which also report as disabled. An OdvComparator, created only
 * for two config sort modes, orders items by category. It also records the highest-quality item it
 * compares in the static field bestmatch, which setOdvList resets.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.views.SJPOdvView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SJPOdvListAdapter extends ArrayAdapter<Odv> {

	/**
	 * Layout for element rows; 0 selects the default odv_view_default layout.
	 */
	private final int layoutResId;
	private final Context context;

	/**
	 * Handed to each SJPOdvView before setOdv on every bind.
	 */
	public Odv odvToCompare;

	public SJPOdvListAdapter(Context context, int layoutResoureId) {
		super(context, 0);
		
		this.context = context;
		layoutResId = layoutResoureId;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// For any other sort mode the comparator stays null.
		if (AppConfig.getInstance().OdvSuggest_SortedBy.equals("BEST_FIRST_THEN_CATEGORIES")
			||	AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE")) {
			comparator = new OdvComparator();
		}
	}
	
	private View.OnClickListener listener = null;
	private View.OnLongClickListener longClickListener = null;
	
	/**
	 * Static, so it is shared by all instances of this adapter.
	 */
	static Odv bestmatch;

	class MatchQualityComparator implements Comparator<Odv> {

		@Override
		public int compare(Odv lhs, Odv rhs) {
			// Sorts by descending quality because rhs is compared against lhs.
			return Integer.valueOf(rhs.getMatchQuality()).compareTo(Integer.valueOf(lhs.getMatchQuality()));
		}
	}
	
	/**
	 * Ranks items by category in the order loc, stop, poi, street, and ranks unknown types after
	 * all four.
	 */
	class OdvComparator implements Comparator<Odv> {

		List<String> categories;
		
		Integer left;
		Integer right;

		public OdvComparator() {
			categories= new ArrayList<String>();
			categories.add("loc");
			categories.add("stop");
			categories.add("poi");
			categories.add("street");
		}

		@Override
		public int compare(Odv lhs, Odv rhs) {
			
			// The first lhs compared seeds bestmatch, and only a strictly higher quality replaces
			// it, so on ties the earlier item stays.
			if (bestmatch == null) {
				bestmatch = lhs;
			}
			
			if (lhs.getMatchQuality() > bestmatch.getMatchQuality()) {
				bestmatch = lhs;
			}

			if (rhs.getMatchQuality() > bestmatch.getMatchQuality()) {
				bestmatch = rhs;
			}

			left= categories.indexOf(lhs.getType());
			right= categories.indexOf(rhs.getType());

			// Two unknown types both become MAX_VALUE, compare equal, and fall through to the
			// tie-break.
			if(left == -1) left= Integer.MAX_VALUE; // if type unknown, place it to the end
			if(right == -1) right= Integer.MAX_VALUE;

			int result = left.compareTo(right);
			if (result == 0) {
				
				/*
				 * check settings whether to sort by match quality and full name, or by name only
				 */
				if (AppConfig.getInstance().OdvSuggest_SortedBy.equals("VVS_STYLE")) {
					left = lhs.getMatchQuality();
					right = rhs.getMatchQuality();
					String lf = lhs.getFullNameWithPattern("<place> <name>", "");
					String rf = rhs.getFullNameWithPattern("<place> <name>", "");
					
					// With qualities 0 and 0, the "<place> <name>" strings decide the order. With
					// qualities 5 and 3, the result is negative, so lhs comes first.
					result = (left== 0 && right==0)?lf.compareTo(rf):right.compareTo(left);
				} else {
					// Outside VVS_STYLE, items in the same category are ordered by name alone.
					result = lhs.getName().compareTo(rhs.getName());
				}
			}
			
			
			return result;
		}
		
	}
	
	private OdvComparator comparator;
	
	@Override
	public void add(Odv odv){
		if (odv == null) {
			return;
		}
		
		if(odv.getType().equals("unknown")){
			return;
		}

		// Inserts before the first item the new one outranks. For example, for [X quality 9, B
		// quality 5], adding A with quality 5 lands at index 1 because "A" < "B". Equal quality
		// and equal name place it after the match. An item that outranks nothing is appended.
		if (!"SERVER_ORDER".equalsIgnoreCase(AppConfig.getInstance().OdvSuggest_SortedBy)) {
		
			for (int i=0; i<this.getCount(); i++) {
				Odv a = this.getItem(i);
				
				if (odv.getMatchQuality() > a.getMatchQuality() || (odv.getMatchQuality() == a.getMatchQuality() && odv.getName().compareTo(a.getName()) < 0)) {
					this.insert(odv, i);
					return;
				}
			}
		}
		
		super.add(odv);
	}
	
	
	/**
	 * Appends in the caller's order with no sorting, dropping only null and "unknown" entries.
	 * addUnfiltered below does the same.
	 */
	public void addHistoryFavouriteOdv(Odv odv){
		if (odv == null) {
			return;
		}
		if(odv.getType().equals("unknown")){
			return;
		}
		super.add(odv);

	}
	
	
	public void addUnfiltered(Odv odv) {
		if (odv == null) {
			return;
		}
		if(odv.getType().equals("unknown")){
			return;
		}
		super.add(odv);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	
	public View.OnClickListener getListener() {
		return listener;
	}
	
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Out-of-range positions and header-type items report as disabled, so the list does not
		// treat them as clickable.
		int last = this.getCount();
		if(position < 0 || position>=last){
			return false;
		}
		Odv odv =this.getItem(position);
		return !odv.getType().equals(Odv.TYPE_HEADER);
	}
	

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		Odv odv = this.getItem(position);
		
		
		if(null == convertView){
			// A new view is built to match the row's view type. A recycled convertView is assumed
			// to come from the same type, as getItemViewType reports, so the casts below hold.
			if (this.getItemViewType(position)==TYPE_SECTION) {
				convertView = inflater.inflate(R.layout.odv_suggest_list_section, parent, false);
				((TextView) convertView.findViewById(R.id.odv_suggest_section_title)).setText(odv.getName());
			} else {
				
				if (0 == this.layoutResId) {
					convertView= new SJPOdvView(this.getContext(), R.layout.odv_view_default);
				} else {
					convertView= new SJPOdvView(this.getContext(), this.layoutResId);
				}
				((SJPOdvView) convertView).odvToCompare = odvToCompare;
				((SJPOdvView) convertView).setOdv(odv);
				if (!odv.getType().equals(Odv.TYPE_HEADER)) {
					convertView.setOnClickListener(listener);
					convertView.setOnLongClickListener(longClickListener);
				}
				
				return convertView;
			}
			
		} else {
			if (this.getItemViewType(position)==TYPE_SECTION) {
				TextView tv = ((TextView)convertView.findViewById(R.id.odv_suggest_section_title));
				tv.setText(this.getItem(position).getName());
			} else {
				((SJPOdvView) convertView).odvToCompare = odvToCompare;
				((SJPOdvView)convertView).setOdv(odv);
				// Listeners are reset to null for headers because a recycled view may still carry
				// listeners from the item it showed before.
				convertView.setOnClickListener(odv.getType().equals(Odv.TYPE_HEADER) ? null : listener);
				convertView.setOnLongClickListener(odv.getType().equals(Odv.TYPE_HEADER) ? null : longClickListener);
				// Asks for a new measure pass, since the reused view now holds different content.
				convertView.requestLayout();
			}
		}
		return convertView;
	}

	

	@Override
	public int getItemViewType(int position) {
		// Only the "SECTION" tag decides the view type; the two constants match getViewTypeCount.
		Odv odv= this.getItem(position);
		if (odv.getTags().contains("SECTION")) {
			return TYPE_SECTION;
		}
		return TYPE_ELEMENT;
	}

	private LayoutInflater inflater;
	private final static int TYPE_ELEMENT = 0;
	private final static int TYPE_SECTION = 1;

	/**
	 * Clears bestmatch and then inserts each item at its own index without clearing or filtering,
	 * so the list goes ahead of any existing items in its given order.
	 */
	public void setOdvList( List<Odv> odvList ){
		bestmatch = null;
		for (int i=0; i<odvList.size(); i++) {
			this.insert(odvList.get(i), i);			
		}
		this.notifyDataSetChanged();		
	}
	
	

	/**
	 * Affects only rows built or rebound after this call; rows already on screen keep their old
	 * listener.
	 */
	public void setViewOnClickListener( View.OnClickListener l ){
		listener = l;
	}
	
	
	public void setViewOnLongClickListener( View.OnLongClickListener l ){
		longClickListener = l;
	}
}
