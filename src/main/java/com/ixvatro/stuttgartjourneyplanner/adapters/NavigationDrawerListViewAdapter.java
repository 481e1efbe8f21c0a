/*
 * Shows the navigation drawer from a list of string keys, where an empty key marks a section row
 * and any other key an entry whose icon and title are resources named after the key. Rows built
 * from resource carry a ViewHolder for reuse; section rows are inflated fresh each time. The last
 * row, if it is a section, shows the app version and, when a push profile is stored, its device
 * id. setUserHasMoreThanOnePolygoCardSaved switches the title of the "polygo" entry and redraws.
 */
package com.ixvatro.stuttgartjourneyplanner.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.stuttgartjourneyplanner.R;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationManager;
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPPushNotificationProfile;
import com.ixvatro.stuttgartjourneyplanner.utils.ResourceUtil;

import java.util.HashSet;
import java.util.List;

/**
 * This adapter shows items in the navigation drawer.
 */
public class NavigationDrawerListViewAdapter extends ArrayAdapter<String> {
	
	static class ViewHolder {

		ImageView icon;
		TextView title;
		View underline;

	}
	/**
	 * Per instance, so it lives no longer than the adapter and its context.
	 */
	LayoutInflater inflater;
	/**
	 * View type ids; they must stay below the count of 2 from getViewTypeCount.
	 */
	static final int DRAWER_ITEM = 0;
	static final int DRAWER_SECTION = 1;
	Context ctx;
	List<String> items;
	int resource;
	private final HashSet<Integer> checkedItems;
	/**
	 * Stays empty if the package lookup fails.
	 */
	private String version = "";
	private boolean userHasMoreThanOnePolygoCardSaved;
	
	
	public NavigationDrawerListViewAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
		this.ctx = context;
		this.resource = resource;
		this.items = items;
		checkedItems = new HashSet<Integer>();
		inflater = (LayoutInflater) ctx
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		try {
		    version = "v" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e("YourActivity", "Error getting version");
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public int getItemViewType(int position) {
		
		// getView asks for position + 1 to decide the underline, so the last entry would otherwise
		// read past the end of items.
		if (position ==  getCount()) {
			return -1; //spacer
		}
	    // An empty key marks a section row.
	    if (getItem(position).isEmpty()) {
	        return DRAWER_SECTION;
	    }

	    return DRAWER_ITEM;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		
		if (convertView == null) {

			// Create the holder view
			convertView = inflater.inflate(resource, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.navigation_drawer_item_icon);
			holder.title = (TextView) convertView.findViewById(R.id.navigation_drawer_item_title);
			holder.underline = convertView.findViewById(R.id.navigation_drawer_item_underline);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (getItemViewType(position) == DRAWER_ITEM) {
		
			// Icon and title resource names come from the key, e.g. key "polygo" looks up drawable
			// "icon_polygo".
			holder.icon.setImageResource(ResourceUtil.getResourceId("icon_" + getItem(position), "drawable", ctx));
			String suffix = "";
			// More than one saved card picks the "_1" title, otherwise "_2".
			if (getItem(position).equals("polygo")) {
				if (userHasMoreThanOnePolygoCardSaved) {
					suffix = "_1";
				} else {
					suffix = "_2";
				}
			}
			String title = ctx.getResources().getString(ResourceUtil.getResourceId("navigation_drawer_item_"+getItem(position)+suffix, "string", ctx));
			holder.title.setText(title);
			
			// The underline is hidden only directly above a section; the last entry sees -1 and
			// keeps it.
			if ((getItemViewType(position + 1) != DRAWER_SECTION)) {
				holder.underline.setVisibility(View.VISIBLE);
			} else {
				holder.underline.setVisibility(View.INVISIBLE);
			}
			// Section views; the last one shows the app info
		} else { 
			// Section rows discard any recycled view and inflate their own layout.
			convertView = inflater.inflate(R.layout.navigation_drawer_section, parent, false);
			
			// Only the final section row shows app info.
			if (position == getCount() - 1) {
			
				final TextView infoText = (TextView) convertView.findViewById(R.id.app_info);
		
				String userAsString = ProfileManager.getInstance().getAppPreference(SJPPushNotificationManager.PROFILE_PUSH_USER);
				if (userAsString != null) {
					SJPPushNotificationProfile pushProfile = SJPPushNotificationProfile.create(userAsString);
					infoText.setText("\n"+version+"\nPush DeviceID: " + pushProfile.deviceId);
				} else {
					infoText.setText("\n"+version);
				}
	
				infoText.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}

	/**
	 * Redraws so the "polygo" title picks the matching suffix.
	 */
	public void setUserHasMoreThanOnePolygoCardSaved(boolean userHasMoreThanOnePolygoCardSaved) {
		this.userHasMoreThanOnePolygoCardSaved = userHasMoreThanOnePolygoCardSaved;
		this.notifyDataSetChanged();
	}

}
