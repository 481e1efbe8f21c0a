/*
 * Holds stop suggestions, ordered by match quality unless the configured order is SERVER_ORDER,
 * with header rows shown but neither clickable nor enabled. The sort order comes from AppConfig at
 * construction and can be changed with setSortOder, which affects only later add calls.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;

public class OdvListAdapter extends ArrayAdapter<Odv> {
	private View.OnClickListener listener = null;
	private String sortOder = AppConfig.getInstance().OdvSuggest_SortedBy;
	
	public OdvListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public void add(Odv odv) {
		
		// Null and "unknown" entries are dropped; addUnfiltered applies the same filter but always
		// appends.
		if ((odv == null) || (odv.getType().equals("unknown")))
			return;
		
		if (!"SERVER_ORDER".equalsIgnoreCase(sortOder)){
			for (int i = 0; i < getCount(); ++i) {
				Odv item = getItem(i);

				// Higher quality comes first; e.g. existing qualities [900, 700] and a new 800 put
				// it at index 1, and an entry beaten by every item is appended.
				int quality = odv.getMatchQuality();
				int itemQuality = item.getMatchQuality();
				//if priorities are equal, sort alphabetically
				if ((quality > itemQuality) || 
						((quality == itemQuality) && (odv.getName().compareTo(item.getName()) < 0))) {
					insert(odv, i);
					return;
				}
			}
		}
		
		super.add(odv);
	}
	
	public void addUnfiltered(Odv odv){
		if ((odv == null) || (odv.getType().equals("unknown")))
			return;
		
		super.add(odv);
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public String getSortOder() {
		return sortOder;
	}
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Odv odv = getItem(position);

		if (convertView == null) {
			OdvView item = new OdvView(getContext(), R.layout.odv_view);
			item.setOdv(odv);
			item.setPadding(0, 5, 0, 5);
			if (!odv.getType().equals(Odv.TYPE_HEADER))
				item.setOnClickListener(listener);
			return item;
		} else {
			OdvView item = (OdvView) convertView;
			item.setOdv(odv);
		}

		// A recycled view may have shown a clickable entry, so header rows clear the listener
		// explicitly here.
		convertView.setOnClickListener(odv.getType().equals(Odv.TYPE_HEADER) ? null : listener);
		convertView.setPadding(0, 5, 0, 5);
		convertView.requestLayout();

		return convertView;
	}

	@Override
    public boolean areAllItemsEnabled()
    {
		return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
    	// Out-of-range positions report disabled instead of failing.
    	if ((position >= 0) && (position < getCount()))
            return !getItem(position).getType().equals(Odv.TYPE_HEADER);
    	else
    		return false;
    }

	public void setSortOder(String sortOder) {
		this.sortOder = sortOder;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
}
