/*
 * Shows FavoriteOdv items as rows whose layout and view ids come from a caller-filled spec. Each
 * row binds its item to an OdvView, and that view and the delete button share the one click
 * listener set through setViewOnClickListener.
 */
package com.ixvatro.efa.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.ui.views.odv.OdvView;

public class EditableOdvListAdapter extends ArrayAdapter<FavoriteOdv> {
	
	/**
	 * The caller must fill inflator, viewId, odvViewId and deleteButtonId before rows are
	 * requested; dragButtonId is not read in this class.
	 */
	public static class EditableOdvListAdapterSpec {
		public LayoutInflater inflator;
		public int viewId;
		public int odvViewId;
		public int deleteButtonId;
		public int dragButtonId;
	}
	
	private final int style;
	private final EditableOdvListAdapterSpec spec;
	private View.OnClickListener listener = null;
	
	public EditableOdvListAdapter(Context context, int style, EditableOdvListAdapterSpec spec) {
		// Passes resource 0 because getView inflates its own layout from the spec instead of using
		// ArrayAdapter's default row.
		super(context, 0);
		this.style = style;
		this.spec = spec;
	}
	
	public View.OnClickListener getListener() {
		return listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FavoriteOdv odv = getItem(position);
		// A recycled view is reused only when it is an OdvView, and in that path only the item and
		// click listener are rebound. Any exception is logged and the recycled view is still
		// returned.
		if (convertView != null && (convertView instanceof OdvView)){
			try {
				OdvView v = (OdvView) convertView.findViewById(spec.odvViewId);
				v.setOdv(odv);
				v.setOnClickListener(listener);
			} catch (Exception e) {
				MDVLogger.e("EditableOdvListAdapterSpec", e.getMessage(), e);
			}
			return convertView;
		} else {
			// Inflates without a parent, then wires the delete button and the OdvView to the
			// listener current at bind time. A listener set later reaches only rows bound
			// afterwards.
			LinearLayout v = (LinearLayout) spec.inflator.inflate(spec.viewId, null);
			ImageButton deleteButton = (ImageButton) v.findViewById(spec.deleteButtonId);
			deleteButton.setOnClickListener(listener);
			OdvView odvView = (OdvView) v.findViewById(spec.odvViewId);
			odvView.setOdv(odv);
			odvView.setOnClickListener(listener);
			return v;			
		}
	}
	
	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
