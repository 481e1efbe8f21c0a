/*
 * Builds edit-mode rows for FavoriteConnection items by inflating the layout and finding the view
 * ids held in the spec, so the spec must be filled in before the first getView. One click listener
 * is set on both the delete button and the ConnectionView, so that listener has to tell them apart
 * by the view it receives.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ixvatro.efa.profile.FavoriteConnection;

public class FavoriteEditConnectionListAdapter extends
		ArrayAdapter<FavoriteConnection> {

	private final FavoriteEditConnectionListAdapterSpec spec;
	private final int style;

	private View.OnClickListener listener = null;

	/**
	 * getView reads inflator, viewId, deleteButtonId and connectionViewId from this holder.
	 */
	public static class FavoriteEditConnectionListAdapterSpec {
		public LayoutInflater inflator;
		public int viewId;
		public int deleteButtonId;
		public int dragButtonId;
		public int connectionViewId;
	}

	public FavoriteEditConnectionListAdapter(Context context, int style,
			FavoriteEditConnectionListAdapterSpec spec) {
		super(context, 0);
		this.style = style;
		this.spec = spec;
	}

	public View.OnClickListener getListener() {
		return listener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final FavoriteConnection cg = getItem(position);

		if (convertView == null) {

			// With a null root, the layout params on the inflated root are not applied.
			LinearLayout llEditTrip = (LinearLayout) spec.inflator.inflate(
					spec.viewId, null);

			ImageButton ibList = (ImageButton) llEditTrip.findViewById(spec.deleteButtonId);
			ibList.setOnClickListener(listener);

			ConnectionView cv = (ConnectionView) llEditTrip.findViewById(spec.connectionViewId);
			cv.setConnection(cg);
			cv.setOnClickListener(listener);
			llEditTrip.setPadding(10, 10, 10, 10);

			return llEditTrip;
		} else {
			ConnectionView cv = (ConnectionView) convertView.findViewById(spec.connectionViewId);
			cv.setConnection(cg);
			cv.setOnClickListener(listener);
			convertView.setPadding(10, 10, 10, 10);
			return convertView;
		}
	}

	public void setViewOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

}
