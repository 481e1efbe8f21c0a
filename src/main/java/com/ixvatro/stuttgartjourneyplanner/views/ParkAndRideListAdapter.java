/*
 * Adapts a list of Odv parking objects for a list view, keeping a master list beside the adapter's
 * visible list. addAll and clear update both lists, while the filter builds a case-insensitive
 * name match from a snapshot of the master list and replaces only the visible list. getView
 * renders each row's name, trend icon, free-space count and a parking icon whose suffix reflects
 * occupancy, all read from the Odv attribute map. Row clicks are reported through
 * OnParkingObjectSelectedListener.
 */
package com.ixvatro.stuttgartjourneyplanner.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Gets data objects (Odv) and provides views to be inserted in a list view
 * instance, filterable by name.
 *
 */
public class ParkAndRideListAdapter extends ArrayAdapter<Odv> implements
		Filterable {

	/**
	 * Unfiltered master list; guarded by its own monitor because Filter runs performFiltering on a
	 * worker thread.
	 */
	private ArrayList<Odv> originalData = new ArrayList<Odv>();
	private Context context;
	private OnParkingObjectSelectedListener listener;

	public ParkAndRideListAdapter(Context context, int odvsViewId,
			OnParkingObjectSelectedListener listener) {
		super(context, odvsViewId);
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void addAll(Collection collection) {
		synchronized (originalData) {
			originalData.addAll(collection);
		}
		// Also fills the adapter's visible list so new items appear before any filtering.
		super.addAll(collection);
	}

	@Override
	public void clear() {
		super.clear();
		synchronized (originalData) {
			originalData.clear();
		}
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Uses super.clear and super.addAll so only the visible list changes; this.clear
				// would also empty originalData and lose the unfiltered items.
				ParkAndRideListAdapter.super.clear();
				ParkAndRideListAdapter.super
						.addAll((ArrayList<Odv>) results.values);
				ParkAndRideListAdapter.this.notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				final ArrayList<Odv> snapshot;
				synchronized (originalData) {
					// Copies under the lock, so the match loop cannot race with addAll or clear on
					// another thread.
					snapshot = new ArrayList<Odv>(originalData);
				}

				// A null or empty constraint restores every item. publishResults copies
				// a snapshot of originalData into the adapter list.
				if (constraint == null || constraint.length() == 0) {
					results.values = snapshot;
					results.count = snapshot.size();
				} else {
					ArrayList<Odv> filterResultsData = new ArrayList<Odv>();

					for (Odv data : snapshot) {
						// Case-insensitive substring match; for example, "mitte" matches "P+R
						// Stadtmitte". Items with a null name never match.
						if ((data.getName() != null && data
								.getName()
								.toLowerCase()
								.contains(constraint.toString().toLowerCase()))) {
							filterResultsData.add(data);
						}
					}

					results.values = filterResultsData;
					results.count = filterResultsData.size();
				}
				return results;
			}
		};

	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated only when no recycled row is offered; otherwise the old row is reused, so
			// each field below is reset.
			view = vi.inflate(R.layout.park_and_ride_list_item, null);
		}

		// Alternates the background by position parity: even rows white, odd rows light grey.
		view.setBackgroundColor(Color.parseColor(position % 2 == 0 ? "#ffffff"
				: "#f5f5f5"));

		TextView name = (TextView) view.findViewById(R.id.pr_name_tv);
		name.setText(getItem(position).getName());

		ImageView trend = (ImageView) view.findViewById(R.id.pr_trend_iv);
		// The trend value is appended to "oct_" to form the image resource name; a missing value
		// clears the icon.
		if (getItem(position).getAttributes().get("PARKING_RT_OCC_TREND") != null) {
			String trendName = getItem(position).getAttributes().get(
					"PARKING_RT_OCC_TREND");
			trend.setImageBitmap(ImageHelper.getBitmap(context,
					"oct_" + trendName));
		} else {
			trend.setImageBitmap(null);
		}

		String imageResourceName;
		// Type "2" selects the parking_spot icon base; any other or missing type selects
		// parking_house.
		if (getItem(position).getAttributes().get("ParkingObjectType") != null
				&& getItem(position).getAttributes()
						.get("ParkingObjectType").equals("2")) {
			imageResourceName = "parking_spot";
		} else {
			imageResourceName = "parking_house";
		}

		TextView free_text = (TextView) view.findViewById(R.id.pr_free_space_tv);
		// Cleared first because a recycled row may still show the previous item's values.
		free_text.setText(null);

		ImageView free_icon = (ImageView) view.findViewById(R.id.pr_free_space_iv);
		free_icon.setImageBitmap(null);

		// Prefers a non-empty real-time free count and falls back to the total place count.
		if (getItem(position).getAttributes().containsKey("PARKING_RT_FREE")
				&& !getItem(position).getAttributes()
						.get("PARKING_RT_FREE").isEmpty()) {
			free_text.setText(getItem(position)
					.getAttributes().get("PARKING_RT_FREE"));
		} else if (getItem(position).getAttributes().containsKey(
				"NumberOfCarParkingPlaces")) {
			free_text.setText(getItem(position)
					.getAttributes().get("NumberOfCarParkingPlaces"));
		}

		String imageResName = "";
		// Occupancy is computed when a direct percentage exists, or when both free and total
		// counts exist.
		if (getItem(position).getAttributes().containsKey("PARKING_RT_OCC")
				|| ( getItem(position).getAttributes().containsKey("PARKING_RT_FREE")
				&& getItem(position).getAttributes().containsKey("NumberOfCarParkingPlaces") ) ) {

			int occPerc = -1;

			if (getItem(position).getAttributes().containsKey("PARKING_RT_OCC")
					&& !"".equals(getItem(position).getAttributes().get("PARKING_RT_OCC"))) {
				try{
					occPerc = Integer.parseInt(getItem(position).getAttributes().get("PARKING_RT_OCC"));
				}catch (NumberFormatException e){
					e.printStackTrace();
				}
			} else {
				try {
					int numFree = -1;
					int numTotal = -1;
					if (getItem(position).getAttributes().containsKey("PARKING_RT_FREE")
							&& !getItem(position).getAttributes().get("PARKING_RT_FREE").isEmpty()) {
						numFree = Integer.parseInt(getItem(position).getAttributes().get("PARKING_RT_FREE"));
					}

					if (getItem(position).getAttributes().containsKey("NumberOfCarParkingPlaces")
							&& !getItem(position).getAttributes().get("NumberOfCarParkingPlaces").isEmpty()) {
						numTotal = Integer.parseInt(getItem(position).getAttributes().get("NumberOfCarParkingPlaces"));
					}

					// Example: free 30, total 200 gives 170 occupied, so (170 * 100) / 200 = 85
					// percent.
					if (numFree >= 0 && numTotal > 0) {
						numTotal -= numFree;
						if (numTotal > 0) {
							occPerc = (numTotal * 100) / (numTotal + numFree);
						}
					}
				}catch (NumberFormatException e){
					e.printStackTrace();
					occPerc = -1;
				}
			}

			// Thresholds: below 70 gives "_low", 70 to 89 gives "_high", 90 and above gives
			// "_full". For example, 85 yields "parking_house_high".
			if (occPerc != -1) {
				if (occPerc < 70) {
					imageResName = "_low";
				} else if (occPerc >= 70 && occPerc < 90) {
					imageResName = "_high";
				} else {
					imageResName = "_full";
				}
			}
		}
		// With no usable occupancy, imageResName stays "", so only the base icon name is used.
		free_icon.setImageBitmap(ImageHelper.getBitmap(context, imageResourceName
				.concat(imageResName)));


		// Reattached on every bind; getItem is resolved at click time from the captured position.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onParkingObjectSelected(getItem(position));
				}
			}
		});

		return view;
	}

	public interface OnParkingObjectSelectedListener {
		void onParkingObjectSelected(Odv odv);
	}

}
