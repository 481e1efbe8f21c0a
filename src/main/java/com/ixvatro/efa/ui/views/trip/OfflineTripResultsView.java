package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.content.OfflineTripResultsManager;
import com.ixvatro.efa.profile.Connection;

/**
 * A class to represent offline storage trip items in a listing.
 * Since offline items contain a combination of {@link Connection},
 * the storage time, and number of contained trip items, a
 * custom view needed to be implemented by a subclass of {@link FrameLayout}.
 *
 */
public class OfflineTripResultsView extends FrameLayout {

	/**
	 * Both child views stay null when the inflated layout lacks their id. Every use checks for
	 * null first.
	 */
	private ConnectionView connectionView;
	private TextView offlineTripInfo;
	private OfflineTripResultsManager.OfflineTripResults offlineTrip = null;
	
	public OfflineTripResultsView(Context context) {
		super(context);
		init(R.layout.offline_trip_view);
	}

	public OfflineTripResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(R.layout.offline_trip_view);
	}

	public OfflineTripResultsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(R.layout.offline_trip_view);
	}
	
	/**
	 * Clears existing children first, so the view only ever holds the one inflated layout.
	 */
	private void init(int layoutId){
		
		this.removeAllViews();
		
		LayoutInflater linf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a root, so the child gets FrameLayout's default layout params and not
		// those from the XML.
		this.addView(linf.inflate(layoutId, null));
		
		// The id is looked up by name at runtime. getIdentifier returns 0 when no such id exists,
		// and the field is then left null.
		int connId = getResources().getIdentifier("connection_view", "id", getContext().getPackageName());
		if (connId>0)
			connectionView = (ConnectionView) findViewById(connId);
		
		int offlineTripInfoId = getResources().getIdentifier("offline_trip_info", "id", getContext().getPackageName());
		if (offlineTripInfoId>0)
			offlineTripInfo = (TextView) findViewById(offlineTripInfoId);	
	}
	
	protected void refreshView(){
		
		// A null entry, or one without trips, hides the connection and clears the info text,
		// so no content from a recycled row remains.
		if (offlineTrip==null|| offlineTrip.getTrips().size()==0)
		{
			if (connectionView!=null)
				connectionView.setVisibility(View.INVISIBLE);
			if (offlineTripInfo!=null)
				offlineTripInfo.setText("");
			return;
		}
		
		if (connectionView!=null)
		{
			connectionView.setVisibility(View.VISIBLE);
			Connection c = new Connection(offlineTrip.getOrigin(),
					offlineTrip.getDestination());
			connectionView.setConnection(c);
		}
		
		if (offlineTripInfo!=null)
		{
			// Each placeholder is replaced wherever it occurs. For example, with 3 stored trips
			// every <numTrips> becomes "3".
			String tripInfo = I18n.get("Offline.SavedTrip.Template");
			tripInfo = tripInfo.replaceAll("<date>", DateTimeHelper.getDateString(this.offlineTrip.getStorageTime(), null));
			tripInfo = tripInfo.replaceAll("<time>", DateTimeHelper.getTimeString(this.offlineTrip.getStorageTime(), null));
			tripInfo = tripInfo.replaceAll("<numTrips>", ""+this.offlineTrip.getTrips().size());
			offlineTripInfo.setText(tripInfo);
		}
		
	}
	
	public OfflineTripResultsManager.OfflineTripResults getOfflineTrip() {
		return offlineTrip;
	}
	
	/**
	 * The view is refreshed immediately, so setting a new entry is enough to update the row.
	 */
	public void setOfflineTrip(OfflineTripResultsManager.OfflineTripResults offlineTrip) {
		this.offlineTrip = offlineTrip;
		this.refreshView();
	}

}
