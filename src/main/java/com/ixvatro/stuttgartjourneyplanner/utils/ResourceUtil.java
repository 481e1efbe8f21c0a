package com.ixvatro.stuttgartjourneyplanner.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Resource lookups by name and list sizing helpers.
 */
public class ResourceUtil {

	/**
	 * The id of the app resource with the given name and type ("drawable", "string", ...), 0 if there is none.
	 */
	public static int getResourceId(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Sets the height of a list inside a scrolling layout to the height of all its rows, so it needs no
	 * scrolling of its own.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
