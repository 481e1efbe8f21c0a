/*
 * Shows providers in name order, each row a ProviderDisruptionView built with the notes that
 * GlobalDataManager returns for that provider's name on every bind. The click listener is read at
 * bind time, so setViewOnClickListener should be called before rows are shown.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

public class ProviderListAdapter extends ArrayAdapter<Provider> {
	private View.OnClickListener listener = null;
	private final int style; 
	
	public ProviderListAdapter(Context context, int style) {
		super(context, 0);
		this.style = style;
	}

	@Override
	public void add(Provider provider) {
		// Keeps names ascending: a provider goes before the first item whose name sorts after it,
		// so equal names land after existing ones; e.g. [Bus, Tram] plus "Ferry" inserts at index
		// 1.
		for (int i = 0; i < getCount(); ++i) {
			Provider item = getItem(i);

			if (provider.getName().compareTo(item.getName()) < 0) {
				insert(provider, i);
				return;
			}
		}

		super.add(provider);
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Provider provider = getItem(position);

		ArrayList<Note> notes = GlobalDataManager.getInstance().getNotes(provider.getName());
		
		if (convertView == null) {
			ProviderDisruptionView item = new ProviderDisruptionView(getContext(), provider, notes, style);
			item.setOnClickListener(listener);
			item.setPadding(0, 10, 0, 10);
			return item;
		} else {
			((ProviderDisruptionView) convertView).setProvider(provider, notes);
		}

		convertView.setOnClickListener(listener);
		convertView.requestLayout();
		convertView.setPadding(0, 10, 0, 10);
		return convertView;
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
