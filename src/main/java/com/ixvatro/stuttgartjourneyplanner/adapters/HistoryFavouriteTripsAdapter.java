/*
 * Feeds a ListView with trips taken from either a history list of Connection or a favourites list
 * of FavoriteConnection. The constructor used, or the later add method, decides which list is
 * active. getCount, getItem and clear all read the history list whenever it is non-null and fall
 * back to the favourites list otherwise. getView recycles rows through ViewHolder to show origin,
 * via and destination, and it shows the favourite label only in favourites mode.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.profile.Connection;
import com.ixvatro.efa.profile.FavoriteConnection;
import com.ixvatro.stuttgartjourneyplanner.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryFavouriteTripsAdapter extends BaseAdapter {

	Context ctx;
	/**
	 * Per instance, so it lives no longer than the adapter and its context.
	 */
	LayoutInflater inflater = null;
	int resource;
	List<Connection> items;
	List<FavoriteConnection> favouriteItems;

	static final int DRAWER_ITEM = 0;
	static final int DRAWER_SECTION = 1;

	public HistoryFavouriteTripsAdapter(Context context, int resource, List<Connection> objects) {
		ctx = context;
		this.resource = resource;
		this.items = objects;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Favourites mode: items stays null, so every lookup goes to favouriteItems.
	 */
	public HistoryFavouriteTripsAdapter(List<FavoriteConnection> objects, Context context, int resource) {
		ctx = context;
		this.resource = resource;
		this.favouriteItems = objects;
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		if (vi == null) {
			vi = inflater.inflate(R.layout.history_trip_item, parent, false);
			holder = new ViewHolder();
			holder.originText = (TextView) vi.findViewById(R.id.history_trip_origin);
			holder.viaText = (TextView) vi.findViewById(R.id.history_trip_via);
			holder.destinationText = (TextView) vi.findViewById(R.id.history_trip_destination);
			holder.icon = (ImageView) vi.findViewById(R.id.history_trip_icon);
			holder.favouriteLabel = (TextView) vi.findViewById(R.id.favourite_trip_label);
			// The layout's own icon and via visibility are saved once per row, so a recycled row
			// can be reset when a trip has no vias.
			holder.defaultIcon = holder.icon.getDrawable();
			holder.defaultViaVisibility = holder.viaText.getVisibility();
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		holder.originText.setText(getItem(position).getOrigin().getFullName());
		holder.destinationText.setText(getItem(position).getDestination().getFullName());
		// Each via overwrites the same text view, so with several vias only the last one's name is
		// shown.
		if (getItem(position).getVias().size() > 0) {
			for (ViaPoint via : getItem(position).getVias()) {
				holder.viaText.setText(via.getPoint().getFullName());
				holder.viaText.setVisibility(View.VISIBLE);
			}
			holder.icon.setImageResource(R.drawable.icon_startviaend);
		} else {
			holder.viaText.setText("");
			holder.viaText.setVisibility(holder.defaultViaVisibility);
			holder.icon.setImageDrawable(holder.defaultIcon);
		}
		// In favourites mode getItem returns a FavoriteConnection, so the cast holds; history rows
		// hide the label, which a recycled row may otherwise still show.
		if (favouriteItems != null) {
			holder.favouriteLabel.setText(((FavoriteConnection) getItem(position)).getLabel());
			holder.favouriteLabel.setVisibility(View.VISIBLE);
		} else {
			holder.favouriteLabel.setVisibility(View.GONE);
		}

		return vi;
	}

	@Override
	public int getCount() {
		// Prefers the history list whenever it is set.
		return items != null ? items.size() : favouriteItems.size();
	}

	@Override
	public Connection getItem(int position) {
		// FavoriteConnection is returned as its supertype Connection, which lets getView treat
		// both modes alike.
		return items != null ? items.get(position) : favouriteItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		if (items != null) {
			items.clear();
		} else {
			favouriteItems.clear();
		}
	}

	static class ViewHolder {

		TextView originText;
		TextView viaText;
		TextView destinationText;
		ImageView icon;
		TextView favouriteLabel;
		android.graphics.drawable.Drawable defaultIcon;
		int defaultViaVisibility;
	}

	/**
	 * Switching to history drops the favourites list, so later rows show no favourite label; if
	 * history mode is already active, the trips are simply appended.
	 */
	public void addHistoryTrips(ArrayList<Connection> lastTrips) {
		if (items == null) {
			items = new ArrayList<Connection>();
			favouriteItems = null;
		}
		items.addAll(lastTrips);
	}

	/**
	 * Switching to favourites drops the history list, because getItem would otherwise keep
	 * returning history entries; if favourites mode is already active, the trips are appended.
	 */
	public void addFavouriteTrips(ArrayList<FavoriteConnection> lastTrips) {
		if (favouriteItems == null) {
			favouriteItems = new ArrayList<FavoriteConnection>();
			items = null;
		}

		favouriteItems.addAll(lastTrips);
	}
}
